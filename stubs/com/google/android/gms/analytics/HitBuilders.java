package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Stand-in for Google Analytics (Play services) HitBuilders: builds the field maps that
 * Tracker.send() takes, for screen views and for events.
 */
public final class HitBuilders {

    private HitBuilders() {
    }

    /** A screen view hit; the screen is the tracker's current screen name. */
    public static class ScreenViewBuilder {

        public ScreenViewBuilder() {
        }

        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    /** An event hit with a category, an action and a label; unset ones are left out. */
    public static class EventBuilder {

        private final Map<String, String> fields = new LinkedHashMap<>();

        public EventBuilder() {
            fields.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }

        public EventBuilder setLabel(String label) {
            return set("label", label);
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(fields);
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                fields.remove(key);
            } else {
                fields.put(key, value);
            }
            return this;
        }
    }
}
