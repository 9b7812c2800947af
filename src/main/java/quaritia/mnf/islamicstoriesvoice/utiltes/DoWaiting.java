/*
 * Keeps one static ProgressDialog. Showing a new one first removes the old one. Removal clears the
 * field at once on the calling thread and posts the dismiss to the main looper, so a worker can
 * call it.
 */
package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * One shared progress dialog; it may be removed from a worker thread.
 */
public class DoWaiting {
    private static ProgressDialog dialog;

    public static void showSimpleProgressDialog(Context context, String title, String message, boolean cancelable) {
        removeSimpleProgressDialog();
        dialog = ProgressDialog.show(context, title, message, true, cancelable);
    }

    public static void removeSimpleProgressDialog() {
        final ProgressDialog shown = dialog;
        dialog = null;
        if (shown != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Skips a dialog already dismissed by other means.
                if (shown.isShowing()) {
                    shown.dismiss();
                }
            });
        }
    }

    public static ProgressDialog getDialog() {
        return dialog;
    }
}
