// Stand-in for Google Analytics' hit builders: builds the event's fields into a map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            // Plain names are used as keys here; Google Analytics' event builder stores its own
            // parameter keys, such as &ec.
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
