package quaritia.mnf.islamicstoriesvoice.utiltes;

import android.os.Handler;
import android.os.Looper;

import com.anjlab.android.iab.v3.TransactionDetails;

/**
 * Stand-in for the client of the project's purchase verification server, a licence check that
 * cannot be had here: it always refuses, answering on the main thread that the purchase is not valid.
 */
public class DoMoreProccessPayment {

    public interface OnMainTaskCompleted {
        void onTaskCompleted(boolean error, String jsonOutput);
    }

    public void check(TransactionDetails details, final OnMainTaskCompleted listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onTaskCompleted(false, "{\"valid\":\"false\"}"));
    }
}
