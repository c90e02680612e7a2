// Stand-in for the Google Analytics v3 SDK's Fields (not served by any registry): the parameter
// names of the hits.
package com.google.analytics.tracking.android;

public class Fields {

    public static final String HIT_TYPE = "&t";
    public static final String SCREEN_NAME = "&cd";
    public static final String EX_DESCRIPTION = "&exd";
    public static final String EX_FATAL = "&exf";
}
