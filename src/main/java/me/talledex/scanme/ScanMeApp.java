/*
 * Keeps process-wide static references for the app: the application context, captured when the app
 * is created, and an optional error-tracking sink that other code installs through the setter.
 */
package me.talledex.scanme;

import android.app.Application;
import android.content.Context;

import com.ixvoro.livescanner.LSDocumentController;

public class ScanMeApp extends Application {

	private static Context appContext;
	
	private static ErrorTrackingSystem trackingSystem;
	
	public static Context getContext() {
		return appContext;
	}
	
	public static ErrorTrackingSystem getTrackingSystem() {
		return trackingSystem;
	}
	
	/**
	 * Messages are dropped silently until a tracking system has been set.
	 */
	public static void notifyErrorTrackingSystem(String message) {
		if(trackingSystem != null) {
			trackingSystem.notifyErrorTrackingSystem(message);
		}
	}
	
	public static void setContext(Context appContext) {
		ScanMeApp.appContext = appContext;
	}
	
	public static void setTrackingSystem(
			ErrorTrackingSystem trackingSystem) {
		ScanMeApp.trackingSystem = trackingSystem;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// getContext returns null before this runs unless setContext was called earlier.
		appContext = getApplicationContext();
		
		// remove old data from LSDocumentController
		LSDocumentController.getInstance().reset();
	}
	
	public interface ErrorTrackingSystem {
		public void notifyErrorTrackingSystem(String message);
	}
}
