/*
 * Lets the user browse a Dropbox account folder by folder and send chosen files on to the server,
 * with all network work done by loaders owned by the delegate. init builds the Dropbox session
 * from the token pair stored in the active session record. isAuthenticated completes an
 * interactive sign-in and stores the new tokens. moveToPath serves listings from an in-memory
 * cache keyed by path and falls back to a DropboxLoader, while uploadFiles starts a
 * DropboxUploader. onCreateLoader and onLoadFinished route both loader kinds by id and type. init
 * must run before authenticate, isAuthenticated or any loader, since they all use the session it
 * creates.
 */
package me.organize.android.view.file_services.dropbox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.NSPathUtilities;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class DropboxCommunicator implements FileService.Communicator, LoaderManager.LoaderCallbacks<List<FileService.Entry>> {

    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * Requests access to the whole account rather than an app folder.
     */
    private static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    private DropboxAPI<AndroidAuthSession> dropboxAPI;
    private Context context;
    private Delegate delegate;
    /**
     * Starts at the root and is changed only by moveToPath; it is read when a listing loader is
     * created and again when its result returns.
     */
    private String currentPath = FileService.ROOT_PATH;
    private List<FileService.Entry> filesToUpload;
    /**
     * Listings keyed by path: moveToPath reuses a cached listing, while loadCurrentPath always
     * refetches and overwrites it on success.
     */
    private Map<String, List<FileService.Entry>> cache = new HashMap<>();

    /**
     * Stores the Dropbox tokens on the active session record; with no active session the delegate
     * is told to log out instead.
     */
    private void saveAccessTokenPair(String key, String secret) {
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        me.organize.android.model.dao.Session session = databaseManager.getActiveSession();

        if (session != null) {
            session.setDropboxKey(key);
            session.setDropboxSecret(secret);
            session.update();
        } else if (delegate != null) {
            delegate.forceLogout();
        }
    }

    @Override
    public void authenticate() {
        // Starts the Dropbox sign-in flow; its outcome is picked up later by isAuthenticated.
        dropboxAPI.getSession().startAuthentication(context);
    }

    @Override
    public String getCurrentPath() {
        return this.currentPath;
    }

    @Override
    public String getFileServiceName() {
        return context.getString(R.string.dropbox);
    }

    @Override
    public String getParentPath() {
        // Drops the last component of the current path to get its parent.
        return NSPathUtilities.stringByDeletingLastPathComponent(this.currentPath);
    }

    @Override
    public void init(Context context) {
        this.context = context;

        DatabaseManager databaseManager = DatabaseManager.getInstance();
        me.organize.android.model.dao.Session session = databaseManager.getActiveSession();

        // The Dropbox session is built from the token pair stored in the record. With no active
        // session, dropboxAPI stays null, and the delegate is told to log out only if setDelegate
        // was called before init.
        if (session != null) {
            AccessTokenPair accessTokenPair = session.getDropboxAccessTokenPair();
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            dropboxAPI = new DropboxAPI<>(new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessTokenPair));
        } else if (delegate != null) {
            delegate.forceLogout();
        }
    }

    @Override
    public boolean isAuthenticated() {
        boolean isAuthenticated;

        AndroidAuthSession session = dropboxAPI.getSession();

        // There are three outcomes: already linked; sign-in just returned successfully, so it is
        // finished and the tokens are saved; or not signed in.
        if (session.isLinked()) {
            isAuthenticated = true;
        } else if (session.authenticationSuccessful()) {
            try {
                session.finishAuthentication();
                AccessTokenPair accessTokenPair = session.getAccessTokenPair();
                saveAccessTokenPair(accessTokenPair.key, accessTokenPair.secret);
                isAuthenticated = true;
            } catch (IllegalStateException e) {
                isAuthenticated = false;

                if (delegate != null) {
                    delegate.onError(e);
                }
            }
        } else {
            isAuthenticated = false;
        }

        return isAuthenticated;
    }

    @Override
    public boolean isRoot() {
        return FileService.ROOT_PATH.equals(this.currentPath);
    }

    @Override
    public void loadCurrentPath() {
        if (delegate != null) {
            delegate.onStartPathLoading();

            LoaderManager loaderManager = delegate.getSupportLoaderManager();
            // Destroying first guarantees a new DropboxLoader bound to the current path; a reused
            // loader would keep the path it was created with.
            loaderManager.destroyLoader(DropboxLoader.ID);
            loaderManager.initLoader(DropboxLoader.ID, null, this);
        }
    }

    @Override
    public void moveToPath(String path) {
        this.currentPath = path;

        List<FileService.Entry> entryList = cache.get(this.currentPath);

        // A cache miss starts a network load. A hit answers the delegate at once, without the
        // start and finish loading callbacks.
        if (entryList == null) {
            loadCurrentPath();
        } else {
            if (delegate != null) {
                delegate.onPathChanged(currentPath, entryList);
            }
        }
    }

    @Override
    public Loader<List<FileService.Entry>> onCreateLoader(int id, Bundle args) {
        if (id == DropboxLoader.ID) {
            return new DropboxLoader(context, dropboxAPI, currentPath);
        } else if (id == DropboxUploader.ID) {
            return new DropboxUploader(context, dropboxAPI, filesToUpload, delegate);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<FileService.Entry>> loader, List<FileService.Entry> data) {
        if (loader instanceof DropboxLoader) {
            DropboxLoader dropboxLoader = (DropboxLoader) loader;

            // Results for a path other than the current one are ignored, e.g. a slow load of /a
            // that finishes after a move to /b.
            if (this.currentPath.equals(dropboxLoader.getPath())) {
                Exception error = dropboxLoader.getError();

                if (delegate != null) {
                    delegate.getSupportLoaderManager().destroyLoader(loader.getId());
                    delegate.onFinishPathLoading(error);
                }

                // A failed load is reported only through onFinishPathLoading; it is neither cached
                // nor shown.
                if (error == null) {
                    cache.put(this.currentPath, data);

                    if (delegate != null) {
                        delegate.onPathChanged(currentPath, data);
                    }
                }
            }
        } else if (loader instanceof DropboxUploader) {
            DropboxUploader dropboxUploader = (DropboxUploader)loader;

            // Nulls become empty lists before they reach the delegate.
            List<FileService.Entry> filesToUpload = Utils.emptyIfNull(dropboxUploader.getFilesToUpload());
            List<FileService.Entry> uploadedFiles = Utils.emptyIfNull(dropboxUploader.getUploadedFiles());

            if (delegate != null) {
                delegate.getSupportLoaderManager().destroyLoader(loader.getId());
                delegate.onFinishFilesUpload(filesToUpload, uploadedFiles);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FileService.Entry>> loader) {

    }

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void uploadFiles(List<FileService.Entry> files) {
        this.filesToUpload = files;

        if (delegate != null) {
            LoaderManager loaderManager = delegate.getSupportLoaderManager();
            loaderManager.destroyLoader(DropboxUploader.ID);
            loaderManager.initLoader(DropboxUploader.ID, null, this);
            delegate.onStartFilesUpload();
        }
    }
}
