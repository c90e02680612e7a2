/*
 * Supplies the shared option actions and the file-import flow for the activities that extend it.
 * Menu and drawer ids go through onOptionSelected to the info page, links, logout, scan, search
 * and the upload screens. Picking a local file runs from chooseFile to the external app and back
 * to onActivityResult, which checks the MIME type and passes a one-entry list to uploadFiles.
 * uploadFiles makes this activity the delegate of a LocalFilesCommunicator, whose callbacks drive
 * the progress dialog and the final summary dialog. importAppPackageName is set when the user
 * picks an app and is read and cleared when the upload finishes.
 */
package me.organize.android.view.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.livescanner.LSDocumentController;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.intercom.IntercomManager;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.scan.ScanTutorialActivity;
import me.organize.android.utils.MimeTypeUtils;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;
import me.organize.android.view.file_services.UploadActivity;
import me.organize.android.view.file_services.content_intent.LocalFilesCommunicator;

import org.wordpress.passcodelock.AppLockManager;

public class ActivityWithOptions extends SessionActivity implements FileService.Communicator.Delegate {
    /**
     * Request code matched in onActivityResult to recognise the result of the picker launched by
     * chooseFile.
     */
    private final static int PICK_FILE_REQUEST_CODE = 1;
    /**
     * Package of the app the user chose in chooseFile's dialog. It stays null when the picker was
     * started without the dialog, and it is passed to IntercomManager and then cleared in
     * onFinishFilesUpload.
     */
    private String importAppPackageName;
    
    /**
     * Dialog list adapter that shows each resolved activity as its app label, with the app icon to
     * the left.
     */
    private static class ChooseApplicationAdapter extends ArrayAdapter<ResolveInfo> {
        private PackageManager packageManager;
        
        public ChooseApplicationAdapter(Context context, PackageManager packageManager, List<ResolveInfo> data) {
            super(context, android.R.layout.select_dialog_item, data);
            this.packageManager = packageManager;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the platform row from the super call and then overwrites its text view, so
            // text1 must exist in select_dialog_item.
            View view = super.getView(position, convertView, parent);
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            
            ResolveInfo resolveInfo = getItem(position);
            
            textView.setText(resolveInfo.loadLabel(packageManager));
            textView.setCompoundDrawablesWithIntrinsicBounds(resolveInfo.loadIcon(packageManager), null, null, null);
            
            Resources r = this.getContext().getResources();
            // Converts 12dp to pixels for the current screen; at a density of 2.0, for example,
            // this gives a 24 px gap between the icon and the label.
            int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
            textView.setCompoundDrawablePadding(px);
            
            return view;
        }
    }
    
    /**
     * Lists every activity that answers an openable GET_CONTENT request for any type, sorted by
     * display name, and launches the one the user taps for a result.
     */
    private void chooseFile() {
        // Called before control passes to another app, so the passcode lock uses its extended
        // timeout while the picker is open.
        AppLockManager.getInstance().setExtendedTimeout();
        // Cleared so that a name left from an earlier pick is not reported for this import.
        importAppPackageName = null;
        
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        
        PackageManager packageManager = getPackageManager();
        
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        
        if (Utils.notEmpty(list)) {
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(packageManager));
            final ChooseApplicationAdapter applicationAdapter = new ChooseApplicationAdapter(this, packageManager, list);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.upload_from)).setAdapter(applicationAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    ResolveInfo resolveInfo = applicationAdapter.getItem(i);
                    ActivityInfo activityInfo = resolveInfo.activityInfo;
                    
                    importAppPackageName = activityInfo.applicationInfo.packageName;
                    
                    // Pinning the intent to the chosen component makes the system open that exact
                    // activity instead of its own chooser. The same intent object captured from
                    // chooseFile is reused here.
                    ComponentName name = new ComponentName(importAppPackageName, activityInfo.name);
                    intent.setComponent(name);
                    startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
                }
            }).show();
        } else {
            // With no matching activities the implicit intent is started directly, and
            // importAppPackageName stays null.
            startActivityForResult(intent, PICK_FILE_REQUEST_CODE);
        }
    }
    
    /**
     * Clears both image caches and resets the scanner's document state before opening the scan
     * tutorial.
     */
    private void goToScan() {
        ImageLoader.getInstance().clearMemoryCache();
        MediaCacheManager.getInstance().clearBitmapCache();
        
        LSDocumentController.getInstance().reset();
        startActivity(new Intent(ActivityWithOptions.this, ScanTutorialActivity.class));
    }
    
    private void showInfo() {
        startActivity(new Intent(ActivityWithOptions.this, InfoActivity.class));
    }
    
    private void showSearch() {
        startActivity(new Intent(ActivityWithOptions.this, SearchActivity.class));
    }
    
    private void uploadFromDropbox() {
        Intent intent = new Intent(ActivityWithOptions.this, UploadActivity.class);
        // The extra value selects the service UploadActivity uses; this method passes DROPBOX and
        // uploadFromGallery passes GALLERY.
        intent.putExtra(UploadActivity.FILE_SERVICE_TYPE_EXTRA, FileService.DROPBOX);
        startActivity(intent);
    }
    
    private void uploadFromGallery() {
        Intent intent = new Intent(ActivityWithOptions.this, UploadActivity.class);
        intent.putExtra(UploadActivity.FILE_SERVICE_TYPE_EXTRA, FileService.GALLERY);
        startActivity(intent);
    }
    
    @Override
    public void forceLogout() {
        OrganizeManager.getInstance().logout(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's result is handled; other request codes fall through untouched.
        switch (requestCode) {
            case PICK_FILE_REQUEST_CODE:
                // A cancelled pick, or a result without a content URI, is ignored without any
                // message.
                if ((resultCode == RESULT_OK) && (data != null) && (data.getData() != null)) {
                    // The type comes from the content resolver, so it reflects what the providing
                    // app reports for the URI. An unsupported type ends with an error toast and no
                    // upload.
                    String mimeType = data.resolveType(getContentResolver());
                    boolean mimeTypeSupported = MimeTypeUtils.mimeTypeSupported(mimeType);
                    
                    if (mimeTypeSupported) {
                        uploadFile(data.getData(), mimeType);
                    } else {
                        showError(getString(R.string.file_format_not_supported));
                    }
                }
                
                break;
        }
    }
    
    @Override
    public void onBeginFileUpload(FileService.Entry entry, int uploaded, int total) {
        // Called as each file's upload begins; the same format string as the final dialog shows
        // progress as uploaded out of total.
        setProgressDialogMessage(String.format(getString(R.string.uploaded_count), uploaded, total));
    }
    
    @Override
    public void onError(Exception e) {
        // The error text comes straight from the exception. When it names the Google Drive file
        // provider class, it is swapped for a dedicated string resource.
        String errorMessage = e.getLocalizedMessage();
        if (errorMessage != null && errorMessage.contains("com.google.android.apps.docs.sync.filemanager.FileProvider")) {
            errorMessage = getString(R.string.upload_from_google_drive_fail_message);
        }
        
        // Shown near the top, 45dp down, rather than at the bottom as the one-argument showError
        // does.
        showError(errorMessage, Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
    }
    
    @Override
    public void onFinishFilesUpload(List<FileService.Entry> entries, List<FileService.Entry> uploadedEntries) {
        hideProgressDialog();
        
        int allCount = entries.size();
        int uploaded = uploadedEntries.size();
        
        DialogInterface.OnClickListener onClickListener = null;
        // Only when at least one file went up is the broadcast sent, the import source reported
        // and the OK button given an action. With zero uploads, OK just closes the dialog.
        if (uploaded > 0) {
            final Intent intent = new Intent(UploadActivity.UPLOAD_NOTIFICATION);            
            TalledexApp.getContext().sendBroadcast(intent);
            IntercomManager.onUploadDocumentFromApplication(importAppPackageName);
            
            onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // HomeActivity stays where it is. Any other subclass brings an existing
                    // HomeActivity to the front, clearing the activities above it, and then
                    // finishes itself.
                    if (!(ActivityWithOptions.this instanceof HomeActivity)) {
                        Intent homeIntent = new Intent(ActivityWithOptions.this, HomeActivity.class);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(homeIntent);
                        finish();
                    }
                }
            };
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.uploaded_count), uploaded, allCount))
        .setCancelable(false).setNeutralButton(R.string.ok, onClickListener);
        builder.create().show();
        
        // Reset after every finished upload, whether or not files went up, so the next import
        // starts without a source.
        importAppPackageName = null;
    }
    
    @Override
    public void onFinishPathLoading(Exception e) {
    }
    
    /**
     * Returns true when the id matches one of the shared actions and false otherwise. HomeActivity
     * passes drawer view ids here too, so those views reuse the menu item ids.
     */
    protected boolean onOptionSelected(int itemId) {
        switch (itemId) {
            case R.id.info:
                showInfo();
                return true;
            case R.id.terms_of_use:
                Utils.openUrl(this, getString(R.string.terms_of_use_url));
                return true;
            case R.id.privacy_policy:
                Utils.openUrl(this, getString(R.string.privacy_url));
                return true;
            case R.id.impress:
                Utils.openUrl(this, getString(R.string.impress_url));
                return true;
            case R.id.log_out:
                OrganizeManager.getInstance().logout(this);
                return true;
            case R.id.upload_from_gallery:
                uploadFromGallery();
                return true;
            case R.id.upload_from_dropbox:
                uploadFromDropbox();
                return true;
            case R.id.scan:
                goToScan();
                return true;
            case R.id.choose_file:
                chooseFile();
                return true;
            case R.id.search:
                showSearch();
                return true;
        }
        
        return false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The results of both the super call and onOptionSelected are dropped; this method returns
        // false for every item.
        super.onOptionsItemSelected(item);
        
        onOptionSelected(item.getItemId());
        
        return false;
    }
    
    @Override
    public void onPathChanged(String currentPath, List<FileService.Entry> entries) {
    }
    
    @Override
    public void onStartFilesUpload() {
        showProgressDialog();
    }
    
    @Override
    public void onStartPathLoading() {
    }
    
    /**
     * Wraps a single file in a one-element list; a null URI or an empty MIME type does nothing.
     */
    protected void uploadFile(Uri fileUri, String mimeType) {
        if (fileUri != null && Utils.notEmpty(mimeType)) {
            List<FileService.Entry> files = Arrays.asList(new FileService.LocalEntry(fileUri, mimeType));
            uploadFiles(files);
        }
    }
    
    protected void uploadFiles(List<FileService.Entry> files) {
        if (Utils.notEmpty(files)) {
            // A new communicator is made for each call. init and setDelegate run before
            // uploadFiles so that the start, progress, finish and error callbacks reach this
            // activity.
            LocalFilesCommunicator communicator = new LocalFilesCommunicator();
            communicator.init(this);
            communicator.setDelegate(this);
            communicator.uploadFiles(files);
        }
    }
}
