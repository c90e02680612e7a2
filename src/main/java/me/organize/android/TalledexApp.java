/*
 * Sets up process-wide services once, when the application starts and before any activity is
 * created. It stores the application context in a static field for code that has no context of its
 * own. It then configures and starts the shared image loader, calls the media cache and manager
 * setup, and sends the scan library's error messages to analytics. It also puts a custom parser on
 * the analytics crash handler, enables the passcode lock, and registers callbacks that set the
 * action bar icon on every new activity. getContext returns null only if it is called before
 * onCreate has run.
 */
package me.organize.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import me.talledex.scanme.ScanMeApp;
import me.organize.android.api.images.OrganizeImageDownloader;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.AnalyticsExceptionParser;

import org.wordpress.passcodelock.AppLockManager;

public class TalledexApp  extends Application {

    private static Context sContext;
    public static Context getContext(){
        return sContext;
    }

    public void onCreate(){
        super.onCreate();
        // Must come first, because the image loader configuration, the scan library and the
        // tracking callback below all read sContext.
        sContext = getApplicationContext();


        // Five minimum-priority download threads, a 50 MB (50 * 1024 * 1024 = 52,428,800 bytes)
        // disc cache and a 20 percent memory cache, with all downloads going through
        // OrganizeImageDownloader.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(sContext)
                .imageDownloader(new OrganizeImageDownloader(sContext))
        .threadPriority(Thread.MIN_PRIORITY)
        .threadPoolSize(5)
        .discCacheSize(50 * 1024 * 1024)
        .memoryCacheSizePercentage(20)
        .writeDebugLogs()
        .build();

        // The loader has to be initialised here, before any screen asks ImageLoader to display an
        // image.
        ImageLoader.getInstance().init(config);

        MediaCacheManager.getInstance();

        OrganizeManager.clearApplicationCache();

        ScanMeApp.setContext(sContext);

        // Each error message the scan library reports becomes a non-fatal analytics exception hit.
        ScanMeApp.setTrackingSystem(new ScanMeApp.ErrorTrackingSystem() {
            @Override
            public void notifyErrorTrackingSystem(String message) {
                EasyTracker.getInstance(sContext).send(MapBuilder.createException(message, false).build());
            }
        });

        EasyTracker.getInstance(sContext);

        // This runs after EasyTracker.getInstance, so an analytics crash reporter, when enabled,
        // may already be the default handler; any other kind of handler is left as it is.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if(handler instanceof ExceptionReporter){
            ExceptionReporter exceptionReporter = (ExceptionReporter)handler;
            exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
        }

        AppLockManager.getInstance().enableDefaultAppLockIfAvailable(this);

        registerActivityLifecycleCallbacks(new ChangeIconActivityLifecycleCallbacks());
    }

        /**
         * Only onActivityCreated does any work; activities that have no action bar are skipped.
         */
        private static class ChangeIconActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                ActionBar actionBar = activity.getActionBar();
                if (actionBar != null)
                    actionBar.setIcon(R.drawable.inappicon);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

        };

}
