/*
 * Main screen: a drawer-based shell that, once a current user is found, shows either a full
 * synchronization screen or the inbox in one placeholder, swapping in fragments found by tag. The
 * drawer stays locked closed during the first synchronization. onFullSynchronizationComplete
 * unlocks it, shows the inbox and schedules synchronization, and on the first launch only it also
 * shows an upload help dialog. Drawer clicks are handled here and then passed to the inherited
 * onOptionSelected. Files held as pending by OrganizeManager are uploaded on resume or after the
 * help dialog, and the upload-finished broadcast brings the inbox back once the activity is
 * active.
 */
package me.organize.android.view.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import me.organize.android.R;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.QuickReturnViewHolder;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;
import me.organize.android.view.file_services.UploadActivity;
import me.organize.android.view.fragments.ArchiveFragment;
import me.organize.android.view.fragments.DocumentsFragment;
import me.organize.android.view.fragments.FacetsFragment;
import me.organize.android.view.fragments.SynchronizationFragment;

import org.wordpress.passcodelock.PasscodePreferencesActivity;

@SuppressLint("NewApi")
public class HomeActivity extends ActivityWithOptions implements View.OnClickListener, QuickReturnViewHolder.Delegate {
    
    /**
     * The preferences file name and key name are both built from the class name.
     */
    private static String PREFERENCES = HomeActivity.class.getName() + ".PREFERENCES";
    private static String IS_FIRST_LAUNCH = HomeActivity.class.getName() + ".IS_FIRST_LAUNCH";
    
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewGroup mDrawer;
    private FrameLayout mContent;
    /**
     * Last content offset applied on pre-11 devices, used as the start of the next zero-length
     * animation.
     */
    private float drawerTranslate = .0f;
    
    private User currentUser;
    private UploadDocumentsReceiver uploadDocumentsListener = new UploadDocumentsReceiver();
    
    /**
     * Held weakly so the holder can be collected; getQuickReturnViewHolder then returns null.
     */
    private WeakReference<QuickReturnViewHolder> quickReturnViewHolderWeakReference;
    
    /**
     * Runs only when synchronized and with an active session. The pending list is cleared in
     * OrganizeManager before uploading, so a later resume does not upload the same files twice.
     */
    private void checkFileToUpload() {
        OrganizeManager organizeManager = OrganizeManager.getInstance();
        if (organizeManager.isSynchronized()) {
            List<FileService.Entry> filesToUpload = organizeManager.getFilesToUpload();
            if (organizeManager.existsActiveSession() && Utils.notEmpty(filesToUpload)) {
                organizeManager.setFilesToUpload(null);
                uploadFiles(filesToUpload);
            }
        }
    }
    
    /**
     * Needs currentUser to be set, because it fills the user labels and counts; onCreate calls it
     * only after a user is found.
     */
    private void initDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawer = (ViewGroup) mDrawerLayout.findViewById(R.id.drawer);
        mContent = (FrameLayout) findViewById(R.id.drawer_content);
        
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, 0, 0) {
            
            @Override
            public void onDrawerOpened(View drawerView) {
                // The counts are refreshed each time the drawer opens.
                updateDocumentsCount();
            }
            
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // The content slides right by the drawer width times the slide offset; for
                // example, an 810 px drawer that is half open moves it 405 px.
                float moveFactor = (mDrawer.getWidth() * slideOffset);
                
                if (Build.VERSION.SDK_INT >= 11) {
                    mContent.setTranslationX(moveFactor);
                } else {
                    // Animates from the previous offset to the new one with zero duration and
                    // keeps the end state, giving the same shift as setTranslationX.
                    TranslateAnimation anim = new TranslateAnimation(drawerTranslate, moveFactor, 0, 0);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    mContent.startAnimation(anim);
                    
                    drawerTranslate = moveFactor;
                }
            }
        };
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        // The drawer width is three quarters of the display width, for example 810 px on a 1080 px
        // wide screen.
        mDrawer.getLayoutParams().width = (3 * getWindowManager().getDefaultDisplay().getWidth()) / 4;
        // With an empty name, the mail moves to the name line and the email line is left blank.
        String userName = currentUser.getName();
        ((TextView)mDrawer.findViewById(R.id.user_name)).setText(Utils.notEmpty(userName) ? currentUser.getName() : currentUser.getMail());
        ((TextView)mDrawer.findViewById(R.id.user_email)).setText(Utils.notEmpty(userName) ? currentUser.getMail() : "");
        
        mDrawer.findViewById(R.id.archive).setOnClickListener(this);
        mDrawer.findViewById(R.id.inbox).setOnClickListener(this);
        
        mDrawer.findViewById(R.id.terms_of_use).setOnClickListener(this);
        mDrawer.findViewById(R.id.privacy_policy).setOnClickListener(this);
        mDrawer.findViewById(R.id.impress).setOnClickListener(this);
        
        mDrawer.findViewById(R.id.info).setOnClickListener(this);
        mDrawer.findViewById(R.id.log_out).setOnClickListener(this);
        
        mDrawer.findViewById(R.id.security).setOnClickListener(this);
        
        updateDocumentsCount();
    }
    
    /**
     * Returns true only on the first call for this preferences file, because it writes false
     * before returning.
     */
    private boolean isFirstApplicationLaunch() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        boolean isFirstLaunch = sharedPreferences.getBoolean(IS_FIRST_LAUNCH, true);
        if (isFirstLaunch) {
            SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
            preferencesEditor.putBoolean(IS_FIRST_LAUNCH, false);
            preferencesEditor.commit();
        }
        
        return isFirstLaunch;
    }
    
    private void showArchive() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses the fragment already registered under the tag, if any, so repeated taps do not
        // create new instances.
        ArchiveFragment fragment = (ArchiveFragment)fragmentManager.findFragmentByTag(ArchiveFragment.TAG);
        if (fragment == null) {
            fragment = new ArchiveFragment();
        }
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.placeholder, fragment, ArchiveFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }
    
    private void showDocuments(DocumentsFragment.Mode mode) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DocumentsFragment fragment = (DocumentsFragment)fragmentManager.findFragmentByTag(mode.getTag());
        if (fragment == null) {
            // When no fragment exists under the mode's tag, a new one is made; the tag keeps the
            // inbox apart from other modes.
            fragment = DocumentsFragment.newInstance(mode, 0L, false, 0);
        }
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.placeholder, fragment, mode.getTag());
        fragmentTransaction.commitAllowingStateLoss();
    }
    
    private void showSecurityPreferences() {
        startActivity(new Intent(this, PasscodePreferencesActivity.class));
    }
    
    /**
     * Shown after the first full synchronization; tapping OK then uploads any pending files.
     */
    private void showUploadHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.upload_help, null)).setTitle(R.string.upload_documents)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkFileToUpload();
            }
        });
        
        builder.create().show();
    }
    
    private void startFullSynchronization() {
        // The drawer stays locked closed until onFullSynchronizationComplete unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        SynchronizationFragment fragment = (SynchronizationFragment)fragmentManager.findFragmentByTag(SynchronizationFragment.TAG);
        if (fragment == null) {
            fragment = SynchronizationFragment.newInstance();
        }
        
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.placeholder, fragment, SynchronizationFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }
    
    private void updateDocumentsCount() {
        View drawerView = mDrawerLayout.findViewById(R.id.drawer);
        // Refreshes the user before reading so the counts are current; null counts show as 0.
        currentUser.refresh();
        ((TextView)drawerView.findViewById(R.id.archive_count)).setText("" + Utils.zeroIfNull(currentUser.getArchiveCount()));
        ((TextView)drawerView.findViewById(R.id.inbox_count)).setText("" + Utils.zeroIfNull(currentUser.getInboxCount()));
    }
    
    @Override
    public QuickReturnViewHolder getQuickReturnViewHolder() {
        return quickReturnViewHolderWeakReference != null ? quickReturnViewHolderWeakReference.get() : null;
    }
    
    @Override
    public void onClick(View v) {
        // Inbox, archive and security are handled here. Every id is then also passed to
        // onOptionSelected, which handles the shared ones such as info, terms, privacy, impress
        // and log out, and the drawer is closed afterwards.
        switch (v.getId()) {
            case R.id.inbox:
                showDocuments(DocumentsFragment.Mode.INBOX);
                break;
            case R.id.archive:
                showArchive();
                break;
            case R.id.security:
                showSecurityPreferences();
                break;
        }
        
        onOptionSelected(v.getId());
        
        mDrawerLayout.closeDrawers();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        OrganizeManager organizeManager = OrganizeManager.getInstance();
        currentUser = DatabaseManager.getInstance().getCurrentUser();
        // With no current user, logout runs, the layout is never set and the receiver is not
        // registered.
        if (currentUser == null) {
            organizeManager.logout(this);
        } else {
            setContentView(R.layout.activity_home);
            initDrawer();
            
            // If not yet synchronized, the synchronization fragment is shown; otherwise the inbox
            // is shown and synchronization is scheduled.
            if (!organizeManager.isSynchronized()) {
                startFullSynchronization();
            } else {
                showDocuments(DocumentsFragment.Mode.INBOX);
                organizeManager.scheduleSynchronization();
            }
            
            // Listens for the broadcast that onFinishFilesUpload sends after at least one file is
            // uploaded.
            registerReceiver(uploadDocumentsListener, new IntentFilter(UploadActivity.UPLOAD_NOTIFICATION));
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // the receiver is only registered when a user was found in onCreate
        if (currentUser != null) {
            unregisterReceiver(uploadDocumentsListener);
        }
    }
    
    /**
     * Undoes the drawer lock from startFullSynchronization and switches the placeholder to the
     * inbox.
     */
    public void onFullSynchronizationComplete() {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        updateDocumentsCount();
        
        showDocuments(DocumentsFragment.Mode.INBOX);
        
        OrganizeManager organizeManager = OrganizeManager.getInstance();
        organizeManager.scheduleSynchronization();
        
        // The first-launch flag flips on this call, so the help dialog appears only once for this
        // preferences file.
        if (isFirstApplicationLaunch()) {
            showUploadHelp();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        
        // Lets the drawer toggle react to the home button; its result is ignored and false is
        // returned.
        mDrawerToggle.onOptionsItemSelected(item);
        
        return false;
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the toggle's indicator in line with the drawer state after the activity is
        // created or restored.
        mDrawerToggle.syncState();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On devices without a camera, the scan item is removed from the menu.
        if (Camera.getNumberOfCameras() == 0) {
            menu.removeItem(R.id.scan);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // super.onResume has already run any task deferred by runWhenActive before pending uploads
        // are checked.
        checkFileToUpload();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void setQuickReturnViewHolder(QuickReturnViewHolder quickReturnViewHolder) {
        this.quickReturnViewHolderWeakReference = new WeakReference<QuickReturnViewHolder>(quickReturnViewHolder);
    }
    
    /**
     * Receives the upload-finished broadcast. Showing the inbox is deferred through runWhenActive
     * while the activity is paused, and only the most recent deferred task is kept.
     */
    private class UploadDocumentsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UploadActivity.UPLOAD_NOTIFICATION)) {
                runWhenActive(new Runnable() {
                    @Override
                    public void run() {
                        showDocuments(DocumentsFragment.Mode.INBOX);
                    }
                });
            }
        }
    }
}
