/*
 * Checks what the app reports to outside services: Analytics page views and exception hits, read
 * back from the tracker's sent hits, and Intercom user and event calls recorded by the replacement
 * server. Sign-in here always waits for the first sync to finish, so the hits and calls for that
 * sync have been produced. One test makes Intercom fail and checks that search results and toasts
 * are unaffected.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.activities.HomeActivity;
import me.talledex.scanme.ScanMeApp;

import stubs.server.ReplacementServer;

@RunWith(AppTestRunner.class)
public class UsageTest {
    @Test
    public void screensSendPageHits() throws Exception {
        Host.server().addUser("gina@example.org", "secret", "Gina", "Roth");
        // Signs in, logs out and signs in again, so the same screen names appear more than once;
        // hence the mix of indexOf and lastIndexOf.
        HomeActivity home = signIn("gina@example.org");
        Host.click(home, R.id.log_out);
        Host.next();
        signIn("gina@example.org");
        List<String> pages = new ArrayList<String>();
        for (Map<String, String> hit : hits()) {
            // Only appview hits carry a screen name in &cd; other hit types are skipped.
            if (hit.get("&t").equals("appview")) {
                pages.add(hit.get("&cd"));
            }
        }
        // The first page view must be the root screen, then login before logout, and logout before
        // the second login.
        assertEquals("/app/", pages.get(0));
        assertTrue(pages.indexOf("/app/log1") < pages.indexOf("/app/logout"));
        assertTrue(pages.indexOf("/app/logout") < pages.lastIndexOf("/app/login"));
    }

    @Test
    public void scanErrorsAndCrashesReachAnalytics() throws Exception {
        // Reported errors are expected as non-fatal exception hits, with &exf set to "0".
        ScanMeApp.notifyErrorTrackingSystem("FRAME DETECTOR error");
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        // join waits until the thread has died, after its uncaught exception has been handled, so
        // the crash hit is sent before hits are read.
        crash.start();
        crash.join();
        List<Map<String, String>> hits = hits();
        assertEquals("FRAME DETECTOR error", hits.get(0).get("&exd"));
        assertEquals("0", hits.get(0).get("&exf"));
        // An uncaught exception is a fatal hit whose description gives the thread name, the
        // exception and then the stack trace.
        assertTrue(hits.get(1).get("&exd").startsWith("Thread: worker, Exception: java.lang.IllegalStateException: boom\n\tat "));
        assertEquals("1", hits.get(1).get("&exf"));
    }

    @Test
    public void intercomGetsSignedInUserAndEvents() throws Exception {
        ReplacementServer.User user = Host.server().addUser("ida@example.org", "secret", "Ida", "Kern");
        HomeActivity home = signIn("ida@example.org");
        String record = intercom("PUT /v1/users", "ida@example.org");
        // created_at must equal the server's creation value for the user, and user_hash must be 64
        // lowercase hex digits.
        assertTrue(record.contains("\"name\":\"Ida Kern\"") && record.contains("\"created_at\":" + user.created + ","));
        assertTrue(record.matches(".*\"user_hash\":\"[0-9a-f]{64}\".*"));
        // Opening search and showing results is the action expected to send the searched-document
        // event, tied to the server uid.
        shadowOf(home).clickMenuItem(R.id.search);
        shadowOf(Host.next()).clickMenuItem(R.id.show_results);
        String event = intercom("POST /events", "ida@example.org");
        assertTrue(event.contains("\"event_name\":\"searched-document\"") && event.contains("\"user_id\":\"" + user.uid + "\""));
    }

    @Test
    public void intercomFailureChangesNothingForUser() throws Exception {
        Host.server().addUser("uwe@example.org", "secret", "Uwe", "Falk");
        Host.server().addDocument("uwe@example.org", "Letter", "text/plain", "Hello".getBytes("UTF-8"));
        // Every Intercom call now gets 503; the finally block restores 200 even when an assertion
        // fails.
        Host.server().intercomStatus = 503;
        try {
            HomeActivity home = signIn("uwe@example.org");
            // The calls are still awaited, so the failures have happened before the screen is
            // checked.
            intercom("PUT /v1/users", "uwe@example.org");
            shadowOf(home).clickMenuItem(R.id.search);
            Activity search = Host.next();
            shadowOf(search).clickMenuItem(R.id.show_results);
            intercom("POST /events", "uwe@example.org");
            Host.until(() -> true);
            // The result count still shows the one stored document, and no error toast was shown.
            assertTrue(((TextView) search.findViewById(R.id.resultsCountTextView)).getText().toString().endsWith("(1)"));
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            Host.server().intercomStatus = 200;
        }
    }

    private static HomeActivity signIn(String mail) throws Exception {
        HomeActivity home = Host.signIn(mail, "secret");
        // Returns only once the first sync has finished, so its hits and Intercom calls have been
        // produced.
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());
        return home;
    }

    private static List<Map<String, String>> hits() {
        // Reads back what the tracker has sent, in the order sent; the tests index this list by
        // position.
        return EasyTracker.getInstance(RuntimeEnvironment.getApplication()).getSentHits();
    }

    /** Waits for the Intercom call that carries the user's e-mail and returns it. */
    private static String intercom(String call, String mail) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        String[] found = new String[1];
        Host.until(() -> {
            // Scans an array copy, so calls recorded meanwhile do not disturb the loop; if several
            // match, the last one is kept.
            for (String each : Host.server().intercomCalls.toArray(new String[0])) {
                if (each.startsWith(call) && each.contains("\"email\":\"" + mail + "\"")) {
                    found[0] = each;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
