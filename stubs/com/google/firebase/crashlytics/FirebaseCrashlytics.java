package com.google.firebase.crashlytics;

import android.util.Log;

/*
 * Stand-in for Firebase Crashlytics' FirebaseCrashlytics: recordException() writes the non-fatal
 * exception to the log (Log.e, tag "FirebaseCrashlytics") and sends nothing anywhere.
 */
public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "recordException called with null");
            return;
        }
        Log.e(TAG, "Non-fatal exception recorded", throwable);
    }
}
