/*
 * Checks the app's passcode lock through Robolectric: turning it on from the drawer's security
 * entry, being asked for the code after leaving and returning, turning it off, and what ten wrong
 * codes do. enter types a code key by key on the library's keypad screens, clickFirstPreference
 * toggles the lock preference, and leaveAndReturn sends a kept controller to the background and
 * back with three seconds of looper time in between.
 */
package me.organize.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import org.wordpress.passcodelock.AppLockManager;
import org.wordpress.passcodelock.PasscodePreferencesActivity;
import org.wordpress.passcodelock.PasscodeUnlockActivity;

import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SigninActivity;

@RunWith(AppTestRunner.class)
public class PasscodeTest {
    @Test
    public void drawerTurnsTheLockOnAndOff() throws Exception {
        Host.server().addUser("pia@example.org", "secret", "Pia", "Pin");
        // Makes starting an activity that the manifest does not declare throw, so the library's
        // screens must be registered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HomeActivity home = Host.signIn("pia@example.org", "secret");
        Host.click(home, R.id.security);
        // The drawer click only queues the intent; the controller is kept so that leaveAndReturn
        // can cycle the preferences screen later.
        ActivityController<PasscodePreferencesActivity> preferences = Robolectric.buildActivity(
                PasscodePreferencesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        clickFirstPreference(preferences.get());
        Activity manage = Host.next();
        // The code and its confirmation; the screen finishes once both match.
        enter(manage, "1234");
        enter(manage, "1234");
        assertTrue(manage.isFinishing());

        // With the lock on, returning after three seconds opens the unlock screen.
        PasscodeUnlockActivity unlock = (PasscodeUnlockActivity) leaveAndReturn(preferences);
        enter(unlock, "1234");
        assertTrue(unlock.isFinishing());

        // The same preference now turns the lock off, asking for the current code once.
        clickFirstPreference(preferences.get());
        manage = Host.next();
        enter(manage, "1234");
        assertTrue(manage.isFinishing());
        assertNull(leaveAndReturn(preferences));
    }

    @Test
    public void tenWrongPinsLogOut() throws Exception {
        Host.server().addUser("paul@example.org", "secret", "Paul", "Pin");
        Host.signIn("paul@example.org", "secret");
        AppLockManager.getInstance().getCurrentAppLock().setPassword("1234");
        PasscodeUnlockActivity unlock = (PasscodeUnlockActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), PasscodeUnlockActivity.class));
        // Runs nine times, i from 1 to 9; after the ninth the keypad is animating, the wrong-code
        // toast shows, the first digit is empty and the screen stays open.
        for (int i = 1; i < 10; i++) {
            enter(unlock, "4321");
        }
        assertTrue(unlock.findViewById(R.id.AppUnlockLinearLayout1).getAnimation() != null);
        assertEquals(unlock.getString(R.string.passcode_wrong_passcode), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) unlock.findViewById(R.id.pincode_1)).getText().toString());
        assertFalse(unlock.isFinishing());

        // The tenth wrong code signs the user out.
        enter(unlock, "4321");
        assertTrue(Host.next() instanceof SigninActivity);
        assertEquals(unlock.getString(R.string.passcode_attempts_exceeded), ShadowToast.getTextOfLatestToast());
        assertFalse(AppLockManager.getInstance().getCurrentAppLock().isPasswordLocked());
        assertNull(DatabaseManager.getInstance().getCurrentUser());
    }

    private static void clickFirstPreference(PasscodePreferencesActivity preferences) {
        ListView list = preferences.getListView();
        // Uses the drawn child at position 0, so the list must already be laid out.
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    /** Pauses the screen, lets 3 s pass and resumes it; returns the screen the app then opens, if any. */
    private static Activity leaveAndReturn(ActivityController<?> screen) throws Exception {
        screen.pause().stop();
        // Advances the main looper's clock by three seconds and runs what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screen.restart().resume();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : Host.start(next);
    }

    private static void enter(Activity keypad, String pin) {
        for (char digit : pin.toCharArray()) {
            // Keys are found by resource name: '1234' clicks button1, button2, button3 and
            // button4.
            Host.click(keypad, keypad.getResources().getIdentifier("button" + digit, "id", keypad.getPackageName()));
        }
    }
}
