/*
 * Opens every activity the manifest declares, each with the document's uuid under both extras.
 * Before that it prepares a signed-in, synchronized user with one document and a scan in progress.
 * A screen passes if its content view has children or if it uses the no-display theme.
 */
package me.organize.android;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSImageController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.scan.ScanProxyDelegate;
import me.organize.android.view.activities.TagsActivity;

@RunWith(AppTestRunner.class)
public class ScreensTest {
    @Test
    public void everyScreenOfTheManifestOpensWithItsLayout() throws Exception {
        Host.server().addUser("sam@example.org", "secret", "Sam", "Screen");
        String uuid = Host.server().addDocument("sam@example.org", "Note", "text/plain", "Note".getBytes("UTF-8")).uuid;
        Host.signIn("sam@example.org", "secret");
        Host.until(() -> OrganizeManager.getInstance().isSynchronized());
        // A scan in progress: one photographed page with two frames found on it.
        LSDocumentController scan = LSDocumentController.getInstance();
        scan.reset();
        // Each step uses the one before: a document, a page in it, then a 60 x 80 preview on that
        // newest page.
        scan.createNewDocumentIfNeeded();
        scan.appendNewPage();
        LSImageController.savePhotoPreview(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888), scan.currentDocument().newestPage());
        scan.detectedFrames.add(new LSFrame());
        scan.detectedFrames.add(new LSFrame());

        Context app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills the activities array from the manifest.
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            Intent intent = new Intent().setClassName(app, info.name).putExtra("uuid", uuid).putExtra(TagsActivity.UUID_EXTRA, uuid);
            // Called before the start, so the target it leaves on the intent is what Host.start
            // loads.
            ScanProxyDelegate.replaceTargetActivity(app, intent);
            ViewGroup content = (ViewGroup) Host.start(intent).findViewById(android.R.id.content);
            // The class name is the failure message.
            assertTrue(info.name, info.theme == android.R.style.Theme_NoDisplay || content.getChildCount() > 0);
        }
    }
}
