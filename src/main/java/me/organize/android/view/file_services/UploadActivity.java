/*
 * Lets the user browse one file service's folders, tick files and upload them. onCreate picks the
 * service type and creates the communicator. The communicator's callbacks then drive the list, the
 * title and the progress dialog: onStartPathLoading, onPathChanged and onFinishPathLoading for
 * listings, and onStartFilesUpload, onBeginFileUpload and onFinishFilesUpload for uploads. Each
 * onResume either reloads the current path or asks the user to sign in. UploadAdapter holds the
 * listing and the selection, while the activity keeps a scroll position per path so going back up
 * returns to the same spot.
 */
package me.organize.android.view.file_services;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.activities.SessionActivity;
import me.organize.android.view.file_services.adapters.DirectoryCell;
import me.organize.android.view.file_services.adapters.FileCell;
import me.organize.android.view.file_services.adapters.UploadAdapter;

public class UploadActivity extends SessionActivity
        implements PullToRefreshBase.OnRefreshListener<ListView>, AdapterView.OnItemClickListener,
        FileService.Communicator.Delegate {

    /**
     * Keys and names are prefixed with the class name so they do not collide with other extras,
     * preference files or broadcast actions.
     */
    public static final String FILE_SERVICE_TYPE_EXTRA = UploadActivity.class.getName() + ".FILE_SERVICE_TYPE_EXTRA";
    public static final String PREFERENCES = UploadActivity.class.getName() + ".PREFERENCES";
    /**
     * Broadcast action sent through the application context after an upload that stored at least
     * one file.
     */
    public static final String UPLOAD_NOTIFICATION = UploadActivity.class.getName() + ".UPLOAD_NOTIFICATION";

    private PullToRefreshListView listView;
    /**
     * Built in the field initializer with the activity as context; cells are only created once the
     * list, attached in initView, asks for views.
     */
    private UploadAdapter uploadAdapter = new UploadAdapter(this);
    /**
     * Scroll position per directory path: x is the adapter position of the first visible row, y
     * the pixel offset of that row's top.
     */
    private Map<String, Point> listPositions;
    private int fileServiceType;
    /**
     * Fallback for a path with no saved position: the first row, flush with the top.
     */
    private final Point FIRST_ROW_POSITION = new Point(0, 0);
    private FileService.Communicator communicator;

    public UploadActivity() {
        this.listPositions = new HashMap<String, Point>();
    }

    /**
     * Shown when the communicator is not authenticated. With nothing to list, Cancel or dismissing
     * the dialog finishes the activity, while Sign in hands over to communicator.authenticate().
     */
    private void askToSignIn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.fileservice_confirmation_title), communicator.getFileServiceName()));
        builder.setMessage(String.format(getString(R.string.fileservice_confirmation_message), communicator.getFileServiceName()));

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                communicator.authenticate();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * The title is the service name followed by the selection count and the selected label in
     * parentheses, e.g. two ticked files give "<name> (2 <selected>)". Invalidating the menu makes
     * onCreateOptionsMenu run again, which adds or drops the upload item.
     */
    private void checkSelected() {
        setTitle(communicator.getFileServiceName() + " (" + uploadAdapter.getSelected().size() + " " + getString(R.string.selected) + ")");
        invalidateOptionsMenu();
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    /**
     * An explicit extra wins and is written back with a synchronous commit, so a later launch
     * without the extra reopens the same service; with neither, type 0 is used. This must run
     * before initView, which reads the service name from the communicator.
     */
    private void initCommunicator() {
        if (getIntent().hasExtra(FILE_SERVICE_TYPE_EXTRA)) {
            fileServiceType = getIntent().getIntExtra(FILE_SERVICE_TYPE_EXTRA, 0);

            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt(FILE_SERVICE_TYPE_EXTRA, fileServiceType);
            editor.commit();
        } else {
            fileServiceType = getPreferences().getInt(FILE_SERVICE_TYPE_EXTRA, 0);
        }

        communicator = FileService.getCommunicator(fileServiceType);
        communicator.init(this);
        communicator.setDelegate(this);
    }

    /**
     * Requires communicator to be set, since the title comes from it; the list reports pulls and
     * row clicks back to this activity.
     */
    private void initView() {
        setContentView(R.layout.upload_activity);

        listView = (PullToRefreshListView) findViewById(R.id.uploadActivityListView);
        listView.setAdapter(uploadAdapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        setTitle(communicator.getFileServiceName());
    }

    /**
     * Saves the current folder's scroll before switching, so restoreListPosition can bring it back
     * when onPathChanged later reports that folder again.
     */
    private void moveToPath(String path) {
        saveListPosition(communicator.getCurrentPath());
        communicator.moveToPath(path);
    }

    /**
     * Dropping any stored position for the target means an opened folder starts at the top, while
     * returning to a parent finds the position moveToPath just saved. Example: scroll in /a, open
     * /a/b, then go back: /a/b opened at row 0 and /a reopens at its old row.
     */
    private void onDirectoryCellClick(DirectoryCell cell) {
        FileService.Entry dirEntry = cell.getEntry();
        listPositions.remove(dirEntry.path);
        moveToPath(dirEntry.path);
    }

    /**
     * The adapter redraws only the tapped cell's check mark; checkSelected then updates the count
     * in the title and the menu.
     */
    private void onFileCellClick(FileCell cell) {
        uploadAdapter.switchSelected(cell);
        checkSelected();
    }

    private void restoreListPosition(String path) {
        Point position = listPositions.get(path);
        if (position == null) {
            position = FIRST_ROW_POSITION;
        }
        listView.getRefreshableView().setSelectionFromTop(position.x, position.y);
    }

    private void saveListPosition(String path) {
        Point position = new Point();
        position.x = listView.getRefreshableView().getFirstVisiblePosition();
        View firstListItem = listView.getRefreshableView().getChildAt(0);
        // With no laid-out rows getChildAt(0) is null, so the offset falls back to 0.
        position.y = (firstListItem == null) ? 0 : firstListItem.getTop();
        listPositions.put(path, position);
    }

    /**
     * Passes the adapter's live selection list; onFinishFilesUpload later removes from it whatever
     * was uploaded.
     */
    private void upload() {
        communicator.uploadFiles(uploadAdapter.getSelected());
    }

    // SessionActivity

    @Override
    public void forceLogout() {
        // Logs out through the shared manager and flags the session as invalid.
        OrganizeManager.getInstance().logout(this);
        OrganizeManager.getInstance().setSessionInvalid(true);
    }

    // Activity

    @Override
    public void onBackPressed() {
        // Back walks up one folder at a time; only at the root does it leave the activity.
        if (!communicator.isRoot()) {
            moveToPath(communicator.getParentPath());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initCommunicator();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow appears away from the root path, and the upload item is inflated only while
        // at least one file is selected.
        boolean isRoot = FileService.ROOT_PATH.equals(communicator.getCurrentPath());
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(!isRoot);
        if (uploadAdapter.getSelected().size() > 0) {
            getMenuInflater().inflate(R.menu.upload, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up arrow behaves like Back and moves to the parent folder.
                onBackPressed();
                break;
            case R.id.uploadMenuUploadItem:
                upload();
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen reloads the current folder; an
        // unauthenticated communicator gets the sign-in dialog instead.
        if (communicator.isAuthenticated()) {
            listView.setRefreshing();
            // PullToRefresh 2.1.1's setRefreshing does not call the refresh listener itself.
            onRefresh(listView);
        } else {
            askToSignIn();
        }
    }

    // PullToRefreshListView delegate

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        communicator.loadCurrentPath();
    }

    // ListView delegate

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the row's view class rather than its position; the placeholder row of an
        // empty listing is a plain View and is ignored.
        if (view instanceof DirectoryCell) {
            onDirectoryCellClick((DirectoryCell) view);
        } else if (view instanceof FileCell) {
            onFileCellClick((FileCell) view);
        }
    }

    // FileService.Communicator.Delegate

    @Override
    public void onError(Exception error) {
        showError(error.getLocalizedMessage());
    }

    @Override
    public void onBeginFileUpload(FileService.Entry entry, int uploadingIndex, int totalEntriesCount) {
        // Shows the index of the file now uploading and the total, using the same count string as
        // the final summary.
        setProgressDialogMessage(String.format(getString(R.string.uploaded_count), uploadingIndex, totalEntriesCount));
    }

    @Override
    public void onFinishFilesUpload(List<FileService.Entry> originalEntries, List<FileService.Entry> uploadedEntries) {
        hideProgressDialog();

        int originalEntriesSize = originalEntries.size();
        int uploadedEntriesSize = uploadedEntries.size();
        // Other screens hear about new uploads only when something was stored; a run where every
        // file failed sends nothing.
        if (uploadedEntriesSize > 0) {
            Intent intent = new Intent(UPLOAD_NOTIFICATION);
            TalledexApp.getContext().sendBroadcast(intent);
        }

        // The upload counts as complete only when the two lists have the same size.
        boolean allUploaded = (originalEntriesSize == uploadedEntriesSize);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(String.format(getString(R.string.uploaded_count), uploadedEntriesSize, originalEntriesSize));

        DialogInterface.OnClickListener listener = null;
        // On full success, OK returns to the existing HomeActivity (CLEAR_TOP drops activities
        // above it, SINGLE_TOP reuses it) and closes this screen. Otherwise OK just dismisses the
        // dialog, and the uploaded entries are deselected at once so only the failures stay
        // ticked. Example: 5 selected and 3 uploaded shows counts 3 and 5 and leaves 2 selected.
        if (allUploaded) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(UploadActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            };
        } else {
            uploadAdapter.deselect(uploadedEntries);
            checkSelected();
        }

        builder.setNeutralButton(R.string.ok, listener);
        builder.create().show();
    }

    @Override
    public void onPathChanged(String path, List<FileService.Entry> entries) {
        // The adapter prunes selections that no longer exist under this path before the title
        // count is refreshed. The scroll is restored last, once the rows for the new path are in
        // place.
        uploadAdapter.setEntries(entries, path);
        checkSelected();
        restoreListPosition(path);
    }

    @Override
    public void onStartFilesUpload() {
        showProgressDialog();
    }

    @Override
    public void onStartPathLoading() {
        // Empties the list while the next folder loads and shows the refresh spinner.
        uploadAdapter.setEntries(null, null);
        listView.setRefreshing();
    }

    @Override
    public void onFinishPathLoading(Exception exception) {
        // Stops the spinner whether or not loading failed, then shows any error.
        listView.onRefreshComplete();
        if (exception != null) {
            showError(exception.getLocalizedMessage());
        }
    }
}
