/*
 * Sends each selected Dropbox entry to the server by downloading it into the media cache,
 * uploading that copy and then fetching the created document's details. loadInBackground goes
 * through the entries on a background thread and posts progress and errors to the delegate on the
 * main thread. Successes collect in uploadedFiles, which DropboxCommunicator reads when the load
 * finishes. Each cached copy is deleted after its upload attempt, and a failure on one entry is
 * reported without stopping the next.
 */
package me.organize.android.view.file_services.dropbox;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.DropboxAPI;
import com.foxykeep.datadroid.requestmanager.Request;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.organize.android.api.OrganizeServer;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.model.operation.DocumentDetailsOperation;
import me.organize.android.utils.MimeTypeUtils;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class DropboxUploader extends AsyncTaskLoader<List<FileService.Entry>> {

    /**
     * Differs from DropboxLoader.ID so that the communicator can run both loaders through one
     * loader manager.
     */
    public static final int ID = 2;

    private DropboxAPI dropboxAPI;
    private List<FileService.Entry> filesToUpload;
    private List<FileService.Entry> uploadedFiles = new ArrayList<>();
    private FileService.Communicator.Delegate delegate;

    public DropboxUploader(Context context, DropboxAPI dropboxAPI, List<FileService.Entry> filesToUpload, FileService.Communicator.Delegate delegate) {
        super(context);

        this.dropboxAPI = dropboxAPI;
        this.filesToUpload = filesToUpload;
        this.delegate = delegate;

        // Marks the content as changed so that the first start runs the upload.
        onContentChanged();
    }

    /**
     * Reads the uuid from the upload response and, when a user is signed in, fetches that
     * document's details synchronously on this thread; an empty uuid skips the fetch.
     */
    private void createDocument(Response response) throws Exception {
        if (DatabaseManager.getInstance().getCurrentUser() != null) {
            String responseString = OrganizeServer.responseToString(response);
            JSONObject jsonObject = new JSONObject(responseString);
            String uuid = jsonObject.optString("uuid");

            if (Utils.notEmpty(uuid)) {
                Request request = TalledexRequestFactory.documentDetailsRequest(uuid);
                DocumentDetailsOperation operation = new DocumentDetailsOperation();
                operation.execute(getContext(), request);
            }
        }
    }

    /**
     * Streams the Dropbox file at entry.path into a media cache file named by entry.fileName().
     * The output stream is closed whether or not the download succeeds.
     */
    private File downloadFromDropbox(FileService.Entry entry) throws Exception {
        File file = null;
        OutputStream outputStream = null;

        try {
            file = MediaCacheManager.getInstance().createFile(entry.fileName());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            dropboxAPI.getFile(entry.path, null, outputStream, null);

        } catch (Exception e) {
            // A failed download leaves no partial file in the cache
            if (file != null)
                file.delete();
            throw e;
        } finally {
            if (outputStream != null)
                outputStream.close();
        }

        return file;
    }

    public List<FileService.Entry> getFilesToUpload() {
        return filesToUpload;
    }

    public List<FileService.Entry> getUploadedFiles() {
        return uploadedFiles;
    }

    private void notifyBeginFileUpload(final FileService.Entry entry) {
        if (delegate != null) {
            Utils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Reports the count of files already uploaded against the total, e.g. 0 and 3
                    // as the first of three entries starts.
                    delegate.onBeginFileUpload(entry, uploadedFiles.size(), filesToUpload.size());
                }
            });
        }
    }

    private void notifyDocumentsChanges() {
        OrganizeManager organizeManager = OrganizeManager.getInstance();
        organizeManager.notifyDocumentsChanges();

        Utils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                OrganizeManager.getInstance().resetSyncDelay();
            }
        });
    }

    private void notifyError(final Exception error) {
        if (delegate != null) {
            Utils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    delegate.onError(error);
                }
            });
        }
    }

    @Override
    public List<FileService.Entry> loadInBackground() {
        // A null list uploads nothing and returns the empty uploadedFiles.
        for (FileService.Entry entry : Utils.emptyIfNull(filesToUpload)) {

            notifyBeginFileUpload(entry);
            uploadFile(entry);
        }

        if (uploadedFiles.size() > 0) {
            notifyDocumentsChanges();
        }

        return uploadedFiles;
    }

    @Override
    protected void onStartLoading() {
        // Loads only once per content change, so restarting the loader after the first load does
        // not upload again.
        if (takeContentChanged())
            forceLoad();
    }

    private void uploadFile(FileService.Entry entry) {
        try {
            File file = downloadFromDropbox(entry);

            if (file == null) {
                return;
            }

            try {
                Response response = uploadToOrganize(entry, file);

                if (response != null) {
                    uploadedFiles.add(entry);
                    createDocument(response);
                }
            } finally {
                // The cached copy is removed whether the upload succeeded, returned null or threw.
                file.delete();
            }
        } catch (Exception e) {
            // Download, upload and details failures all reach the delegate here; unlike the local
            // uploader, there is no size check and no 413 mapping.
            notifyError(e);
        }
    }

    private Response uploadToOrganize(FileService.Entry entry, File file) throws Exception {
        Response response = null;

        if (file.exists()) {
            // When Dropbox gave no MIME type, one is derived from the file and written back onto
            // the entry. If none is found, the file is skipped with no error and is not counted.
            if (Utils.isEmpty(entry.mimeType)) {
                entry.mimeType = MimeTypeUtils.getMimeType(file);
            }

            if (Utils.notEmpty(entry.mimeType)) {
                response = OrganizeServer.getApi().upload(new TypedFile(entry.mimeType, file));
            }
        }

        return response;
    }
}
