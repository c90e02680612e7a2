/*
 * Drives the app end to end through its upload paths (shared intents, the gallery, the file
 * chooser and the Dropbox browser) and checks that each ends with the server holding the document
 * and the inbox listing it. Most tests first sign in a fresh user through signedIn, which also
 * dismisses the upload help dialog. They then trigger an upload and hand over to uploaded, which
 * waits for the "1 of 1" summary, confirms it and polls the inbox. Dialogs are found by their
 * title or message text, and list rows by their visible text, so the tests depend on those
 * strings.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.model.dao.Document;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SigninActivity;
import me.organize.android.view.activities.StartActivity;
import me.organize.android.view.file_services.UploadActivity;

@RunWith(AppTestRunner.class)
public class UploadTest {

    @Test
    public void sharedFilesUploadAfterSignInAndSync() throws Exception {
        // A share whose only stream is a remote https URL is dropped: the start screen finishes
        // and starts no other screen.
        StartActivity start = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("https://x.example/a.pdf")));
        assertTrue(start.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Mixes a FileProvider file with a remote URL while signed out, so the sign-in screen must
        // come next; only letter.txt is expected to be uploaded once sign-in and the first sync
        // are done.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(provided("letter.txt", "Dear Sam"), Uri.parse("https://x.example/b.pdf")))));
        assertTrue(Host.next() instanceof SigninActivity);
        // The upload is expected only after signedIn returns, that is, after the first sync has
        // shown the help dialog.
        uploaded(signedIn("share@example.org"), "letter.txt");

        // A plain file: URI from the app's own files dir, shared now that a session exists, so no
        // sign-in screen is expected before the upload summary.
        File memo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "memo.txt");
        Files.write(memo.toPath(), "Buy milk".getBytes("UTF-8"));
        share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(memo)));
        uploaded(Host.next(), "memo.txt");
        // Checks that the bytes reached the server unchanged, not just that the title appeared in
        // the inbox.
        assertEquals("Buy milk", text("share@example.org", "memo.txt"));
    }

    @Test
    public void galleryImageUploads() throws Exception {
        // Registers the provider under the media authority, so MediaStore image URIs resolve to
        // the in-memory table below instead of the real media store.
        Robolectric.buildContentProvider(Media.class).create("media");
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File receipt = new File(camera, "receipt.jpg"), sticker = new File(camera, "sticker.webp");
        // A real 40x60 JPEG, so any decoding of the receipt can succeed, while the sticker gets
        // three arbitrary bytes.
        ImageIO.write(new BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "jpg", receipt);
        Files.write(sticker.toPath(), new byte[] {1, 2, 3});
        // Both files share the Camera parent, so both rows get the same bucket id and bucket name.
        image(1001, receipt);
        image(1002, sticker);
        Activity upload = open(signedIn("gallery@example.org"), R.id.upload_from_gallery).get();
        click(upload, "Camera");
        // Clicking the webp row must leave the count at 0, so this image type cannot be selected.
        click(upload, "sticker.webp");
        assertEquals("Gallery (0 selected)", upload.getTitle().toString());
        click(upload, "receipt.jpg");
        assertEquals("Gallery (1 selected)", upload.getTitle().toString());
        shadowOf(upload).clickMenuItem(R.id.uploadMenuUploadItem);
        uploaded(upload, "receipt.jpg");
    }

    @Test
    public void chosenFileUploadsUnlessOfOtherTypeOrTooBig() throws Exception {
        HomeActivity home = signedIn("choose@example.org");
        pick(home, provided("archive.zip", "PK"));
        assertEquals("This file format is not supported.", ShadowToast.getTextOfLatestToast());
        // 5,000,000 NUL chars encode to 5,000,000 UTF-8 bytes, enough to be refused as too big;
        // unlike the zip, this still yields a summary dialog showing 0 of 1.
        pick(home, provided("scan.pdf", new String(new char[5000000])));
        Host.until(() -> dialog("0 of 1 documents uploaded") != null);
        assertEquals("The file is too big.", ShadowToast.getTextOfLatestToast());
        // The failed summary has to be dismissed before the next pick, or uploaded could match a
        // stale dialog.
        press("0 of 1 documents uploaded", AlertDialog.BUTTON_NEUTRAL);
        pick(home, provided("invoice.txt", "Total 12 EUR"));
        uploaded(home, "invoice.txt");
        // Exactly one document on the server proves that neither rejected file was stored.
        assertEquals(1, Host.server().user("choose@example.org").documents.size());
        assertEquals("Total 12 EUR", text("choose@example.org", "invoice.txt"));
    }

    @Test
    public void dropboxFileUploads() throws Exception {
        // A sibling of Docs whose name starts the same, opened while letter.txt is selected.
        new File("target/dropbox/Doc").mkdirs();
        HomeActivity home = signedIn("dropbox@example.org");
        // Cancelling the connect prompt is expected to finish the upload screen.
        Activity cancelled = open(home, R.id.upload_from_dropbox).get();
        press("Connect to Dropbox", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());

        ActivityController<UploadActivity> controller = open(home, R.id.upload_from_dropbox);
        press("Connect to Dropbox", AlertDialog.BUTTON_POSITIVE);
        // A pause and resume stands in for returning from the Dropbox authorization step.
        controller.pause().resume();
        click(controller.get(), "Docs");
        click(controller.get(), "letter.txt");
        // Back returns from Docs to the parent listing, where the Doc sibling is then opened.
        controller.get().onBackPressed();
        click(controller.get(), "Doc");
        PullToRefreshListView list = (PullToRefreshListView) controller.get().findViewById(R.id.uploadActivityListView);
        // The title is read only after the list stops refreshing, so the count reflects the Doc
        // listing; it must still show the letter.txt selection made in Docs.
        Host.until(() -> !list.isRefreshing());
        assertEquals("Dropbox (1 selected)", controller.get().getTitle().toString());
        shadowOf(controller.get()).clickMenuItem(R.id.uploadMenuUploadItem);
        uploaded(controller.get(), "letter.txt");
        assertEquals("Dear customer", text("dropbox@example.org", "letter.txt"));
    }

    /**
     * setup() runs the created activity through create, start and resume, using the intent that
     * the menu click started from the home screen.
     */
    private static ActivityController<UploadActivity> open(HomeActivity home, int menuItem) {
        shadowOf(home).clickMenuItem(menuItem);
        return Robolectric.buildActivity(UploadActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /**
     * Stands in for the system picker: asserts the menu sends ACTION_GET_CONTENT, then delivers
     * RESULT_OK with the URI as the result data.
     */
    private static void pick(HomeActivity home, Uri uri) {
        shadowOf(home).clickMenuItem(R.id.choose_file);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Inserts one row through the content resolver, so it lands in the Media table when that
     * provider is registered.
     */
    private static void image(long id, File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media._ID, id);
        // The bucket id is the hash of the lower-cased parent path, so every file in one folder
        // falls into one bucket.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The device's media store: one table of images, no thumbnails. */
    public static class Media extends ContentProvider {
        /**
         * In-memory database from create(null), so its rows last only as long as this provider
         * instance.
         */
        private SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names are the values of the MediaStore.Images.Media constants that image()
            // uses as keys.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_id TEXT, bucket_display_name TEXT, _data TEXT, datetaken INTEGER)");
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns null for any thumbnails URI, so callers must cope with a missing thumbnail
            // cursor.
            return uri.getPath().endsWith("/thumbnails") ? null : db.query("images", projection, selection, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the given URI; a failed insert yields -1 as the id.
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Signs in a new user and confirms the upload help shown once the first sync is done. */
    private static HomeActivity signedIn(String mail) throws Exception {
        // Every user gets the same password, which Host.signIn is passed next.
        Host.server().addUser(mail, "pw", "Una", "Loader");
        HomeActivity home = Host.signIn(mail, "pw");
        Host.until(() -> dialog("Upload documents") != null);
        press("Upload documents", AlertDialog.BUTTON_POSITIVE);
        return home;
    }

    /** Clicks the row showing the name in the upload screen's list, once it is there. */
    private static void click(Activity upload, final String name) throws Exception {
        // The list is wrapped in a pull-to-refresh view, so rows are looked up in its inner
        // ListView.
        final ListView list = ((PullToRefreshListView) upload.findViewById(R.id.uploadActivityListView)).getRefreshableView();
        final ArrayList<View> found = new ArrayList<>();
        Host.until(() -> {
            // Each poll advances the main looper by 100 ms, so posted loads and adapter updates
            // can happen between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The text match is a case-insensitive substring match, so a name such as Doc also
            // matches a Docs row; the first view found wins.
            list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        int position = list.getPositionForView(found.get(0));
        // Child views are indexed from the first visible row, so the adapter position is turned
        // into a child index before clicking.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    private static StartActivity share(Intent intent) {
        // Runs the start screen through create, start and resume with the share intent, as if it
        // were launched by the system.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    private static Uri provided(String name, String text) throws Exception {
        // Files go under cache/shared, and the FileProvider authority must have a root that covers
        // this path for getUriForFile to succeed.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "me.organize.android.fileprovider", file);
    }

    private static void press(String dialog, int button) {
        dialog(dialog).getButton(button).performClick();
        // Idles the main looper so the work posted by the click runs before the caller's next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog(String titleOrMessage) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the latest dialog is checked, and only while it shows; progress dialogs are
        // excluded because ProgressDialog is an AlertDialog. Title and message are joined, so text
        // from either one matches.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                && (shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage()).contains(titleOrMessage) ? dialog : null;
    }

    /** The summary's OK leads to the inbox (from the upload screen, a new home screen), which lists the document. */
    private static void uploaded(Activity screen, String title) throws Exception {
        // The summary's neutral button is what confirms it.
        Host.until(() -> dialog("1 of 1 documents uploaded") != null);
        press("1 of 1 documents uploaded", AlertDialog.BUTTON_NEUTRAL);
        // Only an upload that started from the home screen keeps that screen; otherwise the home
        // screen is the next one started.
        Activity home = screen instanceof HomeActivity ? screen : Host.next();
        Host.until(() -> inbox(home).contains(title));
    }

    /**
     * Returns an empty list while the grid or its adapter is not there yet, so callers can keep
     * polling.
     */
    private static List<String> inbox(Activity home) {
        List<String> titles = new ArrayList<>();
        PullToRefreshGridView grid = (PullToRefreshGridView) home.findViewById(R.id.documents);
        ListAdapter adapter = grid == null ? null : grid.getRefreshableView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((Document) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Decodes the first server document with that title as UTF-8, or returns null if none has it.
     */
    private static String text(String mail, String title) throws Exception {
        return Host.server().user(mail).documents.values().stream().filter(document -> title.equals(document.title))
                .map(document -> new String(document.data, StandardCharsets.UTF_8)).findFirst().orElse(null);
    }
}
