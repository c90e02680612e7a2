// Stand-in for the Google Analytics v3 SDK's ExceptionParser (not served by any registry): turns
// an uncaught exception into the description sent as an exception hit.
package com.google.analytics.tracking.android;

public interface ExceptionParser {

    public String getDescription(String threadName, Throwable t);
}
