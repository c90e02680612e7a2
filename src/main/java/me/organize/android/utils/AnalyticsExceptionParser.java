/*
 * Builds the crash text sent to analytics by joining the thread name with the full stack trace
 * that Log.getStackTraceString renders.
 */
package me.organize.android.utils;

import android.util.Log;

import com.google.analytics.tracking.android.ExceptionParser;

/**
 * Describes a crash for analytics with its thread and whole stack trace.
 */
public class AnalyticsExceptionParser implements ExceptionParser {

    @Override
    public String getDescription(String threadName, Throwable t) {
        return "Thread: " + threadName + ", Exception: " + Log.getStackTraceString(t);
    }
}
