/*
 * Drives the app under Robolectric as a device would. until is the loop every wait uses: it
 * alternates runServices, which builds and starts each queued service, with a main-looper idle,
 * then checks the condition. next waits through until for the next started activity and builds it,
 * and signIn chains the sign-in screen, typing, a click and next.
 */
package me.organize.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SigninActivity;

import stubs.server.ReplacementServer;
import stubs.server.TestServer;

/**
 * The host's part that Robolectric leaves out: it runs the services the app starts and the main
 * looper, and starts the activities the app asks for.
 */
public class Host {
    /**
     * Start-id counter, raised once per service start and never reset here.
     */
    private static int startId;

    public static ReplacementServer server() throws Exception {
        return TestServer.get();
    }

    /** Runs started services and the main looper until the condition holds (fails after 20 s). */
    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 20000000000L;
        while (true) {
            // Services run first so that work they post to the main looper is handled by the idle
            // below, before the condition is read.
            runServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition met on the last round still passes.
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public static void runServices() throws Exception {
        Intent intent;
        // Loops until the queue is empty, so a service started from inside onStartCommand is also
        // run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, ++startId);
        }
    }

    /** Waits for the app to start an activity and starts it. */
    public static Activity next() throws Exception {
        final Intent[] next = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes what it returns, so each started activity is
                // taken once.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return start(next[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create through resume and visible, so views exist when callers look them up.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** Signs in through the sign-in screen as a user does and returns the home screen. */
    public static HomeActivity signIn(String mail, String password) throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.email, mail);
        type(signin, R.id.password, password);
        click(signin, R.id.login);
        // If sign-in is refused no screen starts, and next fails after 20 s.
        return (HomeActivity) next();
    }
}
