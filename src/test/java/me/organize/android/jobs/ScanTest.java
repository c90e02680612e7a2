/*
 * Exercises the document-scanning flow end to end: tutorial, camera, frame detection and choice,
 * frame adjustment, the multi-page document screen, page sorting and upload as a PDF. A shadowed
 * camera, Device, records each picture request so a test can hand in a synthetic photo drawn by
 * photo, whose light page and optional grey sheet give the detector known frames. Activities are
 * started by hand from the intents the app fires: started takes the next intent and next builds it
 * up to window focus. The fields camera and document hold the controllers of the current camera
 * and document screens, which use and addPage reuse so newIntent reaches singleTop screens as the
 * system would deliver it. Scanning state lives in the LSDocumentController singleton, read back
 * through pages.
 */
package me.organize.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSPage;
import com.ixvoro.livescanner.LSSourceCreation;
import com.ixvoro.livescanner.LSVec2;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import me.organize.android.AppTestRunner;
import me.organize.android.Host;
import me.organize.android.R;
import me.organize.android.scan.ScanCameraActivity;
import me.organize.android.scan.ScanDocumentActivity;
import me.organize.android.scan.ScanFrameAdjustmentActivity;
import me.organize.android.scan.ScanFrameChoiceActivity;
import me.organize.android.scan.ScanPageSortActivity;
import me.organize.android.scan.ScanTutorialActivity;
import me.organize.android.view.activities.HomeActivity;
import me.talledex.scanme.FrameAdjustmentView;

import stubs.server.ReplacementServer;

/**
 * Native graphics mode lets the detector and previews work on real bitmap pixels; the Device
 * shadow replaces the camera for all tests here.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScanTest.Device.class)
public class ScanTest {
    /** The device's camera: a shot waits for the photo the test hands to the app. */
    @Implements(Camera.class)
    public static class Device extends ShadowCamera {
        /**
         * Set by open and passed back to picture callbacks as the camera that took the shot.
         */
        static Camera camera;
        /**
         * Static and shared across tests, so each shot begins by clearing it; index 0 is the
         * callback of the first shot taken.
         */
        static List<Camera.PictureCallback> shots = new ArrayList<>();

        @Implementation
        protected static Camera open() {
            // Opening camera 0 needs the camera info that home registers.
            return camera = ShadowCamera.open(0);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the JPEG callback is kept; the test calls it with a photo of its choice, and
            // the shutter and raw callbacks are never called.
            shots.add(jpeg);
        }
    }

    private ActivityController<? extends Activity> camera, document;

    /** A landscape JPEG: a light page on a dark table, or on a grey sheet (three frames). */
    private static byte[] photo(boolean onSheet) {
        // An 800 by 600 canvas filled with dark grey 60 stands for the table.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(60, 60, 60));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(140, 140, 140));
        if (onSheet) {
            // The grey sheet spans 60..740 by 40..560, leaving a dark border around it.
            canvas.drawRect(60, 40, 740, 560, paint);
        }
        paint.setColor(Color.rgb(235, 235, 230));
        // The near-white page is 200..600 by 140..460 on the sheet, or the larger 150..650 by
        // 100..500 directly on the table.
        canvas.drawRect(onSheet ? 200 : 150, onSheet ? 140 : 100, onSheet ? 600 : 650, onSheet ? 460 : 500, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Intent started() throws Exception {
        final Intent[] next = new Intent[1];
        // Takes the next intent the application recorded as started, waiting until there is one.
        Host.until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the next activity as the system does, up to its window having focus. */
    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> next() throws Exception {
        Intent intent = started();
        // The component's class name is turned back into an activity class so Robolectric can
        // build it with the same intent.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    private static void touch(View view, int action, float x, float y, long down) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the shown item of the options menu the window builds. */
    private static void menu(Activity activity, int id) {
        // A fresh RoboMenu is filled through the activity's own create and prepare callbacks, so
        // items the activity hides in prepare stay hidden.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // Scanning from the last item means that of several visible items with the same id, the
        // last one is selected.
        for (int i = menu.size() - 1; i >= 0; i--) {
            if (menu.getItem(i).getItemId() == id && menu.getItem(i).isVisible()) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                return;
            }
        }
        // Reached when no item with the id is visible, so the test fails here rather than
        // selecting a hidden item.
        throw new AssertionError("no menu item shown");
    }

    private static HomeActivity home(String mail) throws Exception {
        Host.server().addUser(mail, "secret", "Sam", "Scan");
        // Without camera info for camera 0, the home screen offers no scan item, as the first test
        // shows after clearing it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        final HomeActivity home = Host.signIn(mail, "secret");
        // The scan item appears only once the options menu is built, so its presence is awaited.
        Host.until(() -> shadowOf(home).getOptionsMenu() != null && shadowOf(home).getOptionsMenu().findItem(R.id.scan) != null);
        return home;
    }

    private Activity openCamera(HomeActivity home) throws Exception {
        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.scan, 0);
        Activity tutorial = next().get();
        assertTrue(tutorial instanceof ScanTutorialActivity);
        // Five taps on the right button page through the tutorial, after which it starts the
        // camera.
        for (int page = 1; page <= 5; page++) {
            Host.click(tutorial, R.id.tutorialActivityRightButton);
        }
        camera = next();
        // The tutorial finishes once it hands over to the camera.
        assertTrue(camera.get() instanceof ScanCameraActivity && tutorial.isFinishing());
        return camera.get();
    }

    /** The camera's surface comes up and the preview starts. */
    private static void preview(Activity camera) {
        // The camera preview is the first child of the surface container.
        SurfaceView view = (SurfaceView) ((ViewGroup) camera.findViewById(R.id.surface)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // The callbacks are copied first so a callback that adds or removes callbacks during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // A size change carrying the view's own width and height completes the surface setup.
        holder.emitSurfaceChanged(0, view.getWidth(), view.getHeight());
    }

    private Activity shoot(boolean onSheet) throws Exception {
        // Cleared so index 0 below is this shot's callback.
        Device.shots.clear();
        preview(camera.get());
        Host.click(camera.get(), R.id.cam_button);
        // The drawn photo comes back as if the camera had taken it, which starts frame choice or
        // adjustment depending on how many frames are found.
        Device.shots.get(0).onPictureTaken(photo(onSheet), Device.camera);
        return next().get();
    }

    /** Uses the frame: the camera, singleTop under it, gets the relaunch and opens the document. */
    private Activity use(Activity adjustment) throws Exception {
        Host.click(adjustment, R.id.verwendenButton);
        Intent relaunch = started();
        assertEquals(ScanCameraActivity.class.getName(), relaunch.getComponent().getClassName());
        // Exactly CLEAR_TOP is set, and the manifest's singleTop launch mode on the camera makes
        // the system deliver the intent to the existing camera instead of creating one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, adjustment.getPackageManager().getActivityInfo(relaunch.getComponent(), 0).launchMode);
        adjustment.finish();
        // Delivered to the existing camera controller, as singleTop would; the camera then
        // forwards to the document screen and finishes.
        camera.newIntent(relaunch);
        assertTrue(camera.get().isFinishing());
        // The first page builds the document screen; later pages send the intent to the screen
        // already built, then idle briefly and refocus so it shows the new page.
        if (document == null) {
            document = next();
        } else {
            document.newIntent(started());
            idle(10);
            document.windowFocusChanged(true);
        }
        final Activity activity = document.get();
        assertTrue(activity instanceof ScanDocumentActivity);
        // Done once the pager holds a view for the document's last page.
        Host.until(() -> page(activity, pages().size() - 1) != null);
        return activity;
    }

    private Activity addPage() throws Exception {
        Host.click(document.get(), R.id.addPageButton);
        camera = next();
        // A page shot directly on the table gives one frame, so it goes straight to adjustment and
        // then into the document.
        return use(shoot(false));
    }

    private static ImageView page(Activity document, int index) {
        View page = ((ViewGroup) document.findViewById(R.id.horizontalPager)).getChildAt(index);
        // The preview image is found by its view tag; null when the pager has no child at that
        // index yet.
        return page == null ? null : (ImageView) page.findViewWithTag("PREVIEW_IMAGE_VIEW_TAG");
    }

    private static List<LSPage> pages() {
        List<LSPage> pages = new ArrayList<>();
        // Copies the current document's pages in order, so a list taken earlier can be compared
        // with the order after sorting.
        for (int i = 0; i < LSDocumentController.getInstance().currentDocument().pageCount(); i++) {
            pages.add(LSDocumentController.getInstance().currentDocument().getPageAtIndex(i));
        }
        return pages;
    }

    private static void confirm() {
        // Accepts the latest alert, such as a delete confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The scan item first opens the tutorial, which survives recreation; a second scan still
     * reaches the camera, and removing all camera info removes the scan item.
     */
    @Test
    public void scanItemOpensTutorialOnceThenCamera() throws Exception {
        final HomeActivity home = home("scan1@example.org");
        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.scan, 0);
        // Turning the device recreates the tutorial, which stays on screen.
        Activity tutorial = next().recreate().get();
        assertTrue(tutorial instanceof ScanTutorialActivity && !tutorial.isFinishing());
        shadowOf(home).getOptionsMenu().performIdentifierAction(R.id.scan, 0);
        // The second scan starts two activities; this first one is taken and the camera is the one
        // after it.
        next();
        assertTrue(next().get() instanceof ScanCameraActivity);
        ShadowCamera.clearCameraInfo();
        // The menu is rebuilt to reflect the cleared camera info.
        home.invalidateOptionsMenu();
        Host.until(() -> shadowOf(home).getOptionsMenu().findItem(R.id.scan) == null);
    }

    /**
     * Covers the camera screen's focus, flash and single-shot handling before one frame is
     * detected in a plain photo.
     */
    @Test
    public void photoDetectsFrames() throws Exception {
        // With flash declared on the device, the flash button can switch the torch on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Activity activity = openCamera(home("scan2@example.org"));
        Device.shots.clear();
        preview(activity);
        // After pause and resume the preview is not running, so the shutter button must not take a
        // picture.
        camera.pause().resume();
        Host.click(activity, R.id.cam_button);
        assertTrue(Device.shots.isEmpty());
        preview(activity);
        ShadowCamera device = Shadow.extract(Device.camera);
        // A zero-filled preview frame of 640 * 480 * 3 / 2 bytes is delivered, followed by a
        // successful focus.
        device.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        device.invokeAutoFocusCallback(true, Device.camera);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 100, 100, 0);
        touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, 100, 100, 0);
        // Tapping the screen must ask the camera to focus.
        assertTrue(device.hasRequestedAutoFocus());
        Host.click(activity, R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Device.camera.getParameters().getFlashMode());
        Host.click(activity, R.id.cam_button);
        Host.click(activity, R.id.cam_button);
        // A second shutter press while a shot is pending does not start another picture.
        assertEquals(1, Device.shots.size());
        Device.shots.get(0).onPictureTaken(photo(false), Device.camera);
        assertTrue(next().get() instanceof ScanFrameAdjustmentActivity);
        // The torch is off again once the photo has been taken.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Device.camera.getParameters().getFlashMode());
        // The photo on the table has one light page, so one frame is found and adjustment opens
        // directly.
        assertEquals(1, LSDocumentController.getInstance().detectedFrames.size());
    }

    /**
     * A page on a grey sheet yields three frames and opens the choice screen; choosing the second
     * frame carries its corners into adjustment.
     */
    @Test
    public void chooseFrame() throws Exception {
        openCamera(home("scan3@example.org"));
        Activity choice = shoot(true);
        assertTrue(choice instanceof ScanFrameChoiceActivity);
        assertEquals(3, LSDocumentController.getInstance().detectedFrames.size());
        // The best quartets come first: the grey sheet and the page on it, in either order.
        List<String> best = new ArrayList<>();
        for (LSFrame frame : LSDocumentController.getInstance().detectedFrames.subList(0, 2)) {
            // Corners are rounded to whole coordinates so the pair can be compared as text.
            best.add(Math.round(frame.getCornerTopLeft().x) + " " + Math.round(frame.getCornerTopLeft().y) + " "
                    + Math.round(frame.getCornerBottomRight().x) + " " + Math.round(frame.getCornerBottomRight().y));
        }
        // The two best frames must match these corner strings, in either order.
        assertTrue(best.toString(), best.containsAll(Arrays.asList("21 32 299 395", "75 107 245 320")));
        LSFrame second = LSDocumentController.getInstance().detectedFrames.get(1);
        Host.click(choice, R.id.verwendenButton2);
        FrameAdjustmentView adjustment = (FrameAdjustmentView) next().get().findViewById(R.id.imageView_foto);
        // The adjustment view starts from the chosen frame, checked on its top-left y.
        assertEquals(second.getCornerTopLeft().y, adjustment.getAdjustmentFrame().getCornerTopLeft().y, 0.01);
    }

    /**
     * Rotates and drags a corner in adjustment, then checks the resulting page of the document.
     */
    @Test
    public void adjustFrameOpensDocumentWithThePage() throws Exception {
        openCamera(home("scan4@example.org"));
        Activity adjustment = shoot(false);
        FrameAdjustmentView view = (FrameAdjustmentView) adjustment.findViewById(R.id.imageView_foto);
        menu(adjustment, R.id.action_rotate);
        idle(10);
        float[] shown = new float[9];
        view.getImageMatrix().getValues(shown);
        // After a 90 degree turn the matrix's diagonal terms are the cosine, zero, so the x scale
        // entry must be 0.
        assertEquals(0, shown[Matrix.MSCALE_X], 0.001);
        LSFrame frame = view.getAdjustmentFrame();
        LSVec2 at = view.mappedPoint(frame, frame.getCornerTopLeft());
        // All three events share this down time so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, at.x, at.y, down);
        touch(view, MotionEvent.ACTION_MOVE, at.x + 20, at.y + 30, down);
        touch(view, MotionEvent.ACTION_UP, at.x + 20, at.y + 30, down);
        LSVec2 moved = view.mappedPoint(frame, frame.getCornerTopLeft());
        // The pin follows the finger at 75%.
        assertEquals(at.x + 15, moved.x, 0.1);
        // The finger's 30 on y becomes 22.5, as its 20 on x became 15.
        assertEquals(at.y + 22.5, moved.y, 0.1);
        Activity document = use(adjustment);
        assertEquals("1 / 1", Host.text(document, R.id.textView_page_number));
        LSPage page = pages().get(0);
        assertEquals(frame.getCornerTopLeft().x, page.frame.getCornerTopLeft().x, 0);
        // The page keeps the rotation chosen in adjustment.
        assertEquals(90, page.frame.getOrientationAngle(), 0);
        // A page wider than A4's proportion gets A4's short side, 595 points.
        LSVec2 size = page.getSizeInPoints();
        // The turn can swap width and height, so the smaller side is compared.
        assertEquals(595, Math.min(size.x, size.y), 0);
        assertTrue(page(document, 0).getDrawable() != null);
    }

    /**
     * Covers paging by swipe, the contrast filter toggle, the page preview opened by taps, and
     * deleting both pages.
     */
    @Test
    public void documentPages() throws Exception {
        openCamera(home("scan5@example.org"));
        use(shoot(false));
        final Activity activity = addPage();
        assertEquals("2 / 2", Host.text(activity, R.id.textView_page_number));
        View pager = activity.findViewById(R.id.horizontalPager);
        long down = SystemClock.uptimeMillis();
        // Moves at x 20, 100, 180 and 260, a rightward swipe from the second page back to the
        // first.
        for (int x = 20; x <= 260; x += 80) {
            touch(pager, x == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, 100, down);
            idle(10);
        }
        touch(pager, MotionEvent.ACTION_UP, 260, 100, down);
        Bitmap screen = Bitmap.createBitmap(pager.getWidth(), pager.getHeight(), Bitmap.Config.ARGB_8888);
        // Forty frames of 16 ms each are drawn so the pager's scroll settles before the page
        // number is read.
        for (int frame = 0; frame < 40; frame++) {
            idle(16);
            activity.getWindow().getDecorView().draw(new Canvas(screen));
        }
        assertEquals("1 / 2", Host.text(activity, R.id.textView_page_number));
        final LSPage first = pages().get(0);
        menu(activity, R.id.action_contrast);
        // Turning the contrast filter on must also produce a new page preview.
        Host.until(() -> first.getFilterActivated() && LSImageController.pagePreviewExists(first) && page(activity, 0) != null);
        menu(activity, R.id.action_contrast);
        Host.until(() -> !first.getFilterActivated() && page(activity, 0) != null);
        // Four alternating down and up events, 50 ms apart, make two taps that open the preview
        // screen.
        for (int tap = 0; tap < 4; tap++) {
            touch(pager, tap % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 100, 100, SystemClock.uptimeMillis());
            idle(50);
        }
        Activity preview = next().get();
        // The preview lists a single page.
        assertEquals(1, ((ListView) ((ViewGroup) preview.findViewById(R.id.pdf)).getChildAt(0)).getCount());
        menu(activity, R.id.action_delete);
        confirm();
        Host.until(() -> Host.text(activity, R.id.textView_page_number).equals("1 / 1"));
        menu(activity, R.id.action_delete);
        confirm();
        // Deleting the only page returns to the camera and finishes the document screen.
        assertTrue(next().get() instanceof ScanCameraActivity && activity.isFinishing());
        Host.click(activity, R.id.saveDocumentButton);
        // A save pressed after that shows no dialog.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void deleteLastPageShowsTheNewLastPage() throws Exception {
        openCamera(home("scan8@example.org"));
        use(shoot(false));
        Activity activity = addPage();
        menu(activity, R.id.action_delete);
        confirm();
        // The document screen needs focus again before it shows the new count.
        document.windowFocusChanged(true);
        assertEquals("1 / 1", Host.text(activity, R.id.textView_page_number));
        assertEquals(1, pages().size());
        menu(activity, R.id.action_delete);
        confirm();
        assertTrue(next().get() instanceof ScanCameraActivity && activity.isFinishing());
    }

    /**
     * Dragging the first page onto the third position in the sort screen changes the document's
     * page order.
     */
    @Test
    public void sortPagesByDrag() throws Exception {
        openCamera(home("scan6@example.org"));
        use(shoot(false));
        addPage();
        Activity activity = addPage();
        List<LSPage> pages = pages();
        menu(activity, R.id.action_settings);
        Activity sort = next().get();
        assertTrue(sort instanceof ScanPageSortActivity);
        ViewGroup grid = (ViewGroup) sort.findViewById(R.id.gridview);
        assertEquals(3, grid.getChildCount());
        // Half the grid's width is taken as one cell's size; the drag starts at the centre of the
        // first cell.
        int cell = grid.getWidth() / 2;
        long down = SystemClock.uptimeMillis();
        touch(grid, MotionEvent.ACTION_DOWN, cell / 2, cell / 2, down);
        // Holding for a second turns the touch into a long press that picks up the cell.
        idle(1000);
        // The drop point is one cell lower, the first cell of the second row.
        touch(grid, MotionEvent.ACTION_MOVE, cell / 2, cell * 3 / 2, down);
        touch(grid, MotionEvent.ACTION_UP, cell / 2, cell * 3 / 2, down);
        ((ViewGroup) sort.findViewById(R.id.sortieren_toolbar)).getChildAt(0).performClick();
        assertTrue(sort.isFinishing());
        // Losing and regaining focus makes the document screen show the new order.
        document.windowFocusChanged(false).windowFocusChanged(true);
        // The first page now comes last and the others move up one place.
        assertEquals(Arrays.asList(pages.get(1), pages.get(2), pages.get(0)), pages());
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.horizontalPager)).getChildCount());
    }

    @Test
    public void sourceQualityInvertsWhenTheBrightPartLiesAtTheEdge() {
        // 64 x 48 in the sources' layout (column + row * 48): bright only in the first 12 columns.
        float[] map = new float[64 * 48];
        // Index k holds column k % 48, so for example k = 50 is column 2 and gets 0.9.
        for (int k = 0; k < map.length; k++) {
            map[k] = k % 48 < 12 ? 0.9f : 0.2f;
        }
        int[] inversion = new int[1];
        // inversion is an out-parameter; the quality value returned is not checked.
        LSSourceCreation.getSourceQuality(map, 64, 48, 64, inversion);
        // A bright part only at the edge must set the inversion flag to 1.
        assertEquals(1, inversion[0]);
    }

    /**
     * Removing the current document, clearing unconfirmed pages and resetting must still leave a
     * usable current document for a new page.
     */
    @Test
    public void documentControllerKeepsACurrentDocument() {
        LSDocumentController controller = LSDocumentController.getInstance();
        controller.reset();
        controller.appendNewDocument();
        controller.appendNewDocument();
        controller.createNewDocumentIfNeeded();
        // The index stays at 1, past the one document left, and a reset keeps it there.
        controller.removeCurrentDocument();
        controller.removeUnconfirmedPages();
        controller.reset();
        controller.createNewDocumentIfNeeded();
        controller.appendNewPage();
        // The page appended after the reset lands in a current document, which then holds exactly
        // one page.
        assertEquals(1, controller.currentDocument().pageCount());
    }

    /**
     * Saving a one-page scan uploads a PDF to the user's inbox and leads back home, where the
     * document shows as still being analyzed.
     */
    @Test
    public void saveUploadsPdfToInbox() throws Exception {
        HomeActivity home = home("scan7@example.org");
        openCamera(home);
        Host.click(use(shoot(false)), R.id.saveDocumentButton);
        // Done once the result dialog is up and a "scan-document" event has been sent.
        Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Host.server().intercomCalls.toString().contains("scan-document"));
        ReplacementServer.Document uploaded = Host.server().user("scan7@example.org").documents.values().iterator().next();
        // ISO-8859-1 maps each byte to one character, so the PDF header can be checked as text.
        assertTrue(uploaded.title.matches("scan_.*\\.pdf") && new String(uploaded.data, "ISO-8859-1").startsWith("%PDF"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("1 of 1 documents uploaded", shadowOf(dialog).getMessage().toString());
        // The neutral button leaves the dialog and starts the home screen.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals(HomeActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.still_analyzing)));
    }

    private static String texts(View view) {
        // Collects the text of every shown TextView, one per line, depth first in child order.
        String texts = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }
}
