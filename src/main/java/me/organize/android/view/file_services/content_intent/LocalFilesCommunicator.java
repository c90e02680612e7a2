/*
 * Bridges a delegate's loader manager to a LocalFilesUploader so that local or shared files are
 * uploaded off the main thread. The navigation methods do nothing, and authentication always
 * reports true, so uploading is the only working path. uploadFiles stores the list and restarts
 * the loader. onCreateLoader then hands that stored list and the delegate to a new uploader, and
 * onLoadFinished reports the outcome through the delegate. init must run before an upload so the
 * uploader has a context, and a delegate must be set or uploadFiles starts nothing.
 */
package me.organize.android.view.file_services.content_intent;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.List;

import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class LocalFilesCommunicator implements FileService.Communicator, LoaderManager.LoaderCallbacks<List<FileService.Entry>> {

    private Context context;
    private Delegate delegate;
    /**
     * Held between uploadFiles and onCreateLoader, which reads it when the loader manager builds
     * the uploader.
     */
    private List<FileService.Entry> filesToUpload;

    @Override
    public void authenticate() {

    }

    @Override
    public String getCurrentPath() {
        return null;
    }

    @Override
    public String getFileServiceName() {
        return null;
    }

    @Override
    public String getParentPath() {
        return null;
    }

    @Override
    public void init(Context context) {
        this.context = context;
    }

    @Override
    public boolean isAuthenticated() {
        // There is no sign-in step for local content, so callers can go straight to uploading.
        return true;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public void loadCurrentPath() {

    }

    @Override
    public void moveToPath(String path) {

    }

    @Override
    public Loader<List<FileService.Entry>> onCreateLoader(int id, Bundle args) {
        // Any other id yields null, since this communicator only drives the uploader.
        if (id == LocalFilesUploader.ID) {
            return new LocalFilesUploader(context, filesToUpload, delegate);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<FileService.Entry>> loader, List<FileService.Entry> data) {
        if (loader instanceof LocalFilesUploader) {
            LocalFilesUploader localFilesUploader = (LocalFilesUploader)loader;

            // The lists are read from the loader rather than from the data argument, and nulls
            // reach the delegate as empty lists.
            List<FileService.Entry> filesToUpload = Utils.emptyIfNull(localFilesUploader.getFilesToUpload());
            List<FileService.Entry> uploadedFiles = Utils.emptyIfNull(localFilesUploader.getUploadedFiles());

            if (delegate != null) {
                // The finished loader is destroyed first so that a later initLoader with the same
                // id builds a new uploader instead of returning this completed one.
                delegate.getSupportLoaderManager().destroyLoader(loader.getId());
                delegate.onFinishFilesUpload(filesToUpload, uploadedFiles);

                // Analytics are sent only when at least one file reached the server.
                if (uploadedFiles.size() > 0) {
                    Utils.notifyGoogleAnalytics(context, "/app/upload");
                }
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
            // Destroying before initLoader forces a fresh uploader that sees the new list;
            // initLoader alone would reuse an existing loader with this id and ignore the new
            // files.
            loaderManager.destroyLoader(LocalFilesUploader.ID);
            loaderManager.initLoader(LocalFilesUploader.ID, null, this);
            delegate.onStartFilesUpload();
        }
    }
}
