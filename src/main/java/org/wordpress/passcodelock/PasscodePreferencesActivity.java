/*
 * Reads the lock state on every resume, so coming back from the manage screen updates the on/off
 * title and whether changing is allowed. A click on either preference opens
 * PasscodeManagePasswordActivity with the type it needs.
 */
package org.wordpress.passcodelock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import me.organize.android.R;

/**
 * Turns the passcode on or off and changes it, each through PasscodeManagePasswordActivity.
 */
public class PasscodePreferencesActivity extends PreferenceActivity {

    private Preference turnOnOffPreference;
    private Preference changePasswordPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.passlock_preferences);
        turnOnOffPreference = findPreference("turn_passcode_on_off");
        changePasswordPreference = findPreference("change_passcode");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Needs the default lock enabled first: getCurrentAppLock is null before
        // enableDefaultAppLockIfAvailable.
        boolean locked = AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked();
        turnOnOffPreference.setTitle(locked ? R.string.passcode_turn_off : R.string.passcode_turn_on);
        changePasswordPreference.setEnabled(locked);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        int type;
        if (preference == changePasswordPreference) {
            type = PasscodeManagePasswordActivity.CHANGE_PASSWORD;
        } else if (AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked()) {
            type = PasscodeManagePasswordActivity.DISABLE_PASSLOCK;
        } else {
            type = PasscodeManagePasswordActivity.ENABLE_PASSLOCK;
        }
        startActivity(new Intent(this, PasscodeManagePasswordActivity.class).putExtra(PasscodeManagePasswordActivity.KEY_TYPE, type));
        // Returning true marks every click as handled.
        return true;
    }
}
