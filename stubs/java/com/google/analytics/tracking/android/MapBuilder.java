// Stand-in for the Google Analytics v3 SDK's MapBuilder (not served by any registry): builds the
// parameter map of an app view or exception hit for EasyTracker.send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder(String hitType) {
        map.put(Fields.HIT_TYPE, hitType);
    }

    public static MapBuilder createAppView() {
        return new MapBuilder("appview");
    }

    public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
        MapBuilder builder = new MapBuilder("exception");
        builder.map.put(Fields.EX_DESCRIPTION, exceptionDescription);
        builder.map.put(Fields.EX_FATAL, fatal ? "1" : "0");
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
