/*
 * Adapts the library document screen: it asks before deleting a page, keeps only the contrast and
 * delete items of the parent's menu plus its own scan options, and turns the document into a PDF
 * that is uploaded as a local file. Saving runs in stages: saveDocument builds the page list and
 * starts PDF creation behind a progress dialog, the PDF callback hands the file to uploadFile, and
 * the upload service reports back through the Communicator.Delegate methods, which update and then
 * dismiss that dialog. The active flag and runAfterResume hold back a recreate requested while
 * paused until the next onResume.
 */
package me.organize.android.scan;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixvoro.livescanner.LSDocument;
import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.talledex.scanme.DocumentActivity;
import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.intercom.IntercomManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.MimeTypeUtils;
import me.organize.android.utils.Utils;
import me.organize.android.view.activities.HomeActivity;
import me.organize.android.view.file_services.FileService;
import me.organize.android.view.file_services.FileService.Communicator;
import me.organize.android.view.file_services.FileService.Entry;
import me.organize.android.view.file_services.FileService.LocalEntry;
import me.organize.android.view.file_services.UploadActivity;
import me.organize.android.view.file_services.content_intent.LocalFilesCommunicator;

import pdf.PDFCreator;

public class ScanDocumentActivity extends DocumentActivity implements Communicator.Delegate {

	/**
	 * Shared by showProgressDialog, setProgressDialogMessage and hideProgressDialog; null before
	 * the first show and after each hide.
	 */
	private ProgressDialog mDialog;

	/**
	 * True between onResume and onPause; onNewIntent reads it to decide whether it can recreate at
	 * once.
	 */
	private boolean active;

	/**
	 * Recreate queued by onNewIntent while paused; onResume posts it once and then clears it.
	 */
	private Runnable runAfterResume;

	@Override
	public void addNewPage(View v) {
		super.addNewPage(v);
		// The superclass adds the page first; a call made with no view then closes this screen as
		// well.
		if (v == null)
			finish();
	}

	@Override
	public void deletePage(final MenuItem mi) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(R.string.scan_delete_confirmation);
		dialogBuilder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The qualified super call reaches the parent's deletion; calling deletePage here
				// would show the confirmation again.
				ScanDocumentActivity.super.deletePage(mi);

			}
		});
		// A null listener makes Cancel only dismiss the dialog.
		dialogBuilder.setNegativeButton(android.R.string.cancel, null);
		dialogBuilder.create().show();

	}

	@Override
	public void forceLogout() {
		OrganizeManager.getInstance().logout(this);
		OrganizeManager.getInstance().setSessionInvalid(true);
	}

	protected void hideProgressDialog() {

		// The dialog is dismissed only while it still has a window; the field is cleared either
		// way, so the next showProgressDialog builds a fresh dialog.
		if (mDialog != null && mDialog.getWindow() != null) {
			mDialog.dismiss();
		}

		mDialog = null;

	}

	@Override
	public void onBeginFileUpload(Entry e, int currentFileIndex, int totalFiles) {
		// The current index and the total fill the uploaded_count format in that order and replace
		// the text of the dialog left open by saveDocument.
		setProgressDialogMessage(String.format(getString(R.string.uploaded_count), currentFileIndex, totalFiles));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The parent's menu is built first so that hideUnusedMenuItems hides everything of it
		// except contrast and delete; scan_options is inflated afterwards and so stays visible.
		super.onCreateOptionsMenu(menu);

		ActionBar actionBar = getActionBar();
		View container = getLayoutInflater().inflate(R.layout.action_bar_close_button, null);
		View closeButton = container.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		actionBar.setCustomView(container);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		ScanProxyDelegate.hideUnusedMenuItems(menu, Arrays.asList(R.id.action_contrast, R.id.action_delete));
		getMenuInflater().inflate(R.menu.scan_options, menu);

		return true;

	}

	@Override
	public void onError(Exception e) {
		Toast toast = Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG);
		// The toast sits at the top, shifted 45 dp down and converted to pixels for the device's
		// density.
		toast.setGravity(Gravity.TOP, Utils.convertDpToPixel(0), Utils.convertDpToPixel(45));
		toast.show();
	}

	@Override
	public void onFinishFilesUpload(List<Entry> requiringUpload, List<Entry> uploadedFiles) {

		hideProgressDialog();

		// totalFiles counts the files that needed uploading, not those that succeeded.
		int totalFiles = requiringUpload.size();
		int uploadedFilesCount = uploadedFiles.size();
		// The upload broadcast and the event are sent only when at least one file went up.
		if (uploadedFilesCount > 0) {

			Intent notifyUploadIntent = new Intent(UploadActivity.UPLOAD_NOTIFICATION);
			TalledexApp.getContext().sendBroadcast(notifyUploadIntent);

			IntercomManager.getInstance().sendEvent("scan-document");

		}

		// Example: 1 of 1 uploaded makes this true and OK opens HomeActivity; 0 of 1 leaves the
		// listener null, so OK only closes the dialog and the user stays here.
		final boolean shouldGoToHomeScreen = totalFiles == uploadedFilesCount;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String message = String.format(getString(R.string.uploaded_count), uploadedFilesCount, totalFiles);
		builder.setMessage(message);

		DialogInterface.OnClickListener listener = shouldGoToHomeScreen ? new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(ScanDocumentActivity.this, HomeActivity.class);
				// If a HomeActivity is already in the task, it is reused and the scan screens
				// above it are removed.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}

		} : null;
		builder.setNeutralButton(R.string.ok, listener);
		builder.create().show();

	}

	@Override
	public void onFinishPathLoading(Exception e) {

	}

	@Override
	protected void onNewIntent(Intent intent) {

		// recreate runs at once only while resumed; otherwise it is stored and run from onResume.
		if (active)
			recreate();
		else
			runAfterResume = new Runnable() {

				@Override
				public void run() {
					recreate();
				}

			};

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items shared by all scan screens are handled first; the switch then handles this
		// screen's own items.
		ScanProxyDelegate.onMenuOptionSelected(this, item);

		switch (item.getItemId()) {

			case android.R.id.home:
				finish();
				break;

			case R.id.action_settings:
				startSortPages(item);
				break;

			case R.id.action_contrast:
				toggleFilter(item);
				break;

			case R.id.action_delete:
				deletePage(item);
				break;

		}

		return false;

	}

	@Override
	public void onPathChanged(String path, List<Entry> entries) {

	}

	@Override
	public void onStartFilesUpload() {

	}

	@Override
	public void onStartPathLoading() {

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared after super.onPause, so any onNewIntent from now on defers its recreate.
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;

		if (runAfterResume != null) {
			// Posting with a 1 ms delay runs recreate after onResume has returned rather than
			// inside it; clearing the field makes it run only once.
			new Handler().postDelayed(runAfterResume, 1);
			runAfterResume = null;
		}
	}

	@Override
	public void saveDocument(View view) {

		LSDocument document = LSDocumentController.getInstance().currentDocument();

		List<LSPage> pages = new ArrayList<>();
		// Each page of the current document is wrapped in a new LSPage for the PDF creator.
		for (int i = 0; i < document.pageCount(); i++)
			pages.add(new LSPage(document.getPageAtIndex(i)));

		// A PDF is only created, with its progress dialog, when the document has at least one page.
		if (pages.size() > 0) {

			showProgressDialog(getString(R.string.creating_pdf));
			// The PDF is written to the path the image controller gives for the document; the
			// callback receives the finished file's path.
			String outputPath = LSImageController.getDocumentPDFFilePath().getPath();
			PDFCreator pdfCreator = new PDFCreator(this, getSupportLoaderManager());
			pdfCreator.createPdf(outputPath, pages, new PDFCreator.Callback() {

				@Override
				public void onPdfCreationFinished(String filePath, Exception error) {
					// On success the progress dialog stays up for the upload callbacks; on failure
					// it is closed here and the error is shown.
					if (error == null)
						uploadFile(filePath);
					else {
						hideProgressDialog();
						Toast.makeText(ScanDocumentActivity.this, error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}

			});

		}

	}

	public void setProgressDialogMessage(String message) {

		// Nothing happens when there is no dialog or it has no window, so progress reported after
		// a hide is dropped.
		if (mDialog != null && mDialog.getWindow() != null) {
			mDialog.setMessage(message);
		}

	}

	protected void showProgressDialog(String message) {

		// A new non-cancelable dialog is built only when none exists, it lost its window, or it is
		// hidden; a dialog already showing just gets the new message, so repeated calls never
		// stack dialogs.
		if (mDialog == null || mDialog.getWindow() == null || !mDialog.isShowing()) {

			mDialog = new ProgressDialog(this, 0);
			mDialog.setCancelable(false);

		}

		mDialog.setMessage(message);

		if (!mDialog.isShowing()) {
			mDialog.show();
		}

	}

	@Override
	public void startActivity(Intent intent) {
		// Library screens requested from here open as their Scan subclasses.
		ScanProxyDelegate.replaceTargetActivity(this, intent);
		super.startActivity(intent);
	}

	private void uploadFile(String filePath) {
		File file = new File(filePath);
		// The upload starts only when the PDF file exists and a non-empty MIME type is found for
		// it.
		if (file.exists()) {
			String mimeType = MimeTypeUtils.getMimeType(file);
			if (Utils.notEmpty(mimeType)) {
				FileService.LocalEntry localEntry = new LocalEntry(Uri.fromFile(file), mimeType);
				FileService.Communicator uploadService = new LocalFilesCommunicator();
				// init and setDelegate come before uploadFiles so that the progress callbacks
				// reach this activity.
				uploadService.init(this);
				uploadService.setDelegate(this);
				uploadService.uploadFiles(Arrays.asList(localEntry));
			}
		}
	}
}
