/*
 * One test method drives the whole run: start the server, launch, replay the steps, then report
 * the final screen. current always holds the activity most recently started through Host.start,
 * and follow keeps replacing it as the app starts new activities, so each step acts on the latest
 * screen.
 */
package me.organize.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: launches the app as Android's launcher would, with the replacement server
 * behind it, follows the activities it starts, runs the services it starts, and shows the screen it
 * lands on (texts printed, picture in target/screen.png). -Dsteps="type:id=text;click:id;launch"
 * acts as the user on the screens in between ("launch" starts the app again from the launcher).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private Activity current;

    @Test
    public void launch() throws Exception {
        // The server comes up before the app starts.
        Host.server();
        launchFromLauncher();
        // With no steps property the split yields one empty step, which matches neither branch and
        // is skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            // The limit of 2 keeps colons in the rest, e.g. type:email=a:b gives action type,
            // target email and text a:b.
            String[] parts = step.trim().split(":", 2);
            if (parts[0].equals("launch")) {
                launchFromLauncher();
            } else if (parts.length == 2) {
                // For a click step target has one element; target[1] is read only for type.
                String[] target = parts[1].split("=", 2);
                // Ids are looked up by name in the current activity's package, e.g. click:login
                // resolves the id named login; an unknown name gives 0.
                int id = current.getResources().getIdentifier(target[0], "id", current.getPackageName());
                if (parts[0].equals("type")) {
                    Host.type(current, id, target[1]);
                } else {
                    Host.click(current, id);
                }
                follow();
            }
        }
        show();
    }

    private void launchFromLauncher() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        current = Host.start(launch);
        follow();
    }

    /** Lets the app work for a while and starts each activity it asks for. */
    private void follow() throws Exception {
        final Intent[] next = new Intent[1];
        // Three seconds from the start of this call, shared by every activity followed in it, so a
        // chain of starts cannot go on forever.
        final long end = System.nanoTime() + 3000000000L;
        while (true) {
            Host.until(new Callable<Boolean>() {
                public Boolean call() {
                    // getNextStartedActivity takes the intent off the queue, so each started
                    // activity is followed once.
                    next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    return next[0] != null || System.nanoTime() > end;
                }
            });
            // Null means the deadline passed without a new activity.
            if (next[0] == null) {
                return;
            }
            current = Host.start(next[0]);
        }
    }

    private void show() throws Exception {
        System.out.println("Screen: " + current.getClass().getName());
        View root = current.getWindow().getDecorView();
        print(root);
        // Only the latest dialog is printed, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory is relative to the working directory of the test run.
        FileOutputStream out = new FileOutputStream("target/screen.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: target/screen.png");
    }

    private void print(View view) {
        // Skips hidden views together with all their children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
