package org.wordpress.passcodelock;

/**
 * Contract of an app lock: set or clear the passcode, check it, tell whether one is set, and
 * change how long the app may be left before the next lock.
 */
public abstract class AbstractAppLock {

    /** The unlock screen is shown at the next return to the app, whatever the timeout. */
    public abstract void forcePasswordLock();

    /** True if the password matches; the app then counts as unlocked from now on. */
    public abstract boolean verifyPassword(String password);

    /** A null password turns the lock off. */
    public abstract boolean setPassword(String password);

    /**
     * In DefaultAppLock, true whenever a passcode is stored, even while the app is unlocked.
     */
    public abstract boolean isPasswordLocked();

    /** Milliseconds away from the app allowed for the next return only. */
    public abstract void setOneTimeTimeout(long timeout);
}
