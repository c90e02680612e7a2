/*
 * Uploads gallery entries one by one in the background through OrganizeServer's API and reports
 * progress and errors to the delegate on the main thread. Each accepted upload is added to
 * uploadedFiles. When DatabaseManager has a current user and the response JSON carries a uuid, a
 * document-details operation is then run. After the loop, if anything was uploaded,
 * OrganizeManager is told the documents changed. The constructor marks the content changed so the
 * first onStartLoading starts the work, and the communicator reads both lists when loading
 * finishes.
 */
package me.organize.android.view.file_services.gallery;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.organize.android.api.OrganizeServer;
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

public class GalleryUploader extends AsyncTaskLoader<List<FileService.Entry>> {

	public static final int ID = 2;

	private FileService.Communicator.Delegate delegate;
	private List<FileService.Entry> filesToUpload;
	private List<FileService.Entry> uploadedFiles = new ArrayList<>();

	public GalleryUploader(Context context, List<FileService.Entry> filesToUpload, FileService.Communicator.Delegate delegate) {
		super(context);
		this.filesToUpload = filesToUpload;
		this.delegate = delegate;

		onContentChanged();
	}

	@Override
	public List<FileService.Entry> loadInBackground() {

		// Files are processed sequentially; an exception on one file is reported and the loop
		// moves on to the next.
		for (final FileService.Entry entry : Utils.emptyIfNull(filesToUpload)) {
			// The callback receives uploadedFiles.size() and filesToUpload.size() as read when the
			// posted runnable runs on the main thread.
			notifyBeginFileUpload(entry);

			uploadFile(entry);
		}

		// The manager is notified once per batch, and only if at least one file was uploaded.
		if (uploadedFiles.size() > 0) {
			notifyDocumentsChanges();
		}

		return uploadedFiles;
	}

	private void notifyBeginFileUpload(final FileService.Entry entry) {
		if (delegate != null) {
			Utils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					delegate.onBeginFileUpload(entry, uploadedFiles.size(), filesToUpload.size());
				}
			});
		}
	}

	private void notifyDocumentsChanges() {
		// The change notice is sent from the loader thread, while the sync-delay reset is posted
		// to the main thread.
		OrganizeManager.getInstance().notifyDocumentsChanges();
		Utils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				OrganizeManager.getInstance().resetSyncDelay();
			}
		});
	}

	private void notifyError(final Exception e) {
		if (delegate != null) {
			Utils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					delegate.onError(e);
				}
			});
		}
	}

	@Override
	protected void onStartLoading() {
		if (takeContentChanged()) {
			forceLoad();
		}
	}

	public List<FileService.Entry> getFilesToUpload() {
		return filesToUpload;
	}

	public List<FileService.Entry> getUploadedFiles() {
		return uploadedFiles;
	}

	private void uploadFile(FileService.Entry entry) {
		try {
			File file = new File(entry.path);
			// A path with no file on disk is skipped: it is not counted and no error is reported.
			if (file.exists()) {
				Response response = uploadToOrganize(entry, file);
				if (response != null) {
					// The entry is counted before createDocument runs, so a failure there is
					// reported but the entry stays in uploadedFiles.
					uploadedFiles.add(entry);
					createDocument(response);
				}
			}
		} catch (Exception e) {
			notifyError(e);
		}
	}

	private Response uploadToOrganize(FileService.Entry photoEntry, File file) throws Exception {
		Response resp = null;
		if (file.exists()) {
			// A missing MIME type is filled in on the entry itself; if it is still empty
			// afterwards, nothing is sent and null is returned.
			if (Utils.isEmpty(photoEntry.mimeType)) {
				photoEntry.mimeType = MimeTypeUtils.getMimeType(file);
			}
			if (Utils.notEmpty(photoEntry.mimeType)) {
				resp = OrganizeServer.getApi().upload(new TypedFile(photoEntry.mimeType, file));
			}
		}
		return resp;
	}

	private void createDocument(Response response) throws Exception {
		// With no current user, or an empty uuid in the response, no document details are
		// requested.
		if (DatabaseManager.getInstance().getCurrentUser() != null) {
			String detailsJson = OrganizeServer.responseToString(response);
			JSONObject json = new JSONObject(detailsJson);
			String uuid = json.optString("uuid");
			if (Utils.notEmpty(uuid)) {
				Request detailsRequest = TalledexRequestFactory.documentDetailsRequest(uuid);
				DocumentDetailsOperation detailsOperation = new DocumentDetailsOperation();
				detailsOperation.execute(getContext(), detailsRequest);
			}
		}
	}
}
