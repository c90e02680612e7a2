/*
 * Tracks time away through activity callbacks: onActivityPaused stamps lostFocusTime for every
 * activity except the unlock screen, and onActivityResumed compares the time since then with the
 * timeout and starts the unlock screen when it is exceeded or the lock was forced. verifyPassword
 * and setPassword compare and store the salted hash, and isPasswordLocked only asks whether a hash
 * is stored, so clearing the passcode switches the whole check off.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Keeps the salted hash of the passcode in the default shared preferences and starts
 * PasscodeUnlockActivity when an activity of the app comes to the front after more than the
 * timeout away from the app.
 */
public class DefaultAppLock extends AbstractAppLock implements Application.ActivityLifecycleCallbacks {

    private static final String PASSWORD_PREFERENCE_KEY = "passcode_lock_password";
    private static final String PASSWORD_SALT = "Kx7#pQ2!vR9z";
    /**
     * Pausing one activity and resuming the next within two seconds does not lock.
     */
    private static final long DEFAULT_TIMEOUT = 2000;

    private final SharedPreferences settings;
    /** SystemClock.elapsedRealtime() when the app was last left or unlocked; -1 when locked. */
    private long lostFocusTime = -1;
    private long oneTimeTimeout;

    public DefaultAppLock(Application application) {
        settings = PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Override
    public void forcePasswordLock() {
        lostFocusTime = -1;
    }

    @Override
    public boolean verifyPassword(String password) {
        // With no passcode stored, getString returns null and equals is false, so verification
        // fails.
        if (!getHash(password).equals(settings.getString(PASSWORD_PREFERENCE_KEY, null))) {
            return false;
        }
        // Counts as a fresh unlock: a resume within the timeout from now passes.
        lostFocusTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public boolean setPassword(String password) {
        SharedPreferences.Editor editor = settings.edit();
        if (password == null) {
            editor.remove(PASSWORD_PREFERENCE_KEY);
        } else {
            editor.putString(PASSWORD_PREFERENCE_KEY, getHash(password));
        }
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit();
    }

    @Override
    public boolean isPasswordLocked() {
        return settings.contains(PASSWORD_PREFERENCE_KEY);
    }

    @Override
    public void setOneTimeTimeout(long timeout) {
        oneTimeTimeout = timeout;
    }

    private String getHash(String password) {
        // Wraps the password in the salt on both sides before hashing; changing the salt would
        // make every stored passcode fail to verify.
        return StringUtils.getMd5Hash(PASSWORD_SALT + password + PASSWORD_SALT);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The unlock screen's own resume must not start another unlock screen.
        if (activity instanceof PasscodeUnlockActivity) {
            return;
        }
        // A one-time timeout is spent on the first resume after it is set, needed or not: set to
        // 60000, a resume after 30 s passes and the next one uses 2000 again.
        long timeout = oneTimeTimeout > 0 ? oneTimeTimeout : DEFAULT_TIMEOUT;
        oneTimeTimeout = 0;
        // lostFocusTime -1 (forced) locks at once; otherwise a pause at 10000 and a resume at
        // 12500 is 2500 ms away, over 2000, so the unlock screen starts.
        if (isPasswordLocked() && (lostFocusTime < 0 || SystemClock.elapsedRealtime() - lostFocusTime > timeout)) {
            activity.startActivity(new Intent(activity, PasscodeUnlockActivity.class));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Leaving the unlock screen does not unlock; verifyPassword does.
        if (!(activity instanceof PasscodeUnlockActivity)) {
            lostFocusTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
