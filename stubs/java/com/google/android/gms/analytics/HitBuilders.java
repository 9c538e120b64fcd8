// Stand-in for Google Analytics v4's HitBuilders (not served by any registry): each builder
// collects its fields into a Map<String,String> that Tracker.send logs.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Shared field store; build() returns a copy. */
    abstract static class Hit {
        /**
         * Keys are plain words such as hitType and category, unlike the Google Analytics library,
         * which keys fields by Measurement Protocol parameters such as &t and &ec.
         */
        private final Map<String, String> fields = new HashMap<>();

        Hit(String type) {
            fields.put("hitType", type);
        }

        final void put(String key, String value) {
            fields.put(key, value);
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class ScreenViewBuilder extends Hit {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    public static class EventBuilder extends Hit {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            put("value", Long.toString(value));
            return this;
        }

        /** Any extra field. */
        public EventBuilder set(String name, String value) {
            // Only EventBuilder has set here; in the library every builder has it.
            put(name, value);
            return this;
        }
    }

    public static class ExceptionBuilder extends Hit {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            put("fatal", fatal ? "1" : "0");
            return this;
        }
    }

    public static class SocialBuilder extends Hit {
        public SocialBuilder() {
            super("social");
        }

        public SocialBuilder setNetwork(String network) {
            put("network", network);
            return this;
        }

        public SocialBuilder setAction(String action) {
            put("action", action);
            return this;
        }

        public SocialBuilder setTarget(String target) {
            put("target", target);
            return this;
        }
    }
}
