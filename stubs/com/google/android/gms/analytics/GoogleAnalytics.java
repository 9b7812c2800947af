package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/*
 * Stand-in for Google Analytics (Play services) GoogleAnalytics: one per app, it makes Trackers and
 * is told when activities start and stop. Nothing is sent anywhere: trackers only log their hits.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        Log.i(Tracker.TAG, "activity started: " + activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(Tracker.TAG, "activity stopped: " + activity.getClass().getName());
    }
}
