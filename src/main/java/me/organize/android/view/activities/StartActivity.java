/*
 * Routes each launch to the right first screen and then closes itself, showing no layout of its
 * own. The first launch ever goes to the tutorial, a launch with an active session goes to home,
 * and any other launch goes to sign-in. When started by a share action, the shared file or content
 * URIs are collected and handed to OrganizeManager for upload, and a signed-in user is sent to an
 * existing home screen. A share that yields no usable URI ends with nothing started.
 */
package me.organize.android.view.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.intercom.IntercomManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

  public class StartActivity extends Activity {

    /**
     * The preference file name and key are prefixed with the class name so they do not clash with
     * other preferences.
     */
    private static String PREFERENCES = StartActivity.class.getName() + ".PREFERENCES";
    private static String IS_FIRST_LAUNCH = StartActivity.class.getName() + ".IS_FIRST_LAUNCH";

    private boolean isFirstApplicationLaunch() {
      SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      // A missing key reads as true and is at once written as false with a synchronous commit, so
      // only the first call against this preference file returns true; a second call in the same
      // onCreate would see a later launch.
      boolean isFirstLaunch = prefs.getBoolean(IS_FIRST_LAUNCH, true);
      if (isFirstLaunch) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(IS_FIRST_LAUNCH, false);
        editor.commit();
      }

      return isFirstLaunch;
    }

    private  List<FileService.Entry> getFilesToUpload(Intent intent) {
      List<FileService.Entry> list = new ArrayList<FileService.Entry>();
      // A single share carries one URI in EXTRA_STREAM; its MIME type comes from the intent, with
      // the content resolver as a fallback when the intent gives none.
      if (Intent.ACTION_SEND.equals(intent.getAction())) {
        Uri stream = (Uri)getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream!=null){
          String mimeType = getIntent().getType();
          if (Utils.isEmpty(mimeType)) {
            mimeType = getContentResolver().getType(stream);
          }
          
          // Only file and content URIs are accepted; anything else, such as an http URI, is
          // dropped and leaves the list empty.
          if(ContentResolver.SCHEME_FILE.equals(stream.getScheme())){
            list.add(new FileService.LocalEntry(stream, mimeType));
          } else if(ContentResolver.SCHEME_CONTENT.equals(stream.getScheme())) {
            list.add(new FileService.LocalEntry(stream, mimeType));
          }
        }
      }

      // A multiple share carries a list of URIs, and a missing list is treated as empty; each MIME
      // type comes from the content resolver alone, with the same scheme filter as above.
      if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
        List<Uri> uris = Utils.emptyIfNull(getIntent().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        for (Uri uri : uris) {
          String mimeType = getContentResolver().getType(uri);
          if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            list.add(new FileService.LocalEntry(uri, mimeType));
          } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            list.add(new FileService.LocalEntry(uri, mimeType));
          }
        }
      }
      return list;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Utils.notifyGoogleAnalytics(this, "/app/activity");

	     OrganizeManager manager = OrganizeManager.getInstance();

        Intent startIntent;

        // The first-launch check runs before the session check, so the tutorial wins even when a
        // session exists, and the check itself clears the flag.
        if (isFirstApplicationLaunch()) {
          startIntent = new Intent(this, TutorialActivity.class);
        } else if (manager.existsActiveSession()) {
          startIntent = new Intent(StartActivity.this, HomeActivity.class);
          // IntercomManager's session is begun only on the path that goes straight to home.
          IntercomManager.getInstance().beginSession();
        } else {
          startIntent = new Intent(StartActivity.this, SigninActivity.class);
        }

        // Handle share operation
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
          List<FileService.Entry> filesToUpload = getFilesToUpload(getIntent());
          if (Utils.notEmpty(filesToUpload)) {
            // The files are stored on the shared manager for a later screen to upload; without a
            // session the destination stays tutorial or sign-in, with the files still stored.
            manager.setFilesToUpload(filesToUpload);
            if (manager.existsActiveSession()) {
              startIntent = new Intent(this, HomeActivity.class);
              // CLEAR_TOP with SINGLE_TOP reuses a home screen already in the task and closes
              // anything above it, instead of stacking a new one.
              startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
          } else {
            // A share with no usable URI closes this activity without opening any screen.
            finish();
            return;
          }
        }

        startActivity(startIntent);
        // This activity always finishes, so Back from the next screen does not return here.
        finish();
    }
}
