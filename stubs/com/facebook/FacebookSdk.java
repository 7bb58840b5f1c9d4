// Stand-in for the Facebook SDK (analytics are not rebuilt): initialising does nothing.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
