package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogs {
    public static class AlertDialogBuilder extends AlertDialog.Builder {
        public AlertDialogBuilder(Context context) {
            super(context);
        }

        public AlertDialogBuilder(Context context, int themeResId) {
            super(context, themeResId);
        }
    }
}
