/*
 * Renders one document as a list or grid cell with three parts: a type-and-date title, a details
 * line showing analysis state or category, and a preview image loaded through Universal Image
 * Loader behind a file-type icon. setDocument drives all of it. It runs again after the first
 * layout once the preview width is known, and again when a broadcast reports that the shown
 * document was updated. Preview widths are static, one for grid and one for list, so the first
 * cell of a mode to lay out sets the width for every later cell of that mode. While the list
 * scrolls, previews not already in memory wait for resumeLoadingAfterScroll.
 */
package me.organize.android.view.adapters.cells;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.organize.android.R;
import me.organize.android.api.images.PreviewInfo;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.Document;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.CategoriesHelper;
import me.organize.android.utils.IconsHelper;
import me.organize.android.utils.Utils;

public class DocumentCell extends FrameLayout implements ImageLoadingListener {

	// Delegate -----------------------------------------------------------------------------------

	public interface Delegate {
		/**
		 * layoutResId is called in the constructor without a null check, and setDocument calls
		 * isScrolling the same way, so a cell needs a non-null delegate even though other calls
		 * allow null.
		 */
		public int getDelayBeforeImageLoading();

		public boolean isGrid();

		public boolean isScrolling();

		public int layoutResId();
	}

	private Delegate delegate;
	private BroadcastReceiver documentUpdatedReceiver;
	private TextView titleTextView;
	private TextView detailsTextView;
	private ImageView previewImageView;
	private ImageView defaultIcon;
	private String previewUrl;
	/**
	 * True when the preview was already in the memory cache at bind time; it suppresses the
	 * fade-in.
	 */
	private boolean previewFromMemory;
	private Document document;
	/**
	 * Set when setDocument skipped loading because the list was scrolling; cleared once
	 * resumeLoadingAfterScroll loads the preview.
	 */
	private boolean pausedWhileScroll;
	/**
	 * Shared by all cells; zero means the width for that mode has not been measured yet.
	 */
	private static int gridPreviewWidth;
	private static int listPreviewWidth;
	/**
	 * Reused across calls so a highlighted snippet does not allocate a new builder each time.
	 */
	private SpannableStringBuilder textWithSelection;
	private StyleSpan boldStyleSpan;

	public DocumentCell(Context context, Delegate delegate) {
		super(context);
		this.delegate = delegate;
		initView();

		documentUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Document.DOCUMENT_UPDATED_ACTION.equals(action)) {
					long updatedId = intent.getLongExtra(Document.UPDATED_DOCUMENT_ID, -1);
					// The bound document is rebound when the broadcast id matches its id. An
					// intent without the id extra yields -1, and a document with no id is never
					// refreshed.
					if ((document != null) && (document.getId() != null) && (updatedId == document.getId())) {
						setDocument(document);
					}
				}
			}
		};
	}

	/**
	 * Options are built per load: memory and disc caching on, the document uuid and SMALL size
	 * passed to the downloader as its extra, and the delegate's delay, or 0 without a delegate.
	 */
	private DisplayImageOptions getDisplayImageOptions(Document doc) {
		PreviewInfo extraForDownloader = new PreviewInfo(doc.getUuid(), PreviewInfo.SMALL);
		BitmapFactory.Options decodingOptions = PreviewInfo.getDecodeOptions(PreviewInfo.SMALL);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.extraForDownloader(extraForDownloader)
				.delayBeforeLoading(delegate != null ? delegate.getDelayBeforeImageLoading() : 0)
				.decodingOptions(decodingOptions);
		return builder.build();
	}

	private int getPreviewWidth() {
		return isGrid() ? gridPreviewWidth : listPreviewWidth;
	}

	/**
	 * Returns a snippet of the text starting at the first match, with its leading
	 * searchText.length() characters in bold. Example: with text "xx Foo   bar baz", a match on
	 * "Foo   bar" and searchText "Foo bar", the snippet is "Foo bar baz\n" and characters 0 to 7
	 * are bold. With no match, a null pattern or empty text, it returns an empty builder.
	 */
	private SpannableStringBuilder getTitleWithSelection(String title, Pattern pattern, String searchText) {
		if (textWithSelection == null) {
			textWithSelection = new SpannableStringBuilder();
			boldStyleSpan = new StyleSpan(Typeface.BOLD);
		}
		// The builder and span are shared across calls, so the previous text and span are removed
		// first.
		textWithSelection.clear();
		textWithSelection.clearSpans();
		if (Utils.notEmpty(title) && (pattern != null)) {
			Matcher matcher = pattern.matcher(title);
			if (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				// Snippet starts at the match, with up to 400 following characters
				int snippetEnd = Math.min(end + 400, title.length());
				String snippet = title.substring(start, snippetEnd).replaceAll("\\s+", " ") + "\n";
				searchText = searchText.replaceAll("\\s+", " ");
				textWithSelection.append(snippet);
				textWithSelection.setSpan(boldStyleSpan, 0, searchText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return textWithSelection;
	}

	private void initView() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout comes from the delegate. Some layouts may lack the title or details view,
		// which is why setDocument checks both for null.
		li.inflate(delegate.layoutResId(), this);
		previewImageView = (ImageView) findViewById(R.id.preview);
		titleTextView = (TextView) findViewById(R.id.title);
		detailsTextView = (TextView) findViewById(R.id.upload);
		defaultIcon = (ImageView) findViewById(R.id.defaultIcon);
	}

	private boolean isGrid() {
		return (delegate != null) && delegate.isGrid();
	}

	private void loadPreview() {
		// This cell is the listener. Each callback compares the URI with previewUrl, so results
		// for a document the cell no longer shows are ignored.
		ImageLoader.getInstance().loadImage(previewUrl, getDisplayImageOptions(document), this);
	}

	private void setPreviewWidth(int width) {
		if (isGrid()) {
			gridPreviewWidth = width;
		} else {
			listPreviewWidth = width;
		}
	}

	private void showDefaultIcon() {
		defaultIcon.setVisibility(View.VISIBLE);
		// INVISIBLE keeps the preview's layout space, so the cell size does not change when the
		// real image arrives.
		previewImageView.setVisibility(View.INVISIBLE);
		String filename = document.getTitle();
		String size = isGrid() ? "big" : "medium";
		int id = IconsHelper.getIcon(filename, size);
		defaultIcon.setImageResource(id);
	}

	public Document getDocument() {
		return document;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The receiver is registered on attach and unregistered on detach, so the pairs stay
		// matched and updates are only handled while the cell is in a window.
		getContext().registerReceiver(documentUpdatedReceiver, new IntentFilter(Document.DOCUMENT_UPDATED_ACTION));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(documentUpdatedReceiver);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// The preview width is only known after the first layout; then the preview can be loaded
		if (getPreviewWidth() == 0) {
			setPreviewWidth(previewImageView.getWidth());
			setDocument(document);
		}
	}

	@Override
	public void onLoadingCancelled(String uri, View imageView) {
		// A cancelled load of the URL still being shown is restarted at once; a cancellation for
		// any other URL is dropped.
		if (uri.equalsIgnoreCase(previewUrl)) {
			loadPreview();
		}
	}

	@Override
	public void onLoadingComplete(String uri, View imageView, Bitmap loadedImage) {
		if (uri.equalsIgnoreCase(previewUrl)) {
			previewImageView.setVisibility(View.VISIBLE);
			defaultIcon.setVisibility(View.INVISIBLE);
			previewImageView.setImageBitmap(loadedImage);
			// Images taller than wide are scaled by width only, from the top-left corner, so the
			// top of the page shows. For example, a preview width of 200 with a 400×800 bitmap
			// gives scale 0.5, drawing 200×400 and clipping at the view's bottom. Other images use
			// CENTER_CROP.
			if (previewImageView.getDrawable().getIntrinsicHeight() > previewImageView.getDrawable()
					.getIntrinsicWidth()) {
				Matrix imageMatrix = previewImageView.getImageMatrix();
				previewImageView.setScaleType(ImageView.ScaleType.MATRIX);
				float width = getPreviewWidth();
				float scaleWidth = width / previewImageView.getDrawable().getIntrinsicWidth();
				imageMatrix.setScale(scaleWidth, scaleWidth, 0, 0);
				previewImageView.setImageMatrix(imageMatrix);
			} else {
				previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Only images that did not come from the memory cache fade in, over 1000 ms.
			if (!previewFromMemory) {
				FadeInBitmapDisplayer.animate(previewImageView, 1000);
			}
		}
	}

	@Override
	public void onLoadingFailed(String uri, View imageView, FailReason failReason) {
	}

	@Override
	public void onLoadingStarted(String uri, View imageView) {
	}

	/**
	 * The owner calls this when scrolling stops. It loads only if the last setDocument deferred
	 * the preview, then clears the flag so the preview is not loaded twice.
	 */
	public void resumeLoadingAfterScroll() {
		if (pausedWhileScroll) {
			loadPreview();
			pausedWhileScroll = false;
		}
	}

	public void setDocument(Document document) {
		this.document = document;
		previewImageView.clearAnimation();
		showDefaultIcon();

		// Until any cell of this mode has laid out, only the icon is shown; onLayout then calls
		// setDocument again to start the load.
		if (getPreviewWidth() > 0) {
			previewUrl = PreviewInfo.getPreviewUrl(this.document, PreviewInfo.SMALL);
			previewFromMemory = PreviewInfo.existsInMemory(previewUrl);
			// While scrolling, only previews already in memory load at once; the rest wait for
			// resumeLoadingAfterScroll.
			pausedWhileScroll = (delegate.isScrolling() && !previewFromMemory);
			if (!pausedWhileScroll) {
				loadPreview();
			}
		}

		if (titleTextView != null) {
			StringBuilder sb = new StringBuilder();

			// The title is the type's string, or TYPE_SONSTIGE when no type is set, followed by
			// the "by" string and the localized creation date when a date exists.
			if (Utils.notEmpty(document.getType())) {
				sb.append(Utils.getString(document.getType()));
			} else {
				sb.append(Utils.getString(R.string.TYPE_SONSTIGE));
			}

			if (document.getCreation_date() != null) {
				sb.append(" ").append(Utils.getString(R.string.by)).append(" ")
						.append(Utils.getLocalizedDate(document.getCreation_date()));
			}

			titleTextView.setText(sb.toString());
		}

		boolean analyzed = !document.isAnalyzing();

		if (detailsTextView != null) {
			if (!analyzed) {
				detailsTextView.setTextColor(getResources().getColor(R.color.petrol_color));
				detailsTextView.setText(Utils.getString(R.string.still_analyzing));
			} else {
				detailsTextView.setTextColor(getResources().getColor(R.color.light_gray_text));
				if (!Utils.notEmpty(document.getBase_category())) {
					detailsTextView.setText("");
				} else {
					// Keys in DEFAULT_CATEGORIES skip the database lookup and show Utils.getString
					// of the key. Other keys show the stored category's title, or the key string
					// if the lookup returns null.
					Category category = CategoriesHelper.DEFAULT_CATEGORIES.contains(document.getBase_category())
							? null : DatabaseManager.getInstance().getCategory(document.getBase_category());
					detailsTextView.setText(Utils.getString(R.string.category) + ": "
								+ (category == null ? Utils.getString(document.getBase_category()) : category.getTitle()));
				}
			}
		}
	}

	/**
	 * Call this after setDocument, which overwrites the details text. With no document, pattern or
	 * text, the line goes back to single-line mode and keeps the text from setDocument; otherwise
	 * up to two lines show the highlighted snippet.
	 */
	public void setSelectedText(Pattern pattern, String searchText) {
		if (detailsTextView != null) {
			if ((document == null) || (pattern == null) || !Utils.notEmpty(document.getText())) {
				detailsTextView.setSingleLine(true);
			} else {
				detailsTextView.setSingleLine(false);
				detailsTextView.setMaxLines(2);
				detailsTextView.setText(getTitleWithSelection(document.getText(), pattern, searchText));
			}
		}
	}
}
