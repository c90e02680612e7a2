/*
 * Blocks the app behind a four-digit PIN screen: onPinLockInserted joins the four digit fields and
 * asks the current app lock to verify them. A match returns RESULT_OK to the caller and closes the
 * screen. A miss shakes the layout, clears the fields and counts the attempt until the limit logs
 * the user out. Pressing back re-arms the lock and sends the user to the home screen instead of
 * revealing the app.
 */
package org.wordpress.passcodelock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import me.organize.android.R;

import me.organize.android.TalledexApp;
import me.organize.android.model.manager.OrganizeManager;

/**
 * Activity that interrupt user navigation asking for a PIN code.
 * User can exit this activity only if a valid PIN code is inserted.
 */
public class PasscodeUnlockActivity extends AbstractPasscodeKeyboardActivity {

    /**
     * Wrong tries are counted per activity instance, so the count starts at zero each time this
     * screen is created.
     */
    private int attemptsCount = 0;
    private static final int MAX_ATTEMPTS_COUNT = 10;

    @Override
    public void onBackPressed() {
        // we must clear secret and start Home activity
        AppLockManager.getInstance().getCurrentAppLock().forcePasswordLock();

        // when pin is locked and back button is pushed, exit app
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
    }

    @Override
    protected void onPinLockInserted() {
        // Check pin
        String enteredPinCode =
                pinCodeField1.getText().toString()
                        + pinCodeField2.getText().toString()
                        + pinCodeField3.getText().toString()
                        + pinCodeField4.getText();

        if (AppLockManager.getInstance().getCurrentAppLock().verifyPassword(enteredPinCode)) {
            // Password is ok
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // Wrong password
            runOnUiThread(new Thread() {
                public void run() {

                    attemptsCount++;

                    // With a limit of 10, wrong tries one to nine shake the layout and reset the
                    // fields, and the tenth wrong entry takes the logout branch.
                    if (attemptsCount < MAX_ATTEMPTS_COUNT) {

                        Animation shakeAnim = AnimationUtils.loadAnimation(PasscodeUnlockActivity.this, R.anim.shake);
                        findViewById(R.id.AppUnlockLinearLayout1).startAnimation(shakeAnim);

                        showPasswordError();
                        pinCodeField1.setText("");
                        pinCodeField2.setText("");
                        pinCodeField3.setText("");
                        pinCodeField4.setText("");
                        // Focus returns to the first field so the next digit typed starts a fresh
                        // PIN.
                        pinCodeField1.requestFocus();
                    } else {

                        OrganizeManager.getInstance().logout(PasscodeUnlockActivity.this);

                        Toast.makeText(TalledexApp.getContext(), getString(R.string.passcode_attempts_exceeded), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
