// Stand-in for the Google Analytics v3 SDK's ExceptionReporter (not served by any registry): sends
// each uncaught exception, described by its ExceptionParser, as a fatal exception hit through
// EasyTracker, then passes it on to the handler that was installed before.
package com.google.analytics.tracking.android;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final EasyTracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    ExceptionReporter(EasyTracker tracker, Thread.UncaughtExceptionHandler originalHandler) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        String description = exceptionParser == null ? throwable.toString()
                : exceptionParser.getDescription(thread.getName(), throwable);
        tracker.send(MapBuilder.createException(description, true).build());
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
