/*
 * Stand-in for the analytics SDK's hit builders, which no package registry serves: each builder
 * makes the plain map of fields that Tracker.send keeps and logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    static final String TYPE     = "type";
    static final String SCREEN   = "screen";
    static final String CATEGORY = "category";
    static final String ACTION   = "action";
    static final String LABEL    = "label";
    static final String VALUE    = "value";

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(TYPE, "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put(TYPE, "event");
        }

        public EventBuilder setCategory(String category) {
            mHit.put(CATEGORY, category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put(ACTION, action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put(LABEL, label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mHit.put(VALUE, Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}
