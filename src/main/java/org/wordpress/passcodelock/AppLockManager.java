/*
 * Process-wide holder of the current lock. enableDefaultAppLockIfAvailable creates a
 * DefaultAppLock, registers it for the application's activity callbacks and makes it current;
 * until then getCurrentAppLock returns null and setExtendedTimeout does nothing.
 */
package org.wordpress.passcodelock;

import android.app.Application;

/**
 * Holds the app's lock. The default lock watches every activity of the application.
 */
public class AppLockManager {

    /** Time away allowed once, while the user is in another app on the app's behalf. */
    private static final long EXTENDED_TIMEOUT = 60000;

    private static AppLockManager instance;

    private AbstractAppLock currentAppLock;

    public static synchronized AppLockManager getInstance() {
        if (instance == null) {
            instance = new AppLockManager();
        }
        return instance;
    }

    public AbstractAppLock getCurrentAppLock() {
        return currentAppLock;
    }

    public void enableDefaultAppLockIfAvailable(Application application) {
        DefaultAppLock lock = new DefaultAppLock(application);
        application.registerActivityLifecycleCallbacks(lock);
        currentAppLock = lock;
    }

    /** The next return to the app is locked only after the extended timeout. */
    public void setExtendedTimeout() {
        if (currentAppLock != null) {
            // One minute, which DefaultAppLock uses once, on the next resume, instead of its
            // default.
            currentAppLock.setOneTimeTimeout(EXTENDED_TIMEOUT);
        }
    }
}
