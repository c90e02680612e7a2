/*
 * Uploads local files to the server one by one and reports progress by broadcast. The file paths
 * come from a Bundle nested in the request. Before each upload an intent carries the path, a
 * running number and the total count. Once the server call returns, the file counts as uploaded,
 * and the uuid in the response, if any, drives a document details fetch. The result Bundle holds
 * the uploaded paths and the total; if any file went up, document changes are announced and the
 * sync delay is reset on the main thread.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.util.ArrayList;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.MimeTypeUtils;
import me.organize.android.utils.Utils;

import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class UploadOperation implements RequestService.Operation {

    /**
     * These keys are shared by the progress broadcast and the result Bundle, and are set from the
     * class name in the static block below.
     */
    public static final String UPLOADING_INTENT;
    public static final String FILES_TO_UPLOAD_COUNT;
    public static final String UPLOADING_NAME;
    public static final String UPLOADING_NUMBER;
    public static final String UPLOADED_FILES;
    public static final String PARAM_FILES_TO_UPLOAD;

    private static final String className = UploadOperation.class.getName();

    public static final String PARAM_BUNDLE = className + ".bundle";

    static {
        PARAM_FILES_TO_UPLOAD = className + ".files_to_upload";
        UPLOADED_FILES = className + ".uploaded_files";
        UPLOADING_INTENT = className + ".current_upload_intent";
        UPLOADING_NAME = className + ".current_upload_name";
        UPLOADING_NUMBER = className + ".current_upload_number";
        FILES_TO_UPLOAD_COUNT = className + ".files_to_upload_count";
    }
    private Context context;
    private User currentUser;

    /**
     * The current user is read once, at construction, and later decides whether upload responses
     * are turned into documents.
     */
    public UploadOperation() {
        currentUser = DatabaseManager.getInstance().getCurrentUser();
    }

    private ArrayList<String> filesToUpload;
    /**
     * uploadedFiles and uploadingNumber accumulate across the loop in execute, so reusing an
     * instance would carry their values over into the next run.
     */
    private ArrayList<String> uploadedFiles = new ArrayList<String>();
    private int uploadingNumber;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        this.context = context;
        Bundle bundle = (Bundle) request.getParcelable(PARAM_BUNDLE);
        if (bundle != null) {
            filesToUpload = bundle.getStringArrayList(PARAM_FILES_TO_UPLOAD);
        }
        // A missing bundle or list leaves filesToUpload null. notEmpty then skips the loop, and
        // emptyIfNull below guards the size call against that null.
        if (Utils.notEmpty(filesToUpload)) {
            for (String file : filesToUpload) {
                Utils.debug("uploading: " + file);
                // The broadcast goes out before the upload, so it announces each file even when
                // that file is then skipped or fails.
                sendUploadingMessage(file);
                uploadFile(file);
            }
        }
        Bundle data = new Bundle();
        data.putStringArrayList(UPLOADED_FILES, uploadedFiles);
        data.putInt(FILES_TO_UPLOAD_COUNT, Utils.emptyIfNull(filesToUpload).size());
        // Listeners are notified only when at least one upload call returned; a run where every
        // file was skipped or failed changes nothing.
        if (uploadedFiles.size() > 0) {
            OrganizeManager.getInstance().notifyDocumentsChanges();
            Utils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    OrganizeManager.getInstance().resetSyncDelay();

                }
            });
        }
        return data;
    }

    private void sendUploadingMessage(String filePath) {
        Intent intent = new Intent(UPLOADING_INTENT);
        intent.putExtra(UPLOADING_NAME, filePath);
        // Counted per broadcast, so for [a, b, a] the broadcasts read 1, 2, 3 of 3.
        intent.putExtra(UPLOADING_NUMBER, ++uploadingNumber);
        intent.putExtra(FILES_TO_UPLOAD_COUNT, filesToUpload.size());
        context.sendBroadcast(intent);
    }

    private void uploadFile(String file) {
        File upload = new File(file);
        // Missing files and files with no detectable MIME type are skipped without an exception
        // and are not added to uploadedFiles.
        if (upload.exists()) {
            String mimeType = MimeTypeUtils.getMimeType(upload);
            Utils.debug("mimeType: " + mimeType);
            if (Utils.notEmpty(mimeType)) {
                Response response;
                try {
                    response = OrganizeServer.getApi().upload(new TypedFile(mimeType, upload));
                    // The file is added before createDocument, so it stays counted as uploaded
                    // even if reading the response or the details fetch throws; that exception is
                    // only logged.
                    uploadedFiles.add(file);
                    createDocument(response);
                } catch (Exception e) {
                    Utils.debugError(Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Reads "uuid" from the upload response JSON and runs a DocumentDetailsOperation for it. With
     * no current user or an empty uuid nothing happens; a malformed response throws to uploadFile.
     */
    private void createDocument(Response response) throws Exception {
        if (currentUser != null) {
            String responseString = OrganizeServer.responseToString(response);
            JSONObject obj = new JSONObject(responseString);
            String uuid = obj.optString("uuid");
            if (Utils.notEmpty(uuid)) {
                Request r = TalledexRequestFactory.documentDetailsRequest(uuid);
                DocumentDetailsOperation op = new DocumentDetailsOperation();
                op.execute(context, r);
            }
        }
    }

}
