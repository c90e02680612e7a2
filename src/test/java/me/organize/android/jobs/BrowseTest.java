/*
 * Covers browsing: the first sync and its retry, pull to refresh, the inbox grid and list, archive
 * facets, search, the viewer and the media cache. user seeds an account with five documents
 * through doc. Most checks compare screen text: text flattens a view tree into space-separated
 * words, and rows turns every item an adapter can draw into one line. drag sends gestures as touch
 * events, and tap clicks through performItemClick.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.mediacache.tasks.DecodeTask;
import me.organize.android.view.activities.DocsActivity;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.ViewerActivity;
import me.organize.android.view.adapters.KeywordsAdapter;
import me.organize.android.view.adapters.cells.CellWithPosition;
import me.organize.android.view.adapters.cells.IndexPath;
import me.organize.android.view.fragments.ArchiveFragment;
import me.organize.android.view.widgets.OrganizePullToRefreshGridView;
import me.organize.android.view.widgets.SearchCriteriaView;

import stubs.server.ReplacementServer;

@RunWith(AppTestRunner.class)
public class BrowseTest {
    /**
     * Adds a text document titled after its text, then sets category, type, dates and tags on the
     * server's record for it.
     */
    private static void doc(String mail, String text, String category, String type, int year, boolean inbox, String... tags) throws Exception {
        ReplacementServer.Document document = Host.server().addDocument(mail, text + ".txt", "text/plain", text.getBytes("UTF-8"));
        document.category = category;
        document.type = type;
        // Epoch seconds at noon UTC: for 2021 the epoch day is 18793, and 18793 × 86400 + 43200 =
        // 1623758400; noon keeps the calendar day in zones under twelve hours from UTC.
        document.created = document.creationDate = LocalDate.of(year, 6, 15).toEpochDay() * 86400 + 43200;
        document.tags.addAll(Arrays.asList(tags));
        // Clearing the flags takes a document out of the inbox, so inbox false marks the archived
        // ones.
        if (!inbox) {
            document.flags.clear();
        }
    }

    /** Inbox: Car insurance, Electricity invoice; archive: Water invoice, Pharmacy receipt, Rental contract (in the user's category Flat). */
    private static void user(String mail) throws Exception {
        Host.server().addUser(mail, "pw", "Test", "User");
        // The returned category id is what the contract below gets as its category.
        String flat = Host.server().addCategory(mail, "Flat", "folder-style-3");
        doc(mail, "Electricity invoice", "CAT_1", "TYPE_RECHNUNG", 2021, true, "energy");
        doc(mail, "Car insurance", "CAT_0", "TYPE_VERTRAG", 2023, true);
        doc(mail, "Water invoice", "CAT_1", "TYPE_RECHNUNG", 2022, false, "energy", "home");
        doc(mail, "Pharmacy receipt", "CAT_1", "TYPE_QUITTUNG", 2021, false, "home");
        doc(mail, "Rental contract", flat, "TYPE_VERTRAG", 2021, false, "home");
    }

    private static ReplacementServer.Document find(String mail, String title) throws Exception {
        // Matches by title prefix because titles end in '.txt'; the first match wins, and get
        // throws NoSuchElementException if none matches.
        return Host.server().user(mail).documents.values().stream().filter(document -> document.title.startsWith(title)).findFirst().get();
    }

    private static HomeActivity inbox(String mail) throws Exception {
        HomeActivity home = Host.signIn(mail, "pw");
        // grid is null until the documents view exists; two children means both inbox documents
        // are drawn.
        Host.until(() -> grid(home) != null && grid(home).getChildCount() == 2);
        return home;
    }

    private static GridView grid(Activity activity) {
        View view = activity.findViewById(R.id.documents);
        return view == null ? null : ((OrganizePullToRefreshGridView) view).getRefreshableView();
    }

    /** The visible texts of a view, space-separated. */
    private static String text(View view) {
        // Hidden or gone views add nothing, so only what a user sees is compared.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        // The ViewGroup test sits in the loop condition, so a view that is neither text nor group
        // yields an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = text(((ViewGroup) view).getChildAt(i));
            // Joins non-empty parts with one space: children 'A', '' and 'B' give 'A B'.
            text += text.isEmpty() || child.isEmpty() ? child : " " + child;
        }
        return text;
    }

    /** A list's rows as its adapter draws them, a line each. */
    private static String rows(AdapterView<?> list) {
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view draws every item fresh, so items off screen in the
            // real list are included too.
            rows += text(list.getAdapter().getView(i, null, list)) + "\n";
        }
        return rows;
    }

    private static void tap(AdapterView<?> list, int position) {
        // Passes a freshly drawn row rather than the one on screen, so items that are not laid out
        // can be tapped as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    private static void tap(AdapterView<?> list, String row) {
        tap(list, Arrays.asList(rows(list).split("\n")).indexOf(row));
    }

    /** Moves a finger on the view from y to toY in ten steps. */
    private static void drag(View view, int x, int y, int toY) {
        // All events share one down time; moves come every 20 ms, and the up event comes 20 ms
        // after the last move, at 220.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Step i covers i tenths of the distance with integer division: from 20 to 600 the
            // first move is at 78.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /** Upload help dialogs shown so far. */
    private static long helps(Activity activity) {
        // A help dialog renders as its title, the help string and the button label joined by
        // spaces.
        String help = "Upload documents " + activity.getString(R.string.upload_help) + " OK";
        // Counts every dialog shown, not only this activity's; the activity only supplies the
        // strings.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> text(dialog.getWindow().getDecorView()).equals(help)).count();
    }

    @Test
    public void firstSyncShowsErrorRetriesAndListsInbox() throws Exception {
        user("browse.sync@example.org");
        ReplacementServer.Document broken = find("browse.sync@example.org", "Car");
        // A date the server cannot write: it answers the document list with 500.
        broken.creationDate = Long.MAX_VALUE;
        HomeActivity home = Host.signIn("browse.sync@example.org", "pw");
        View info = home.findViewById(R.id.informationView);
        // The error and its retry button read together as one text.
        Host.until(() -> text(info).equals("A server error occurred. Retry"));
        broken.creationDate = broken.created;
        Host.click(home, R.id.information_button);
        Host.until(() -> grid(home) != null && grid(home).getChildCount() == 2
                && ((ImageView) grid(home).getChildAt(0).findViewById(R.id.preview)).getDrawable() != null
                && ((ImageView) grid(home).getChildAt(1).findViewById(R.id.preview)).getDrawable() != null);
        // Newest first, with type and category shown by name rather than by the codes doc set.
        assertEquals("Contract from Jun 15, 2023 Category: Car\nInvoice from Jun 15, 2021 Category: Finance\n", rows(grid(home)));
        // One help dialog by now; the second user's home below must not add another.
        assertEquals(1, helps(home));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.server().addUser("browse.sync2@example.org", "pw", "", "");
        Host.click(home, R.id.log_out);
        Host.next();
        HomeActivity second = Host.signIn("browse.sync2@example.org", "pw");
        Host.until(() -> second.findViewById(R.id.documents) != null);
        assertEquals("You have no documents yet.", text(second.findViewById(R.id.informationView)));
        assertEquals(1, helps(home));
    }

    @Test
    public void pullToRefreshShowsServerChanges() throws Exception {
        String mail = "browse.journal@example.org";
        user(mail);
        HomeActivity home = inbox(mail);
        // Three changes while the inbox is shown: a new inbox reminder, a new type for Car
        // reported to the journal, and Electricity deleted through the app's own API.
        doc(mail, "Gas reminder", "CAT_3", "TYPE_MAHNUNG", 2020, true);
        find(mail, "Car").type = "TYPE_ANGEBOT";
        Host.server().documentChanged(mail, find(mail, "Car").uuid);
        OrganizeServer.getApi().delete(find(mail, "Electricity").uuid);
        // The journal gives changes up to the second before the request.
        Thread.sleep(1100);
        OrganizePullToRefreshGridView pull = (OrganizePullToRefreshGridView) home.findViewById(R.id.documents);
        // A 580 px pull from near the top starts the refresh, which is already running when the
        // gesture ends.
        drag(pull, 100, 20, 600);
        assertTrue(pull.isRefreshing());
        Host.until(() -> !pull.isRefreshing());
        // Car shows its new type, the deleted invoice is gone, and the reminder is listed.
        assertEquals("Quote from Jun 15, 2023 Category: Car\nReminder notice from Jun 15, 2020 Category: Household\n", rows(grid(home)));
        Host.click(home, R.id.log_out);
        Host.next();
        // Added while signed out: with Car and the reminder, the next sign-in must list three
        // inbox documents.
        doc(mail, "Water bill", "CAT_3", "TYPE_RECHNUNG", 2021, true);
        Thread.sleep(1100);
        HomeActivity again = Host.signIn(mail, "pw");
        Host.until(() -> grid(again) != null && grid(again).getChildCount() == 3);
    }

    @Test
    public void inboxSwitchesGridAndListAndDrawerShowsCounts() throws Exception {
        user("browse.inbox@example.org");
        HomeActivity home = inbox("browse.inbox@example.org");
        assertEquals("2", text(home.findViewById(R.id.inbox_count)));
        assertEquals("3", text(home.findViewById(R.id.archive_count)));
        GridView grid = grid(home);
        assertTrue(grid.getChildAt(1).getTop() > grid.getChildAt(0).getTop());
        shadowOf(home).clickMenuItem(R.id.switchView);
        Host.until(() -> grid.getNumColumns() == 2 && grid.getChildAt(1).getTop() == grid.getChildAt(0).getTop());
        shadowOf(home).clickMenuItem(R.id.switchView);
        Host.until(() -> grid.getNumColumns() == 1 && grid.getChildAt(1).getTop() > grid.getChildAt(0).getTop());
    }

    private static ListView facets(Fragment archive, int page) {
        // FragmentPagerAdapter tags its pages 'android:switcher:' plus the pager id and the index;
        // categories are read on page 0, types on 1 and years on 2.
        Fragment fragment = archive.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
        return (ListView) fragment.getView().findViewById(R.id.facetsListView);
    }

    @Test
    public void archiveShowsFacetsWithCountsAndTheirDocuments() throws Exception {
        user("browse.archive@example.org");
        HomeActivity home = inbox("browse.archive@example.org");
        Host.click(home, R.id.archive);
        // Clicking the archive entry a second time keeps the same fragment instance.
        Host.until(() -> home.getSupportFragmentManager().findFragmentById(R.id.placeholder) instanceof ArchiveFragment);
        Fragment archive = home.getSupportFragmentManager().findFragmentById(R.id.placeholder);
        Host.click(home, R.id.archive);
        // A condition that is already true makes until run services and the looper exactly once.
        Host.until(() -> true);
        assertSame(archive, home.getSupportFragmentManager().findFragmentById(R.id.placeholder));
        // Only archived documents count: Finance holds the water invoice and the pharmacy receipt,
        // Flat the rental contract.
        assertEquals("Finance 2\nFlat 1\n", rows(facets(archive, 0)));
        Host.click(home, R.id.yearRadioButton);
        Host.until(() -> true);
        assertEquals("2022 1\n2021 2\n", rows(facets(archive, 2)));
        Host.click(home, R.id.typeRadioButton);
        Host.until(() -> true);
        assertEquals("Contract 1\nInvoice 1\nReceipt 1\n", rows(facets(archive, 1)));
        // Tapping a facet opens a documents screen titled after it, listing the facet's two
        // documents newest first.
        tap(facets(archive, 0), "Finance 2");
        Activity docs = Host.next();
        assertTrue(docs instanceof DocsActivity);
        Host.until(() -> grid(docs).getChildCount() == 2);
        assertEquals("Finance", docs.getActionBar().getTitle());
        assertEquals("Invoice from Jun 15, 2022 Category: Finance\nReceipt from Jun 15, 2021 Category: Finance\n", rows(grid(docs)));
    }

    private static void assertRows(String rows, String... expected) {
        for (String row : expected) {
            // Needs a newline on both sides, so a row matches as a whole line, but never as the
            // first line of rows.
            assertTrue(row + " not in\n" + rows, rows.contains("\n" + row + "\n"));
        }
    }

    @Test
    public void searchSuggestsNarrowsAndOpensViewer() throws Exception {
        user("browse.search@example.org");
        shadowOf(inbox("browse.search@example.org")).clickMenuItem(R.id.search);
        Activity search = Host.next();
        ListView suggestions = (ListView) search.findViewById(R.id.searchSuggestionsListView);
        ListView results = (ListView) search.findViewById(R.id.searchResultsListView);
        TextView field = ((SearchCriteriaView) search.findViewById(R.id.searchCriteriaView)).getSearchEditText();
        // Before any input, the suggestions count all five documents: home is on three, energy on
        // two.
        assertRows(rows(suggestions), "Finance (3)", "Flat (1)", "Invoice (2)", "Receipt (1)", "2021 (3)", "2023 (1)", "home (3)", "energy (2)");
        field.setText("invoice");
        assertEquals("TEXT IN DOCUMENTS\ninvoice\nTYPE\nInvoice (2)\n", rows(suggestions));
        assertEquals(CellWithPosition.PositionType.SINGLE, ((KeywordsAdapter) suggestions.getAdapter()).getPositionType(new IndexPath(2, 0, IndexPath.Type.ROW)));
        tap(suggestions, "invoice");
        assertEquals("RESULTS (2)\nInvoice from Jun 15, 2022 invoice\n\nInvoice from Jun 15, 2021 invoice\n\n", rows(results));
        field.setText("");
        // Choosing the home tag narrows the counts to the three home documents.
        tap(suggestions, "home (3)");
        assertRows(rows(suggestions), "Finance (2)", "Flat (1)", "Invoice (1)", "Receipt (1)", "Contract (1)", "2021 (2)", "2022 (1)");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(rows(results).startsWith("RESULTS (3)\n"));
        assertRows(rows(results), "Contract from Jun 15, 2021 Category: Flat");
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tap(suggestions, "Finance (2)");
        // With home and Finance chosen, only the water and pharmacy documents remain, so 2021
        // counts one, the pharmacy receipt.
        tap(suggestions, "2021 (1)");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("RESULTS (1)\nReceipt from Jun 15, 2021 Category: Finance\n", rows(results));
        // Position 1, as row 0 is the RESULTS header.
        tap(results, 1);
        Intent viewer = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(find("browse.search@example.org", "Pharmacy").uuid, viewer.getStringExtra("uuid"));
    }

    @Test
    public void viewerShowsDetailsFileAndNeighbours() throws Exception {
        String mail = "browse.viewer@example.org";
        user(mail);
        // State 0 on Car is set before sign-in; its viewer later shows the still-being-analyzed
        // dialog.
        find(mail, "Car").state = 0;
        HomeActivity home = inbox(mail);
        // Tagged on the server after the inbox loaded, so seeing the tag in the viewer means the
        // document was fetched again.
        find(mail, "Electricity").tags.add("urgent");
        tap(grid(home), 1);
        Activity viewer = Host.next();
        ViewGroup pdf = (ViewGroup) viewer.findViewById(R.id.pdf);
        Host.until(() -> text(viewer.findViewById(R.id.tagsFlowLayout)).equals("energy urgent") && pdf.getChildAt(0) instanceof MuPDFReaderView);
        assertEquals("1 / 1\n", rows((MuPDFReaderView) pdf.getChildAt(0)));
        View header = viewer.findViewById(R.id.sliding_layout_header);
        assertEquals("Invoice from Jun 15, 2021 Archive", text(header));
        // While the panel is closed the details are not visible, so text gives an empty string.
        assertEquals("", text(viewer.findViewById(R.id.detailsLinearLayout)));
        // Drags from 10 px below the top of the header's parent up to y 0 to open the panel; one
        // second of looper time lets it settle.
        drag(viewer.findViewById(R.id.sliding_layout), header.getWidth() / 2, ((View) header.getParent()).getTop() + 10, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Details Archive", text(header));
        assertEquals("DATE Jun 15, 2021 CATEGORY Finance TYPE Invoice TAGS energy urgent", text(viewer.findViewById(R.id.detailsLinearLayout)));

        assertFalse(viewer.findViewById(R.id.nextButton).isEnabled());
        // Car is deleted on the server before going back, so its viewer opens from local data
        // first and then reports the document missing.
        OrganizeServer.getApi().delete(find(mail, "Car").uuid);
        Host.click(viewer, R.id.previousButton);
        Activity previous = Host.next();
        assertEquals("Contract from Jun 15, 2023 Archive", text(previous.findViewById(R.id.sliding_layout_header)));
        assertEquals("Still being analyzed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Host.until(() -> ShadowToast.showedToast("Document not found."));
        assertFalse(previous.findViewById(R.id.previousButton).isEnabled());
        Host.click(previous, R.id.nextButton);
        assertEquals("Invoice from Jun 15, 2021 Archive", text(Host.next().findViewById(R.id.sliding_layout_header)));
        Intent unknown = new Intent(viewer, ViewerActivity.class).putExtra("uuid", "unknown");
        // An unknown uuid makes the viewer finish during create.
        assertTrue(Robolectric.buildActivity(ViewerActivity.class, unknown).create().get().isFinishing());
    }

    @Test
    public void mediaCacheAnswersErrorImagesOnceSavesItsRecordsAndPreloads() throws Exception {
        MediaCacheManager cache = MediaCacheManager.getInstance();
        String error = new File(cache.getStorage(), "errorPreview").getAbsolutePath();
        List<Integer> results = new ArrayList<>();
        // The decode runs on the test thread; its messages reach the handler on the main looper
        // and are recorded by their what code.
        new DecodeTask(error, null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                results.add(message.what);
            }
        }).run();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message, carrying the code the decode sends for this path.
        assertEquals(Arrays.asList(3), results);

        // After a size is set, shutDown writes the records to the CacheWrapper file, which is read
        // back as a map keyed by path.
        cache.getCacheRecord(error).setSize(4, 4);
        cache.shutDown();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(cache.getStorage(), "CacheWrapper")))) {
            assertTrue(((Map<?, ?>) in.readObject()).containsKey(error));
        }

        // Executors are started again after shutDown, before preloading; the wait ends once the
        // server logs the request, which it lists without its query.
        cache.startExecutors();
        cache.preloadImage("https://www.docs-vault.example/preload.jpg?v=1", false);
        Host.until(() -> Host.server().requests.contains("GET /preload.jpg"));
    }
}
