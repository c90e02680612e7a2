/*
 * Drives the signed-in app through the document editing flows against a replacement server:
 * archiving, deleting, sharing, editing category, type, date and tags, journal-driven sync and a
 * failing API-info request. Each test signs in a fresh user through signIn, which fills the fields
 * mail, home and grid that open, document and the assertions then read. The viewer's intent extra
 * "uuid" links the screen to the server-side document, so tests can check the server's copy after
 * a change. Counting entries in the server's request log via requests tells which edits reached
 * the server and how often.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SigninActivity;
import me.organize.android.view.activities.TagsActivity;
import me.organize.android.view.activities.ViewerActivity;
import me.organize.android.view.adapters.cells.DocumentCell;
import me.organize.android.view.adapters.cells.KeywordCell;
import me.organize.android.view.widgets.OrganizePullToRefreshGridView;
import me.organize.android.view.widgets.SearchCriteriaView;
import me.organize.android.view.widgets.TagsEditText;

import stubs.server.ReplacementServer;

@RunWith(AppTestRunner.class)
public class EditTest {
    private ReplacementServer server;
    private String mail;
    private HomeActivity home;
    private GridView grid;
    /** The manager holds its listener weakly. */
    private OrganizeManager.ForceSyncListener listener;

    @Before
    public void setUp() throws Exception {
        // Each test starts from the server Host hands out; users and documents are added per test
        // under distinct mail names.
        server = Host.server();
    }

    /** Signs in a new user with a document per entry, titled and tagged (comma-separated) by it; waits for the inbox. */
    private void signIn(String mail, final String... tags) throws Exception {
        this.mail = mail;
        server.addUser(mail, "secret", "Eva", "Ek");
        for (String tag : tags) {
            // The whole entry is the title, and splitting it on commas gives the tags, so "a,b"
            // yields title "a,b" with tags a and b.
            server.addDocument(mail, tag, "text/plain", ("Text of " + tag).getBytes("UTF-8")).tags.addAll(Arrays.asList(tag.split(",")));
        }
        home = Host.signIn(mail, "secret");
        Host.until(() -> home.findViewById(R.id.documents) != null);
        grid = ((OrganizePullToRefreshGridView) home.findViewById(R.id.documents)).getRefreshableView();
        // The grid is ready only once it shows one cell per document added above.
        Host.until(() -> grid.getChildCount() == tags.length);
    }

    /** Opens the document from the list and waits until the viewer shows it with its details. */
    private ViewerActivity open(String title) throws Exception {
        int position = 0;
        // The title must be among the grid's cells; the search walks cells from the first one.
        while (!((DocumentCell) grid.getChildAt(position)).getDocument().getTitle().equals(title)) {
            position++;
        }
        String uuid = ((DocumentCell) grid.getChildAt(position)).getDocument().getUuid();
        grid.performItemClick(grid.getChildAt(position), position, 0);
        final ViewerActivity viewer = (ViewerActivity) Host.next();
        // Both the rendered page inside the pdf view and the locally stored details must be
        // present before the edits run, since the tests read and change those details.
        Host.until(() -> ((ViewGroup) viewer.findViewById(R.id.pdf)).getChildCount() > 0 && DatabaseManager.getInstance().getDocument(uuid).isDetailsLoaded());
        return viewer;
    }

    private ReplacementServer.Document document(Activity viewer) {
        // The uuid extra the viewer was started with is the key into the server user's document
        // map.
        return server.user(mail).documents.get(viewer.getIntent().getStringExtra("uuid"));
    }

    private int requests(String request) {
        // Counts exact matches of a request line such as "PUT /document/<uuid>" in the server's
        // request log.
        return Collections.frequency(server.requests, request);
    }

    /**
     * Archiving from the viewer moves on to the other document, clears the archived one's flags on
     * the server and drops it from the inbox grid; a viewer opened on the archived document shows
     * no archive button.
     */
    @Test
    public void archiveFromViewerShowsNextDocument() throws Exception {
        signIn("archive@example.org", "Bill", "Letter");
        ViewerActivity viewer = open("Bill");
        ReplacementServer.Document archived = document(viewer);
        Host.click(viewer, R.id.archiveButton);
        // The archive button opens a new viewer on a different document, compared by server
        // document.
        ViewerActivity next = (ViewerActivity) Host.next();
        assertNotEquals(archived, document(next));
        assertEquals(Collections.emptyList(), archived.flags);
        assertEquals(next.getString(R.string.moved_to_archive), ShadowToast.getTextOfLatestToast());
        Host.until(() -> grid.getAdapter().getCount() == 1);
        Activity archivedViewer = Host.start(new Intent(home, ViewerActivity.class).putExtra("uuid", archived.uuid));
        assertEquals(View.GONE, archivedViewer.findViewById(R.id.archiveButton).getVisibility());
    }

    /**
     * Deleting asks for confirmation first; only the positive button removes the document from the
     * server and the grid.
     */
    @Test
    public void deleteAfterConfirmation() throws Exception {
        signIn("delete@example.org", "Bill");
        final ViewerActivity viewer = open("Bill");
        shadowOf(viewer).clickMenuItem(R.id.delete);
        AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(viewer.getString(R.string.delete_message), shadowOf(confirmation).getMessage());
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> viewer.isFinishing() && grid.getAdapter().getCount() == 0);
        assertTrue(server.user(mail).documents.isEmpty());
    }

    /**
     * The open_with item wraps a send intent in a chooser, with the document's bytes behind a
     * file-provider URI.
     */
    @Test
    public void shareOffersDownloadedFile() throws Exception {
        signIn("share@example.org", "Bill");
        ViewerActivity viewer = open("Bill");
        shadowOf(viewer).clickMenuItem(R.id.open_with);
        final Intent[] chooser = new Intent[1];
        Host.until(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("me.organize.android.fileprovider", uri.getAuthority());
        // Reading the URI through the content resolver must give exactly the bytes the server
        // holds.
        assertArrayEquals(document(viewer).data, IOUtils.toByteArray(viewer.getContentResolver().openInputStream(uri)));
        shadowOf(viewer).receiveResult(chooser[0], Activity.RESULT_OK, null);
        // Only after the chooser returns RESULT_OK does the app report the share, as a
        // "sent-document" event.
        Host.until(() -> server.intercomCalls.toString().contains("sent-document"));
    }

    /** Opens the picker behind the view and confirms it, after choosing the row or day given (none for -1). */
    private void confirm(Activity viewer, int id, int choice) throws Exception {
        // The dialog shown before the click is kept so the wait below notices only a newly opened
        // dialog.
        final Dialog before = ShadowDialog.getLatestDialog();
        Host.click(viewer, id);
        Host.until(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a date picker the choice is the day of month; for any other dialog it is the row of
        // the list inside the custom area; -1 confirms whatever the picker already holds.
        if (dialog instanceof DatePickerDialog && choice >= 0) {
            ((DatePickerDialog) dialog).updateDate(2019, 4, choice);
        } else if (choice >= 0) {
            ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            list.performItemClick(list.getChildAt(choice), choice, 0);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Each confirmation with a real choice must send one PUT and update both the viewer and the
     * grid cell; confirming with -1 must send nothing.
     */
    @Test
    public void editCategoryTypeAndDate() throws Exception {
        signIn("details@example.org", "Bill");
        final ViewerActivity viewer = open("Bill");
        final ReplacementServer.Document document = document(viewer);
        final View cell = grid.getChildAt(0);
        confirm(viewer, R.id.categoryHolderView, -1);
        confirm(viewer, R.id.creationDateTextView, 17);
        // The picker's month index 4 is zero-based and matches LocalDate's month 5; the server
        // keeps the date as epoch days times 86400, which is seconds at midnight UTC.
        Host.until(() -> Long.valueOf(LocalDate.of(2019, 5, 17).toEpochDay() * 86400).equals(document.creationDate)
                && text(cell.findViewById(R.id.title)).endsWith(text(viewer.findViewById(R.id.creationDateTextView))));
        confirm(viewer, R.id.creationDateTextView, -1);
        confirm(viewer, R.id.typeTextView, -1);
        confirm(viewer, R.id.typeTextView, 5);
        Host.until(() -> "TYPE_RECHNUNG".equals(document.type) && text(cell.findViewById(R.id.title)).startsWith(text(viewer.findViewById(R.id.typeTextView))));
        confirm(viewer, R.id.categoryHolderView, 2);
        Host.until(() -> "CAT_2".equals(document.category) && text(cell.findViewById(R.id.upload)).endsWith(text(viewer.findViewById(R.id.categoryTextView))));
        // Five confirmations were made but only the date, type and category choices changed
        // anything, hence exactly three PUTs.
        assertEquals(3, requests("PUT /document/" + document.uuid));
    }

    @Test
    public void editTagsWithSuggestions() throws Exception {
        // The first document carries tags ome:sys and taxes, the second tax and ome:tax; both tag
        // sets are known to the suggestion list.
        signIn("tags@example.org", "ome:sys,taxes", "tax,ome:tax");
        ViewerActivity viewer = open("ome:sys,taxes");
        ReplacementServer.Document document = document(viewer);
        ((View) viewer.findViewById(R.id.noTagsTextView).getParent()).performClick();
        final TagsActivity tags = (TagsActivity) Host.next();
        EditText editor = ((SearchCriteriaView) tags.findViewById(R.id.tagsEditView)).getSearchEditText();
        final ListView suggestions = (ListView) tags.findViewById(R.id.suggestionsListView);
        editor.setText("tax");
        Host.until(() -> suggestions.getChildCount() > 0);
        // Typing "tax" must yield the single suggestion "tax".
        assertEquals(1, suggestions.getChildCount());
        assertEquals("tax", ((KeywordCell) suggestions.getChildAt(0)).getSearchKeyword().title);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        editor.setText(" ");
        // A blank entry confirmed with Done adds no tag.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        editor.setText(" car ");
        // The text still in the editor on save, " car ", is trimmed and kept as a tag.
        shadowOf(tags).clickMenuItem(R.id.save);
        Host.until(() -> tags.isFinishing());
        // Tags keep the order in which they were added, after the existing ones.
        assertEquals(Arrays.asList("ome:sys", "taxes", "tax", "car"), document.tags);
        Activity unchanged = Host.start(new Intent(viewer, TagsActivity.class).putExtra(TagsActivity.UUID_EXTRA, document.uuid));
        shadowOf(unchanged).clickMenuItem(R.id.save);
        assertTrue(unchanged.isFinishing());
        // Saving again without changes finishes the activity without a second PUT.
        assertEquals(1, requests("PUT /document/" + document.uuid));
        // Without a uuid extra the tags screen finishes right away.
        assertTrue(Robolectric.buildActivity(TagsActivity.class).create().get().isFinishing());
    }

    /** A tag typed before an existing one; spaces deleted as a backspace does, with the cursor after them. */
    @Test
    public void deletingASpaceRemovesOnlyTheTagItFollows() {
        TagsEditText editor = new TagsEditText(RuntimeEnvironment.getApplication());
        // The text now holds "play " with the cursor where the next tag begins.
        editor.addTag("play");
        editor.setSelection(0);
        // "work " is typed before the existing tag; the text becomes "work play ".
        editor.getText().insert(0, "work ");
        editor.addTag();
        // Offset 10 is the end of "work play ", where "foo bar" is appended.
        editor.setSelection(10);
        editor.getText().append("foo bar");
        editor.setSelection(14);
        // The space of "foo bar" sits at offset 13; deleting it with the cursor at 14 joins the
        // words, so the next tag is "foobar".
        editor.getText().delete(13, 14);
        editor.addTag();
        assertEquals(Arrays.asList("play", "work", "foobar"), editor.getTags());
        editor.setSelection(5);
        // Removing the space at offset 4, after "work", deletes only that tag and leaves "play
        // foobar ".
        editor.getText().delete(4, 5);
        assertEquals("play foobar ", editor.getText().toString());
        assertEquals(Arrays.asList("play", "foobar"), editor.getTags());
    }

    /**
     * A server-side change to a document must shorten the manager's next sync delay to two minutes
     * once a forced sync succeeds.
     */
    @Test
    public void journalChangeBringsNextSyncForward() throws Exception {
        signIn("journal@example.org", "Bill");
        server.documentChanged(mail, server.user(mail).documents.keySet().iterator().next());
        Thread.sleep(1000);
        final boolean[] done = new boolean[1];
        // Stored in a field so the weakly held listener survives until the sync reports back.
        listener = (success, error) -> done[0] = success;
        OrganizeManager.getInstance().forceSynchronization(listener);
        Host.until(() -> done[0]);
        // nextSyncDelay is private, so reflection reads it; the value is in milliseconds, 120000
        // for two minutes.
        Field delay = OrganizeManager.class.getDeclaredField("nextSyncDelay");
        delay.setAccessible(true);
        assertEquals(TimeUnit.MINUTES.toMillis(2), delay.get(OrganizeManager.getInstance()));
    }

    /**
     * A sign-in whose API-info request fails with 503 must show "Failure." and not repeat that
     * request.
     */
    @Test
    public void failedApiInfoIsNotAskedAgain() throws Exception {
        server.failures.put("GET /apiinfo", 503);
        try {
            int before = requests("GET /apiinfo");
            SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
            Host.type(signin, R.id.email, "nobody@example.org");
            Host.type(signin, R.id.password, "secret");
            Host.click(signin, R.id.login);
            Host.until(() -> "Failure.".equals(ShadowToast.getTextOfLatestToast()));
            final long end = System.currentTimeMillis() + 1000;
            // A further second passes so that any repeated request would have time to show up in
            // the log.
            Host.until(() -> System.currentTimeMillis() > end);
            assertEquals(before + 1, requests("GET /apiinfo"));
        } finally {
            // Removing the failure keeps later requests to the same server from receiving 503.
            server.failures.remove("GET /apiinfo");
        }
    }
}
