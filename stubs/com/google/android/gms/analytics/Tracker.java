package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/*
 * Stand-in for Google Analytics (Play services) Tracker, made by GoogleAnalytics.newTracker().
 * send() logs the hit (Log.i, tag "Analytics") with the current screen name and sends nothing
 * anywhere; the settings are only kept.
 */
public class Tracker {

    static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setSessionTimeout(long sessionTimeoutSeconds) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "hit for " + trackingId + " screen=" + screenName + " " + hit);
    }
}
