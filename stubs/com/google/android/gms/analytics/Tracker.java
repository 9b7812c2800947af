package com.google.android.gms.analytics;

import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for Google Analytics (Play services) Tracker, made by GoogleAnalytics.newTracker().
 * send() logs the hit (Log.i, tag "Analytics") with the current screen name and sends nothing
 * anywhere. A hit that comes after more than the session timeout (in seconds) since the previous
 * one is logged as the start of a new session; a negative timeout never starts a new session.
 */
public class Tracker {

    static final String TAG = "Analytics";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;
    private long sessionTimeoutSeconds = 30 * 60;
    private long lastHitAt = -1;
    private boolean autoActivityTracking;
    private boolean advertisingIdCollection;
    private boolean exceptionReporting;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setSessionTimeout(long sessionTimeoutSeconds) {
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
        if (enabled) {
            analytics.installCrashHandler();
        }
    }

    public void send(Map<String, String> hit) {
        long now = SystemClock.elapsedRealtime();
        boolean newSession = lastHitAt < 0
                || (sessionTimeoutSeconds >= 0 && now - lastHitAt > sessionTimeoutSeconds * 1000);
        lastHitAt = now;
        Log.i(TAG, "hit for " + trackingId + (newSession ? " (new session)" : "")
                + " screen=" + screenName + " adId=" + advertisingIdCollection + " " + hit);
    }

    boolean isAutoActivityTracking() {
        return autoActivityTracking;
    }

    void sendException(Thread thread, Throwable error) {
        if (!exceptionReporting) {
            return;
        }
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("hitType", "exception");
        hit.put("description", error + " in thread " + thread.getName());
        hit.put("fatal", "true");
        send(hit);
    }
}
