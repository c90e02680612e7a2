/*
 * Runs account flows as a user would: first launch and tutorial, sign-up and sign-in checks,
 * password reset, an expired session, logout, a server in maintenance and the info screen. Tests
 * seed users on the replacement server, drive screens through Host, and read results from toasts,
 * dialogs and the screens the app opens. Field checks go through toastAfter, and launch returns
 * whatever screen the start screen routes to.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SigninActivity;
import me.organize.android.view.activities.SignupActivity;
import me.organize.android.view.activities.StartActivity;
import me.organize.android.view.activities.TutorialActivity;

@RunWith(AppTestRunner.class)
public class AccountTest {
    @Test
    public void firstLaunchShowsTutorialLeadingToSignupAndSignin() throws Exception {
        Activity tutorial = launch();
        assertTrue(tutorial instanceof TutorialActivity);
        Host.click(tutorial, R.id.tutorialActivityRightButton);
        assertTrue(Host.next() instanceof SignupActivity);
        // The same tutorial instance handles both buttons; after the left one it is finishing.
        Host.click(tutorial, R.id.tutorialActivityLeftButton);
        assertTrue(Host.next() instanceof SigninActivity);
        assertTrue(tutorial.isFinishing());
        // A second launch skips the tutorial and opens sign-in.
        assertTrue(launch() instanceof SigninActivity);
    }

    @Test
    public void signUpChecksFieldsAndOpensMessage() throws Exception {
        Host.server().addUser("taken@example.org", "pw", "Tom", "Taken");
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Each case fills all five fields and differs from a valid form in one field, so the toast
        // names that field's rule.
        assertEquals(string(R.string.empty_fname), signUp(signup, "", "Kolb", "eva@example.org", "pw", "pw"));
        assertEquals(string(R.string.empty_lname), signUp(signup, "Eva", "", "eva@example.org", "pw", "pw"));
        assertEquals(string(R.string.invalid_email), signUp(signup, "Eva", "Kolb", "eva@example", "pw", "pw"));
        assertEquals(string(R.string.choose_password), signUp(signup, "Eva", "Kolb", "eva@example.org", "", "pw"));
        assertEquals(string(R.string.reenter_password), signUp(signup, "Eva", "Kolb", "eva@example.org", "pw", ""));
        assertEquals(string(R.string.passwords_should_match), signUp(signup, "Eva", "Kolb", "eva@example.org", "pw", "px"));
        // A well-formed form is refused only because the mail is already on the server.
        assertEquals(string(R.string.user_already_exists), signUp(signup, "Eva", "Kolb", "taken@example.org", "pw", "pw"));
        // The other fields keep their values from the case before, so this click submits a
        // complete, new form.
        Host.type(signup, R.id.email, "eva@example.org");
        Host.click(signup, R.id.signup);
        Activity message = Host.next();
        assertEquals(string(R.string.signup_success_title), Host.text(message, R.id.titleTextView));
        // The server holds first and last name joined by a space.
        assertEquals("Eva Kolb", Host.server().user("eva@example.org").name);
        Host.click(message, R.id.login);
        assertTrue(Host.next() instanceof SigninActivity);
    }

    @Test
    public void signInChecksInputAndOpensSyncedHome() throws Exception {
        Host.server().addUser("anna@example.org", "secret", "Anna", "Berg");
        Host.server().addDocument("anna@example.org", "Invoice", "text/plain", "Total 42".getBytes("UTF-8"));
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // Malformed mails stop at the mail check; only a well-formed mail with a password gets the
        // wrong-credentials answer.
        assertEquals(string(R.string.invalid_email), signIn(signin, "", "secret"));
        assertEquals(string(R.string.invalid_email), signIn(signin, "anna@", "secret"));
        assertEquals(string(R.string.invalid_password), signIn(signin, "anna@example.org", ""));
        assertEquals(string(R.string.wrong_credentials), signIn(signin, "anna@example.org", "wrong"));
        // The mail field still holds the valid mail from the case before.
        Host.type(signin, R.id.password, "secret");
        Host.click(signin, R.id.login);
        HomeActivity home = (HomeActivity) Host.next();
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());
        // One seeded document, so after sync the inbox count reads 1.
        assertEquals("1", Host.text(home, R.id.inbox_count));
    }

    @Test
    public void resetPasswordChecksMailAndOpensMessage() throws Exception {
        Host.server().addUser("rita@example.org", "secret", "Rita", "Ober");
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        Host.click(signin, R.id.forgot_password);
        Activity reset = Host.next();
        Host.type(reset, R.id.email, "rita");
        // A mail without a domain is refused as malformed; a well-formed but unknown mail then
        // gets user not found.
        assertEquals(string(R.string.invalid_email), toastAfter(reset, R.id.send_password));
        Host.type(reset, R.id.email, "nobody@example.org");
        assertEquals(string(R.string.user_not_found), toastAfter(reset, R.id.send_password));
        Host.type(reset, R.id.email, "rita@example.org");
        Host.click(reset, R.id.send_password);
        assertEquals(string(R.string.reset_success_title), Host.text(Host.next(), R.id.titleTextView));
    }

    @Test
    public void expiredSessionEndsAtSigninWithNotice() throws Exception {
        Host.server().addUser("otto@example.org", "secret", "Otto", "Lang");
        Host.signIn("otto@example.org", "secret");
        // The server's sessions call with true returns 1 here; after it, the app opens sign-in
        // with the session-expired dialog without further input.
        assertEquals(1, Host.server().sessions("otto@example.org", true));
        assertTrue(Host.next() instanceof SigninActivity);
        assertEquals(string(R.string.session_expired), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void logOutFromDrawerEndsSessionAndLaunchesToSignin() throws Exception {
        Host.server().addUser("lena@example.org", "secret", "Lena", "Wolf");
        launch();
        HomeActivity home = Host.signIn("lena@example.org", "secret");
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());
        // Signed in and synchronized, a launch now opens home directly.
        assertTrue(launch() instanceof HomeActivity);
        Host.click(home, R.id.log_out);
        assertTrue(Host.next() instanceof SigninActivity);
        // Sign-in may open before the server has ended the session, hence the wait for a count of
        // 0.
        Host.until(() -> Host.server().sessions("lena@example.org", false) == 0);
        assertTrue(launch() instanceof SigninActivity);
    }

    @Test
    public void maintenanceRefusesSignInAndLogsOutWithTheServersMessage() throws Exception {
        Host.server().addUser("max@example.org", "secret", "Max", "Ries");
        Host.signIn("max@example.org", "secret");
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());
        // Set on the shared server; the finally block clears both so later tests meet a normal
        // server.
        Host.server().maintenance = "Back at noon.";
        Host.server().failures.put("GET /node/journal/document", 500);
        try {
            // The sync reaches the failing journal request, and the app answers by opening sign-in
            // with the server's message.
            OrganizeManager.getInstance().forceSynchronization(null);
            Activity signin = Host.next();
            assertTrue(signin instanceof SigninActivity);
            assertEquals("Back at noon.", ShadowToast.getTextOfLatestToast());
            Host.until(() -> DatabaseManager.getInstance().getApiInfo() == null);
            // Login requests are counted before retrying; an equal count afterwards shows the
            // refused sign-in sent none.
            int logins = Collections.frequency(Host.server().requests, "POST /api/user/login");
            assertEquals("Back at noon.", signIn(signin, "max@example.org", "secret"));
            assertEquals(logins, Collections.frequency(Host.server().requests, "POST /api/user/login"));
        } finally {
            Host.server().maintenance = null;
            Host.server().failures.clear();
        }
    }

    @Test
    public void infoShowsAppVersion() throws Exception {
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        // clickMenuItem calls the options-item handler for info without opening the menu.
        shadowOf(signin).clickMenuItem(R.id.info);
        assertEquals("1.0", Host.text(Host.next(), R.id.versionNameTextView));
    }

    private static Activity launch() throws Exception {
        // The controller is dropped: only the screen the start screen opens matters, and next
        // fails after 20 s if it opens none.
        Robolectric.buildActivity(StartActivity.class).setup();
        return Host.next();
    }

    private static String signUp(Activity signup, String... fields) throws Exception {
        // Order of the fields values: first name, last name, mail, password, repeated password;
        // fewer than five values throw ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.fname, R.id.lname, R.id.email, R.id.password1, R.id.password2};
        for (int i = 0; i < ids.length; i++) {
            Host.type(signup, ids[i], fields[i]);
        }
        return toastAfter(signup, R.id.signup);
    }

    private static String signIn(Activity signin, String mail, String password) throws Exception {
        Host.type(signin, R.id.email, mail);
        Host.type(signin, R.id.password, password);
        return toastAfter(signin, R.id.login);
    }

    /** Clicks and returns the text of the toast the app shows next. */
    private static String toastAfter(Activity activity, int id) throws Exception {
        // Cleared first so a toast from an earlier click cannot end the wait; a click that shows
        // no toast fails after 20 s.
        ShadowToast.reset();
        Host.click(activity, id);
        Host.until(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
