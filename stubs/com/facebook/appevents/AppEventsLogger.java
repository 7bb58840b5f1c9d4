// Stand-in for the Facebook SDK's event logger (analytics are not rebuilt): logs nothing.
package com.facebook.appevents;

import android.app.Activity;

public class AppEventsLogger {
    public static void activateApp(Activity activity) {
    }
}
