/*
 * Steps through successive four-digit entries chosen by the type extra: disable verifies the old
 * code and clears it; change verifies the old code, then takes the new one twice; enable takes it
 * twice. oldPasswordVerified and unverifiedPassword carry the progress between entries, and each
 * entry is read and then wiped so the keypad accepts the next.
 */
package org.wordpress.passcodelock;

import android.os.Bundle;
import android.widget.TextView;

import me.organize.android.R;

/**
 * Keypad screen that turns the passcode on (enter it twice), changes it (old one, then the new
 * one twice) or turns it off (old one).
 */
public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {

    public static final String KEY_TYPE = "type";
    public static final int ENABLE_PASSLOCK = 0;
    public static final int DISABLE_PASSLOCK = 1;
    public static final int CHANGE_PASSWORD = 2;

    private int type;
    private boolean oldPasswordVerified;
    private String unverifiedPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the screen enables the lock.
        type = getIntent().getIntExtra(KEY_TYPE, ENABLE_PASSLOCK);
        if (type != ENABLE_PASSLOCK) {
            setMessage(R.string.passcode_enter_old_passcode);
        }
    }

    @Override
    protected void onPinLockInserted() {
        String password = pinCodeField1.getText().toString() + pinCodeField2.getText()
                + pinCodeField3.getText() + pinCodeField4.getText();
        // Clearing lets the keypad fill the first field again for the next entry.
        pinCodeField1.setText("");
        pinCodeField2.setText("");
        pinCodeField3.setText("");
        pinCodeField4.setText("");
        AbstractAppLock appLock = AppLockManager.getInstance().getCurrentAppLock();

        if (type != ENABLE_PASSLOCK && !oldPasswordVerified) {
            // In DefaultAppLock a correct old code also counts as an unlock.
            if (!appLock.verifyPassword(password)) {
                showPasswordError();
            } else if (type == DISABLE_PASSLOCK) {
                // Removing the stored hash makes DefaultAppLock treat the app as not locked at
                // all.
                appLock.setPassword(null);
                finish();
            } else {
                oldPasswordVerified = true;
                setMessage(R.string.passcode_enter_new_passcode);
            }
        } else if (unverifiedPassword == null) {
            unverifiedPassword = password;
            setMessage(R.string.passcode_re_enter_passcode);
        } else if (unverifiedPassword.equals(password)) {
            // Stores the hash of the repeated code; when changing, this replaces the old one.
            appLock.setPassword(password);
            finish();
        } else {
            // The two entries differ: start the new passcode again.
            unverifiedPassword = null;
            showPasswordError();
            setMessage(type == ENABLE_PASSLOCK ? R.string.passcode_enter_passcode : R.string.passcode_enter_new_passcode);
        }
    }

    private void setMessage(int message) {
        ((TextView) findViewById(R.id.top_message)).setText(message);
    }
}
