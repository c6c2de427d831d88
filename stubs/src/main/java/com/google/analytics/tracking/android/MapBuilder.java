/*
 * Stand-in for MapBuilder of the Google Analytics v3 SDK for Android (an analytics service that
 * can't be had here): builds the map of one hit that EasyTracker logs. Only the members the app
 * calls; null values are left out.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    private MapBuilder(String hitType) {
        set("hitType", hitType);
    }

    private MapBuilder set(String key, Object value) {
        if (value != null) {
            map.put(key, value.toString());
        }
        return this;
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder("event").set("category", category).set("action", action)
                .set("label", label).set("value", value);
    }

    public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
        return new MapBuilder("timing").set("category", category).set("interval", intervalInMilliseconds)
                .set("name", name).set("label", label);
    }

    public static MapBuilder createException(String description, Boolean fatal) {
        return new MapBuilder("exception").set("description", description).set("fatal", fatal);
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
