/*
 * Runs on a background thread to send each file-scheme or content-scheme entry through
 * OrganizeServer and then fetch the details of the document it created. loadInBackground walks the
 * list and posts progress and errors to the delegate on the main thread. uploadFile,
 * uploadToOrganize and saveContentToTmpFile turn each entry into a File, check its size and post
 * it. Successful entries collect in uploadedFiles, which the communicator reads once the load
 * finishes; if any succeeded, document listeners are notified and the sync delay is reset. A
 * failing entry is reported and skipped without stopping the rest.
 */
package me.organize.android.view.file_services.content_intent;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.content.AsyncTaskLoader;
import android.webkit.MimeTypeMap;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.model.operation.DocumentDetailsOperation;
import me.organize.android.utils.NSPathUtilities;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class LocalFilesUploader extends AsyncTaskLoader<List<FileService.Entry>> {

    /**
     * Computed once from the class object's hash code; the communicator uses this same value both
     * to create and to destroy this loader.
     */
    public static final int ID = LocalFilesUploader.class.hashCode();

    private List<FileService.Entry> filesToUpload;
    /**
     * Grows as files succeed; its size is the progress count given to the delegate, and the list
     * is also the load result.
     */
    private List<FileService.Entry> uploadedFiles = new ArrayList<>();
    private FileService.Communicator.Delegate delegate;

    public LocalFilesUploader(Context context, List<FileService.Entry> filesToUpload, FileService.Communicator.Delegate delegate) {
        super(context);

        this.filesToUpload = filesToUpload;
        this.delegate = delegate;

        // Marks the content as changed so that the first onStartLoading sees takeContentChanged
        // return true and forces a load; without this the loader would never run.
        onContentChanged();
    }

    /**
     * Parses the upload response as JSON and, when a user is signed in and the body holds a
     * non-empty uuid, runs the document details operation synchronously on this background thread.
     * A missing uuid does nothing. A body that is not JSON throws into uploadFile's handler after
     * the entry was already added to uploadedFiles.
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
     * Asks the content resolver for the display name and keeps only its last path segment, so
     * "a/b/report.pdf" becomes "report.pdf". It falls back to "tmp" when there is no cursor or
     * row, the name is empty, or the name is "." or "..", so the name cannot leave the cache
     * directory.
     */
    private String getFileName(Uri uri) {
        String result = null;

        Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
            cursor.close();
        }

        if (result != null) {
            result = new File(result).getName();
        }

        if (Utils.isEmpty(result) || ".".equals(result) || "..".equals(result)) {
            result = "tmp";
        }

        return result;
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
                    // Reports the count of files already uploaded against the total, e.g. 2 and 5
                    // while the third of five files starts.
                    delegate.onBeginFileUpload(entry, uploadedFiles.size(), filesToUpload.size());
                }
            });
        }
    }

    private void notifyDocumentsChanges() {
        OrganizeManager organizeManager = OrganizeManager.getInstance();
        // notifyDocumentsChanges runs on this background thread, while resetSyncDelay is posted to
        // the main thread.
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

    /**
     * Copies the content stream into the app cache directory under the resolved display name. When
     * that name has no extension, the one MimeTypeMap gives for the MIME type is appended, e.g.
     * "tmp" with image/png gets the png extension. An existing file with that name is deleted
     * first, and both streams are closed even when the copy throws.
     */
    private File saveContentToTmpFile(Uri uri, String mime) throws IOException {
        File cacheDir = getContext().getCacheDir();
        String fileName = getFileName(uri);

        if (Utils.isEmpty(NSPathUtilities.pathExtension(fileName))) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String extension = mimeTypeMap.getExtensionFromMimeType(mime);
            fileName = NSPathUtilities.stringByAppendingPathExtension(fileName, extension);
        }

        File file = new File(cacheDir, fileName);

        if (file.exists())
            file.delete();

        InputStream is = null;
        OutputStream os = null;

        try {
            is = getContext().getContentResolver().openInputStream(uri);
            os = new FileOutputStream(file);
            IOUtils.copy(is, os);
        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }

        return file;
    }

    private void uploadFile(FileService.Entry entry) {
        try {
            if (entry instanceof FileService.LocalEntry) {
                FileService.LocalEntry localEntry = (FileService.LocalEntry) entry;
                // Entries that are not LocalEntry, or that lack a URI or MIME type, are skipped
                // silently and not counted.
                if ((localEntry.uri != null) && Utils.notEmpty(localEntry.mimeType)) {
                    Response response = uploadToOrganize(localEntry);

                    // A null response means the file was missing, had an unhandled scheme or was
                    // too large, so it is not counted.
                    if (response != null) {
                        uploadedFiles.add(localEntry);
                        createDocument(response);
                    }
                }
            }
        } catch (Exception e) {
            // An HTTP 413 from the server is replaced with the localized too-big message, so the
            // user sees the same text as for the local size check.
            if (e instanceof ConnectionException && ((ConnectionException) e).getStatusCode() == HttpStatus.SC_REQUEST_TOO_LONG) {
                e = new Exception(Utils.getString(R.string.file_size_too_big));
            }

            notifyError(e);
        }
    }

    private Response uploadToOrganize(FileService.LocalEntry entry) throws Exception {
        Response response = null;
        File file = null;
        boolean deleteFile = false;

        // Only file and content schemes are handled; any other scheme leaves file null, and the
        // method returns null.
        if (entry.uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(entry.uri.getPath());
        } else if (entry.uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            // Content URIs are copied to a temporary file that is removed after the upload
            file = saveContentToTmpFile(entry.uri, entry.mimeType);
            deleteFile = true;
        }

        if ((file != null) && file.exists()) {
            try {
                // Files at or above MAX_UPLOAD_FILE_SIZE_BYTES are rejected before any network
                // call. The error goes straight to the delegate and null is returned.
                if (file.length() < OrganizeServer.MAX_UPLOAD_FILE_SIZE_BYTES) {
                    response = OrganizeServer.getApi().upload(new TypedFile(entry.mimeType, file));
                } else {
                    notifyError(new Exception(Utils.getString(R.string.file_size_too_big)));
                }
            } finally {
                // Only the temporary copy made for a content URI is removed; a file-scheme source
                // is left in place.
                if (deleteFile) {
                    file.delete();
                }
            }
        }

        return response;
    }
}
