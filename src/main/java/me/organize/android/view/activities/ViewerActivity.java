/*
 * Shows one stored document: the media cache loads its PDF, or the PDF rendition of other file
 * types, into a holder view, while a sliding-up panel switches between a one-line description and
 * an editable details view as it moves. onCreate reads the "uuid" extra, loads the entity from the
 * database and, if its details are not loaded yet, starts a details request whose success
 * refreshes the entity and fills the views through onDocumentDetailsLoaded. onResume and
 * onDocumentUpdated also fill the views through onDocumentDetailsLoaded. Category, type and
 * creation-date edits build a DocumentUpdater and pass it to OrganizeManager.updateDocument, and
 * their callbacks all end in onDocumentUpdated. Previous/next navigation and archiving locate the
 * document in OrganizeManager's current list and reopen this activity for another uuid through
 * showAnotherDocument. A broadcast receiver registered in onResume and unregistered in onPause
 * keeps the navigation buttons in step with list changes.
 */
package me.organize.android.view.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.foxykeep.datadroid.requestmanager.Request;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.LazyList;

import java.util.Date;
import java.util.List;

import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.intercom.IntercomManager;
import me.organize.android.mediacache.MediaCacheHandler;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.DocumentTag;
import me.organize.android.model.dao.Tag;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.DocumentUpdater;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.TalledexRequestManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.CategoriesHelper;
import me.organize.android.utils.Utils;
import me.organize.android.view.fragments.CategoryPickerFragment;
import me.organize.android.view.fragments.DatePickerFragment;
import me.organize.android.view.fragments.TypePickerFragment;
import me.organize.android.view.widgets.HorizontalFlowLayout;
import me.organize.android.view.widgets.SlidingUpPanelLayout;

/**
 * Each interface is served by passing this activity to the matching component: panel slide events,
 * request results, the three picker callbacks, and media cache progress during sharing, since
 * openWith hands itself to shareDocument as the listener.
 */
public class ViewerActivity extends
		SessionActivity implements SlidingUpPanelLayout.PanelSlideListener, TalledexRequestManager.Callback,
		DatePickerFragment.Callback, CategoryPickerFragment.Callback, TypePickerFragment.Callback,
		MediaCacheHandler.Listener {

	/**
	 * openWith passes this code with the share launch, and onActivityResult sends the
	 * "sent-document" event only when that result comes back as RESULT_OK.
	 */
	private static final int SHARE_DOCUMENT_REQUEST_CODE = 1;
	public MuPDFCore mCore;
	public MuPDFReaderView mReader;
	/**
	 * Extra holding a one-shot toast text. onArchiveClick puts it into the intent before reopening
	 * the viewer, and onCreate shows it once and then removes it.
	 */
	public static final String MESSAGE_TO_SHOW = "MESSAGE_TO_SHOW";

	/**
	 * Milliseconds, shared by the alpha fades and the pdf holder padding animation.
	 */
	private int defaultFadeDuration = 350;
	private Interpolator fadeInterpolator = new DecelerateInterpolator();

	// stays 1 until the real anchor point is computed after the first layout
	private float anchorPoint = 1;
	/**
	 * Loaded from the database by uuid in onCreate; a null result closes the activity before any
	 * view is touched.
	 */
	private Document document;
	private String uuid;
	private ViewGroup pdfHolder;
	private ViewGroup descriptionLayout;

	private DocumentsListChangedReceiver documentsListChangedReceiver = new DocumentsListChangedReceiver();
	private SlidingUpPanelLayout slidingPanel;
	/**
	 * Tracks which panel content is on screen, so onPanelSlide starts a fade only when a threshold
	 * is crossed and not on every slide event.
	 */
	private boolean detailsShown;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private Button archiveButton;

	private ScrollView detailsScrollView;

	private ViewGroup detailsLayout;

	private TextView detailsTitleTextView;

	private ViewGroup contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The overlay feature has to be requested before content is set. With an overlay the
		// action bar draws over the pdf, which is why the pdf holder padding is adjusted at first
		// layout and while sliding.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viewer);

		// Same extra key that showAnotherDocument rewrites when moving to another document.
		uuid = getIntent().getStringExtra("uuid");
		document = DatabaseManager.getInstance().getDocument(uuid);

		if (document == null) {
			finish();
			return;
		}

		// Details are fetched only when missing; the result comes back through requestSucceed or
		// requestFailed on this activity.
		if (!document.isDetailsLoaded()) {
			Request request = TalledexRequestFactory.documentDetailsRequest(uuid);
			TalledexRequestManager.from(this).startRequest(request, this);
		}

		descriptionLayout = (ViewGroup) findViewById(R.id.short_description_layout);

		slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
		slidingPanel.setCoveredFadeColor(getResources().getColor(android.R.color.transparent));
		slidingPanel.setPanelSlideListener(this);
		slidingPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Removing the listener on its first call means the anchor computation below runs
				// only once, after view sizes are known; before layout, getHeight would return 0.
				Utils.removeOnGlobalLayoutListener(slidingPanel, this);
				// pad the pdf holder by the action bar height so the first lines
				// of the pdf are not hidden under the overlay action bar
				if (anchorPoint == 1) {
					pdfHolder.setPadding(0, getActionBar().getHeight(), 0, 0);
					// anchor point: middle of the content plus half of the panel height
					anchorPoint = (0.5f + ((float) slidingPanel.getPanelHeight() / (2 * contentLayout.getHeight())));
					// The float cast avoids integer division. Example: panel height 100 and
					// content height 1000 give 0.5 + 100 / 2000 = 0.55, whereas int division would
					// give 0.5.
					slidingPanel.setAnchorPoint(anchorPoint);
				}
			}
		});

		detailsScrollView = (ScrollView) findViewById(R.id.details_scroll_view);
		detailsLayout = (ViewGroup) findViewById(R.id.detailsLinearLayout);
		detailsTitleTextView = (TextView) findViewById(R.id.detailsTitleTextView);
		contentLayout = (ViewGroup) findViewById(R.id.main);
		pdfHolder = (ViewGroup) findViewById(R.id.pdf);
		prevButton = (ImageButton) findViewById(R.id.previousButton);
		nextButton = (ImageButton) findViewById(R.id.nextButton);
		archiveButton = (Button) findViewById(R.id.archiveButton);

		// warn the user that the document is still being analyzed
		if (document.isAnalyzing()) {
			// The dialog only warns; the viewer keeps loading unless the user picks the back
			// button.
			askToEditNotAnalyzedDocument();
		}

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.document));

		String downloadType;

		// A null mime type takes the "main" branch as well, so it is treated like a PDF.
		if (document.getMimeType() == null || document.getMimeType().equals("application/pdf")) {
			downloadType = "main";
		} else {
			// non-pdf documents are shown through their pdf rendition
			downloadType = "pdf.pdf";
		}

		String link = OrganizeServer.getDownloadLink(uuid, downloadType);
		// The pdf holder is looked up again here and passed to the cache as the view the document
		// goes into.
		MediaCacheManager.getInstance().getDocument(link, (ViewGroup) findViewById(R.id.pdf));

		// Sets the initial button state; after this, only the broadcast receiver updates it.
		updateNavigationBar();

		String msgToShow = getIntent().getStringExtra(MESSAGE_TO_SHOW);
		if (Utils.notEmpty(msgToShow)) {
			// delete msg in order not to show it again
			getIntent().removeExtra(MESSAGE_TO_SHOW);
			Toast.makeText(this, msgToShow, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		// Pairs with registerReceiver in onResume, so list change broadcasts are handled only
		// while the viewer is in the foreground.
		unregisterReceiver(documentsListChangedReceiver);
		super.onPause();
	}

	/**
	 * Tells the user that the document is still being analyzed; going back closes the viewer.
	 */
	private void askToEditNotAnalyzedDocument() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.still_analyzing));
		builder.setMessage(getString(R.string.analyzing_edit_confirmation));

		builder.setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// A null listener lets the edit button just close the dialog, leaving the viewer open.
		builder.setPositiveButton(R.string.edit, null);

		builder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the share request code is handled; any other result is ignored.
		switch (requestCode) {
			case SHARE_DOCUMENT_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					IntercomManager.getInstance().sendEvent("sent-document");
				}
				break;
			default:
				break;
		}
	}

	private class DocumentsListChangedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered with a filter for this action alone, and the check
			// repeats that condition before updating the buttons.
			if (intent.getAction().equals(OrganizeManager.DOCUMENTS_LIST_CHANGED)) {
				updateNavigationBar();
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up closes the viewer rather than starting a parent activity.
			case android.R.id.home:
				finish();
				break;
			case R.id.open_with:
				openWith();
				break;
			// After delete, control falls into default, which does nothing more. Returning true
			// marks every item as handled.
			case R.id.delete:
				delete();
			default:
				break;
		}

		return true;
	}

	/**
	 * Called when user chose to delete document. we show confirmation dialog
	 */
	private void delete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_document);
		builder.setMessage(R.string.delete_message);

		builder.setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// The request result returns through requestSucceed or requestFailed with
				// REQUEST_TYPE_DELETE_DOCUMENT, and both hide the progress dialog shown just
				// below.
				Request request = TalledexRequestFactory.deleteRequest(uuid);
				TalledexRequestManager.from(ViewerActivity.this).startRequest(request, ViewerActivity.this);
				showProgressDialog(getString(R.string.deleting_document));
			}
		});

		builder.setNegativeButton(android.R.string.cancel, null);

		builder.create().show();
	}

	/**
	 * Share Button method Launch another Activity to edit or share it
	 */
	private void openWith() {
		// Always the "main" link, so the original file is shared even for non-PDF documents that
		// are displayed through their rendition. This activity is both the context and the media
		// cache listener.
		String link = OrganizeServer.getDownloadLink(uuid, "main");
		MediaCacheManager.getInstance().shareDocument(this, document.getMimeType(), link, document.getTitle(), this, SHARE_DOCUMENT_REQUEST_CODE);
	}

	@Override
	public void requestFailed(Request request, String error, int errorCode) {
		// The layout may not contain this spinner, hence the null check.
		ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
		if (loading != null) {
			loading.setVisibility(View.INVISIBLE);
		}

		// delete request
		if (request.getRequestType() == TalledexRequestFactory.REQUEST_TYPE_DELETE_DOCUMENT) {
			// Only the delete flow shows a progress dialog; the details request shows none.
			hideProgressDialog();
		}

		// A 404 replaces the server message with the localized not-found text.
		if (errorCode == 404) {
			error = getString(R.string.document_not_found);
		}

		showError(error);
	}

	@Override
	public void requestSucceed(Request request, Bundle data) {
		// document details request
		if (request.getRequestType() == TalledexRequestFactory.REQUEST_TYPE_DOCUMENT_DETAILS) {

			// If refreshing the entity throws a DaoException, the viewer closes instead of filling
			// the views.
			try {
				document.refresh();
				onDocumentDetailsLoaded();
			} catch (DaoException e) {
				finish();
			}
		}

		// delete request
		if (request.getRequestType() == TalledexRequestFactory.REQUEST_TYPE_DELETE_DOCUMENT) {
			// A successful delete closes the viewer after the event is sent.
			hideProgressDialog();
			IntercomManager.getInstance().sendEvent("deleted-document");
			finish();
		}
	}

	@Override
	public void onPanelSlide(View panel, float slideOffset) {

		// Above 0.9 the short description is shown and at or below it the details. The
		// detailsShown checks make each crossing start one fade.
		if (slideOffset > .9f) {
			if (detailsShown) {
				showDescription(defaultFadeDuration);
			}
		} else {
			if (!detailsShown) {
				showDetails(defaultFadeDuration);
			}
		}

		ActionBar actionBar = getActionBar();

		// The action bar thresholds sit at 0.8, so between 0.8 and 0.9 the bar is shown while the
		// details are still visible. Padding animates to 0 or to the bar height so the pdf follows
		// the overlay bar.
		if (slideOffset < 0.8) {
			if (actionBar.isShowing()) {
				actionBar.hide();
				setContentPaddingTopAnimated(0);
			}
		} else {
			if (!actionBar.isShowing()) {
				actionBar.show();
				setContentPaddingTopAnimated(actionBar.getHeight());
			}
		}

		// From the anchor point upward, the content height tracks the panel top so the pdf fills
		// the space above the panel. Below the anchor it keeps its last height. Until layout sets
		// the anchor, only an offset of exactly 1 reaches this step.
		if (slideOffset >= anchorPoint) {
			ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
			layoutParams.height = panel.getTop();
			contentLayout.setLayoutParams(layoutParams);
		}

		ViewGroup.LayoutParams layoutParams = detailsScrollView.getLayoutParams();
		// Gives the details scroll view the space from the panel top to its bottom, less the
		// scroll view's own offset. Example: panel height 1200, top 600 and scroll top 80 give
		// 520.
		layoutParams.height = panel.getHeight() - panel.getTop() - detailsScrollView.getTop();
		detailsScrollView.setLayoutParams(layoutParams);
	}

	private void setContentPaddingTopAnimated(final int paddingTop) {
		// Interpolates from the current padding to the target. Example: from 0 to 96, diff is -96;
		// at time 0.5 the padding is 0 - round(-48) = 48, and at 1 it is 96. The padding is set
		// directly, so it remains after the animation ends.
		final int paddingBefore = pdfHolder.getPaddingTop();
		final int diff = paddingBefore - paddingTop;
		Animation anim = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				pdfHolder.setPadding(0, paddingBefore - Math.round(diff * interpolatedTime), 0, 0);
			}
		};
		anim.setDuration(defaultFadeDuration);
		anim.setFillAfter(true);
		pdfHolder.startAnimation(anim);
	}

	/**
	 * No action on these panel states; onPanelSlide covers every transition.
	 */
	@Override
	public void onPanelCollapsed(View panel) {
	}

	@Override
	public void onPanelExpanded(View panel) {
	}

	@Override
	public void onPanelAnchored(View panel) {
	}

	/**
	 * Loading document description
	 */
	@SuppressLint({"SimpleDateFormat", "NewApi"})
	@SuppressWarnings("deprecation")
	private void onDocumentDetailsLoaded() {
		// Re-reads the entity, since this also runs from onResume and after edits, not only after
		// the details request.
		document.refresh();

		Utils.debug(document.toString());

		// set title
		detailsTitleTextView.setText(getString(R.string.details));

		// composing short description
		StringBuilder descriptionBuilder = new StringBuilder();

		// type
		String type = null;
		// Type keys are turned into text with Utils.getString; an empty type reads as "other". The
		// description becomes the type alone, or type, the "by" word and the localized date when a
		// creation date exists.
		if (Utils.notEmpty(document.getType())) {
			type = Utils.getString(document.getType());
		} else {
			type = getString(R.string.other);
		}
		descriptionBuilder.append(type);

		// creation date
		String creationDate = "-";
		if (document.getCreation_date() != null) {
			descriptionBuilder.append(" ").append(getString(R.string.by)).append(" ");
			creationDate = Utils.getLocalizedDate(document.getCreation_date());
			descriptionBuilder.append(creationDate);
		}

		// filling description
		TextView shortDescriptionTextView = (TextView) findViewById(R.id.short_description_text_view);
		shortDescriptionTextView.setText(descriptionBuilder.toString());
		((TextView) findViewById(R.id.creationDateTextView)).setText(creationDate);

		// category
		String baseCategory = document.getBase_category();
		// Defaults used when the document has no category: "-" and the cat_6 folder color.
		String categoryTitle = "-";
		int categoryColor = getResources().getColor(R.color.folder_style_global_cat_6);
		if (Utils.notEmpty(baseCategory)) {
			Category category = DatabaseManager.getInstance().getCategory(baseCategory);

			// Default categories use text looked up from their key; other categories use the
			// stored title, and nothing changes if they are missing from the database.
			if (CategoriesHelper.DEFAULT_CATEGORIES.contains(baseCategory)) {
				categoryTitle = Utils.getString(baseCategory);
			} else {
				if (category != null) {
					categoryTitle = category.getTitle();
				}
			}

			if (category != null && Utils.notEmpty(category.getStyle())) {
				// The style name has dashes turned into underscores before the color lookup, so
				// "a-b" is looked up as "a_b".
				categoryColor = Utils.getColor(category.getStyle().replace("-", "_"));
			}
		}

		((TextView) findViewById(R.id.categoryTextView)).setText(categoryTitle);
		// The icon lookup receives baseCategory even when it is null or empty.
		findViewById(R.id.categoryHolderView).setBackgroundColor(categoryColor);
		((ImageView) findViewById(R.id.categoryImageView)).setImageResource(CategoriesHelper.getCategoryIcon(baseCategory));

		// filling type
		String typeText = "-";
		if (Utils.notEmpty(document.getType())) {
			typeText = Utils.getString(document.getType());
		}
		((TextView) findViewById(R.id.typeTextView)).setText(typeText);

		// filling tags

		HorizontalFlowLayout horizontalFlowLayout = (HorizontalFlowLayout) findViewById(R.id.tagsFlowLayout);
		// Old tag views are cleared because this method runs repeatedly.
		horizontalFlowLayout.removeAllViews();

		TextView noTagsTextView = (TextView) findViewById(R.id.noTagsTextView);

		// Starts in the no-tags state and switches only when a visible tag is added, so a document
		// with only system tags still shows "no tags".
		horizontalFlowLayout.setVisibility(View.GONE);
		noTagsTextView.setVisibility(View.VISIBLE);

		List<DocumentTag> documentTags = document.getDocumentTags();
		if (documentTags.size() > 0) {
			for (DocumentTag docTag : documentTags) {
				String tagName = docTag.getTag().getName();

				if (tagName != null) {
					// System tags are never displayed.
					if (Tag.isSystemTag(tagName)) {
						continue;
					}

					TextView tagTextView = (TextView) getLayoutInflater().inflate(R.layout.tag_text_view, horizontalFlowLayout, false);
					tagTextView.setText(tagName);
					horizontalFlowLayout.addView(tagTextView);

					if (horizontalFlowLayout.getVisibility() != View.VISIBLE) {
						horizontalFlowLayout.setVisibility(View.VISIBLE);
						noTagsTextView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-fills the views from local data on every resume, which also picks up changes made in
		// TagsActivity.
		onDocumentDetailsLoaded();

		// Pairs with unregisterReceiver in onPause.
		registerReceiver(documentsListChangedReceiver, new IntentFilter(OrganizeManager.DOCUMENTS_LIST_CHANGED));

		// Restores the panel content matching its current state with duration 0, so there is no
		// animation.
		if (slidingPanel.isExpanded() || slidingPanel.isAnchored()) {
			showDetails(0);
		} else {
			showDescription(0);
		}
	}

	/**
	 * Fades the view from one alpha to another; with a duration of 0 the visibility is set at once
	 *
	 * @param view
	 */
	private void fade(final View view, final float from, final float to, int duration) {
		// With a duration, the view is first made visible so a fade-in can be seen. fillAfter
		// holds the final alpha until the delayed runnable clears the animation and sets the real
		// visibility: VISIBLE when the target alpha is above 0, otherwise INVISIBLE, which keeps
		// the layout space.
		if (duration > 0) {
			view.setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(from, to);
			anim.setDuration(duration);
			anim.setInterpolator(fadeInterpolator);
			anim.setFillAfter(true);
			view.startAnimation(anim);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.clearAnimation();
					view.setVisibility(to > 0 ? View.VISIBLE : View.INVISIBLE);
				}
			}, duration);
		} else {
			view.clearAnimation();
			view.setVisibility(to > 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void onCreationDateClick(View view) {
		// The picker starts at the current creation date; the choice arrives in onDateSet.
		DatePickerFragment.newInstance(document.getCreation_date()).show(getSupportFragmentManager(), "datePicker");
	}

	public void onPrevClick(View view) {
		// Null at either end of the list or when no list exists; the button is also disabled in
		// those cases.
		Document prevDocument = getPrevDocument();

		if (prevDocument != null) {
			showAnotherDocument(prevDocument.getUuid());
		}
	}

	public void onNextClick(View view) {
		Document nextDocument = getNextDocument();

		if (nextDocument != null) {
			showAnotherDocument(nextDocument.getUuid());
		}
	}

	/**
	 * The details container switches at once, while the description, scroll view and title
	 * cross-fade. In showDescription the container becomes GONE and takes no space.
	 */
	private void showDetails(final int fadeDuration) {
		detailsShown = true;
		fade(descriptionLayout, 1, 0, fadeDuration);
		fade(detailsScrollView, 0, 1, fadeDuration);
		fade(detailsTitleTextView, 0, 1, fadeDuration);
		detailsLayout.setVisibility(View.VISIBLE);
	}

	private void showDescription(int fadeDuration) {
		detailsShown = false;
		fade(descriptionLayout, 0, 1, fadeDuration);
		fade(detailsScrollView, 1, 0, fadeDuration);
		fade(detailsTitleTextView, 1, 0, fadeDuration);
		detailsLayout.setVisibility(View.GONE);
	}

	/**
	 * Archive document from Viewer Activity
	 *
	 * @param view
	 */
	public void onArchiveClick(View view) {
		// The dialog is hidden in the update callback, whatever the result.
		showProgressDialog(getString(R.string.archiving_document));

		DocumentUpdater updater = new DocumentUpdater(document);
		updater.setArchived();

		OrganizeManager.getInstance().updateDocument(updater, new OrganizeManager.Callback<Boolean>() {

			@Override
			public void invoke(Boolean result, Throwable error) {
				hideProgressDialog();
				if (result) {
					Utils.notifyGoogleAnalytics(ViewerActivity.this, "/app/archived");
					DatabaseManager manager = DatabaseManager.getInstance();
					// Facets are recomputed and the change broadcast, so open lists refresh and
					// this activity's receiver updates its buttons.
					document.updateFacets(manager, manager.getCurrentUser());
					OrganizeManager.getInstance().notifyDocumentsChanges();

					// showing the next document, or the previous one;
					// if there is neither, returning to the list
					Document nextDocument = getNextDocument();

					// Prefers the next document, falls back to the previous one, and closes when
					// neither exists.
					if (nextDocument == null) {
						nextDocument = getPrevDocument();
					}

					if (nextDocument == null) {
						finish();
						return;
					}

					// Stored in this activity's intent, which showAnotherDocument reuses, so the
					// next instance's onCreate shows the toast.
					getIntent().putExtra(MESSAGE_TO_SHOW, getString(R.string.moved_to_archive));
					showAnotherDocument(nextDocument.getUuid());
				} else {
					if (error != null) {
						showError(error.getLocalizedMessage());
					}
				}
			}
		});
	}

	private void showAnotherDocument(String uuid) {
		// Reuses the current intent, so its other extras carry over. CLEAR_TOP and NO_ANIMATION,
		// finish and overridePendingTransition(0, 0) make the switch appear in place without a
		// transition.
		Intent intent = getIntent();
		intent.putExtra("uuid", uuid);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	private Document getPrevDocument() {
		// checking if current document has a previous document
		LazyList<Document> documentsList = getParentDocumentsList();

		if (documentsList != null) {
			// indexOf returns -1 when the document is not in the list; both -1 and 0 yield no
			// previous document.
			int index = documentsList.indexOf(document);
			if (index > 0) {
				return documentsList.get(index - 1);
			}
		}

		return null;
	}

	private Document getNextDocument() {
		// checking if current document has a next document
		LazyList<Document> documentsList = getParentDocumentsList();

		if (documentsList != null) {
			int index = documentsList.indexOf(document);
			// Example: with size 5, index 3 returns index 4, while index 4 has no next document.
			if (index >= 0 && index < documentsList.size() - 1) {
				return documentsList.get(index + 1);
			}
		}

		return null;
	}

	/**
	 * @return the documents list currently shown, may be null
	 */
	private LazyList<Document> getParentDocumentsList() {
		// Shared list that OrganizeManager keeps for the list screen; it may be null.
		return OrganizeManager.getInstance().getCurrentDocumentsList();
	}

	private void updateNavigationBar() {

		boolean showPrev = false;
		boolean showNext = false;

		LazyList<Document> documentsList = getParentDocumentsList();

		if (documentsList != null) {
			// showing nav buttons only if it makes sense
			// i.e. list contains current document and it has sibling
			int index = documentsList.indexOf(document);
			// Example: with 3 items, index 0 enables only next, 2 only prev, and 1 both. A missing
			// document or a null list disables both.
			if (index >= 0) {
				showPrev = index > 0;
				showNext = index < documentsList.size() - 1;
			}
		}

		prevButton.setEnabled(showPrev);
		// Disabled buttons are dimmed to half opacity.
		prevButton.setAlpha(showPrev ? 1f : .5f);

		nextButton.setEnabled(showNext);
		nextButton.setAlpha(showNext ? 1f : .5f);

		// is document in Inbox then showing button for it
		archiveButton.setVisibility(document.isInbox() ? View.VISIBLE : View.GONE);
	}

	public void onCategoryClick(View view) {
		// Opens with the current category preselected; the result arrives in onCategorySelected.
		CategoryPickerFragment.newInstance(document.getBase_category()).show(getSupportFragmentManager(), "categoryPicker");
	}

	@Override
	public void onCategorySelected(CategoryPickerFragment fragment, String category) {
		showProgressDialog(getString(R.string.updating_category));

		// The update callback ends in onDocumentUpdated, as do the date and type edits.
		DocumentUpdater updater = new DocumentUpdater(document);
		updater.setCategory(category);

		OrganizeManager.getInstance().updateDocument(updater, new OrganizeManager.Callback<Boolean>() {

			@Override
			public void invoke(Boolean result, Throwable error) {
				onDocumentUpdated(result, error);
			}
		});
	}

	/**
	 * Updates facets of the edited document and refreshes its details
	 *
	 * @param result
	 * @param error
	 */
	private void onDocumentUpdated(Boolean result, Throwable error) {
		// updating facets of documents outside the inbox
		if (!document.isInbox()) {
			// Runs before the result check, and only for documents outside the inbox.
			DatabaseManager manager = DatabaseManager.getInstance();
			document.updateFacets(manager, manager.getCurrentUser());
			OrganizeManager.getInstance().notifyDocumentsChanges();
		}

		hideProgressDialog();

		// On success, the views are filled again from the refreshed entity.
		if (result) {
			onDocumentDetailsLoaded();
		} else {
			if (error != null) {
				showError(error.getLocalizedMessage());
			}
		}
	}

	@Override
	public void onDateSet(DatePickerFragment fragment, Date date) {
		showProgressDialog(getString(R.string.updating_creation_date));

		DocumentUpdater updater = new DocumentUpdater(document);
		updater.setCreationDate(date);

		OrganizeManager.getInstance().updateDocument(updater, new OrganizeManager.Callback<Boolean>() {

			@Override
			public void invoke(Boolean result, Throwable error) {
				onDocumentUpdated(result, error);
			}
		});
	}

	public void onTypeClick(View view) {
		TypePickerFragment.newInstance(document.getType()).show(getSupportFragmentManager(), "typePicker");
	}

	@Override
	public void onTypeSelected(TypePickerFragment fragment, String type) {
		showProgressDialog(getString(R.string.updating_type));

		DocumentUpdater updater = new DocumentUpdater(document);
		updater.setType(type);

		OrganizeManager.getInstance().updateDocument(updater, new OrganizeManager.Callback<Boolean>() {

			@Override
			public void invoke(Boolean result, Throwable error) {
				onDocumentUpdated(result, error);
			}
		});
	}

	public void onTagsClick(View view) {
		// Tags are edited in another activity; onResume re-fills the tag views on return.
		Intent showTagsIntent = new Intent(this, TagsActivity.class);
		showTagsIntent.putExtra(TagsActivity.UUID_EXTRA, document.getUuid());
		startActivity(showTagsIntent);
	}

	@Override
	public void onStartLoading(MediaCacheHandler handler) {
		// Shown while the media cache prepares the file for sharing.
		showProgressDialog(getString(R.string.loading));
	}

	@Override
	public void onHandleMessage(MediaCacheHandler handler, Message msg) {
		hideProgressDialog();
		// Detaching the listener keeps later messages from this handler away from the activity.
		handler.setListener(null);
		// 1: document loaded successfully
		if (msg.what == MediaCacheHandler.DOWNLOADED) {
			// Runs openWith again once the download message arrives.
			openWith();
		} else {
			showError(getString(R.string.document_loading_failed));
		}
	}

}
