package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Stand-in for Google Analytics (Play services) GoogleAnalytics: one per app, it makes Trackers and
 * is told when activities start and stop. Nothing is sent anywhere: trackers only log their hits.
 * When an activity starts, every tracker with auto activity tracking sends a screen view named
 * after the activity. Once a tracker enables exception reporting, uncaught exceptions are sent as
 * exception hits by every tracker that enabled it, before the previous handler runs.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<Tracker> trackers = new CopyOnWriteArrayList<>();
    private boolean crashHandlerInstalled;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        trackers.add(tracker);
        return tracker;
    }

    public void reportActivityStart(Activity activity) {
        for (Tracker tracker : trackers) {
            if (tracker.isAutoActivityTracking()) {
                tracker.setScreenName(activity.getClass().getName());
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }
    }

    public void reportActivityStop(Activity activity) {
        Log.d(Tracker.TAG, "activity stopped: " + activity.getClass().getName());
    }

    synchronized void installCrashHandler() {
        if (crashHandlerInstalled) {
            return;
        }
        crashHandlerInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            for (Tracker tracker : trackers) {
                tracker.sendException(thread, error);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
