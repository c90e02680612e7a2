package me.talledex.scanme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoro.livescanner.LSDocument;
import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.talledex.scanme.documentpager.HorizontalPager;

import pdf.PDFCreator;

public class DocumentActivity extends FragmentActivity implements
		HorizontalPager.OnScreenSwitchListener, PDFCreator.Callback {

	private static final String PREVIEW_IMAGE_VIEW_TAG = "PREVIEW_IMAGE_VIEW_TAG";
	private static final String PREVIEW_LAYOUT_TAG = "PREVIEW_LAYOUT_TAG";
	private int screenWidth;
	HorizontalPager horizontalPager;
	TextView textViewPageNumber;
	ProgressBar pbPageProgress;

	ProgressDialog pdfProgressDialog;
	
	
	
	/**
	 * Returns null while the page has no stored preview, after starting its creation. The caller
	 * puts a dummy container in that slot, and reloadPageContainer replaces it later.
	 */
	private RelativeLayout getPageContainer(int pageNum) {
		
		// prüfe ob die Vorschauaufnamhme des aktuellen Bildes bereits gespeichert wurden (kann sonst nicht angezeigt werden):
		if (LSImageController.pagePreviewExists(LSDocumentController.getInstance().currentDocument().getPageAtIndex(pageNum)) == false) {
			reloadPageContainer(pageNum);
			return null;
		}
		
		
		
		
		

		float scale;
		int margin;
		int shadowSize;

		int parentWidth = horizontalPager.getWidth();
		int parentHeight = horizontalPager.getHeight();
		
		
		
		// Container um die Seite herum (wegen dem Schatten):
		LinearLayout parentContainerForShadow;
		
		// Relativer auszufüllender Container, in den das parentContainerForShadow-View zentriert eingebettet wird:
		RelativeLayout relativeParentContainerToForceCentering = new RelativeLayout(this);
		



		// the preview picture of this page
		ImageView pageView = new ImageView(this);
        // showOnlyNearestImages finds the image by this tag to load or clear its bitmap.
        pageView.setTag(PREVIEW_IMAGE_VIEW_TAG);
        
        
        
        
        
		int sourcePictureWidth = 0;
		int sourcePictureHeight = 0;

		// Only the visible page and its two neighbours get a decoded bitmap. Other pages read only
		// the bounds (inJustDecodeBounds), so the layout gets its final size without holding
		// pixels in memory.
		if (isNearestToCurrent(pageNum)) {
			// decode the preview picture:
			Bitmap pagePreviewBitmap = LSImageController
					.loadPagePreview(LSDocumentController.getInstance()
							.currentDocument().getPageAtIndex(pageNum));

			pageView.setImageBitmap(pagePreviewBitmap);
			
			// get the width/Height of a decoded image:
				sourcePictureWidth = pagePreviewBitmap.getWidth();
				sourcePictureHeight = pagePreviewBitmap.getHeight();
		} else {
			// Ermittle Breite und Länge des Bildes:
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			// aufnahme gedreht ??
			// ... das bild muss nicht gedreht verändert werden, da wir es sowieso als Vorschaubild anzeigen
			LSPage page = LSDocumentController.getInstance().currentDocument().getPageAtIndex(pageNum);
			File fullSizeImageFileFromSD = LSImageController.getPagePreviewFile(page);
			
			BitmapFactory.decodeFile(fullSizeImageFileFromSD.getPath(), options);
			sourcePictureWidth = options.outWidth;
			sourcePictureHeight = options.outHeight;
		}

		// Both values scale with the screen width, against a 360-wide reference for the shadow. A
		// 720 px screen gives margin 43 and shadow 16.
		margin = (int)(screenWidth * 0.06f);
		shadowSize = (int)(8 * screenWidth / 360.0f);
		
		// calculate the zoom factor
				scale = ((float) (parentWidth - 2*shadowSize - margin * 2) / sourcePictureWidth);
				// calculate the width/height required by the scaled version of this image:
				int scaledWidth = (int) (sourcePictureWidth * scale);
				int scaledHeight = (int) (sourcePictureHeight * scale);
				
				// Falls das Bild noch ein "Stückchen" zu hoch ist -> verkleinere es auf die Höhe des Viewpagers :
				int heightWithShadow = scaledHeight+2*shadowSize;
				// If the page plus the top and bottom shadow is taller than the pager, shrink both
				// sides by the same factor to keep the aspect ratio. Example: parentHeight 900,
				// shadow 16 and scaledHeight 1000 give a factor of 868/1000 = 0.868.
				if (heightWithShadow > parentHeight) {
					float  vorfaktor = (float)(parentHeight -2*shadowSize) / scaledHeight;
					// The compound assignment casts the result back to int, so the fraction is cut
					// off.
					scaledWidth *= vorfaktor;
					scaledHeight *= vorfaktor;
				}
				
				
				ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(scaledWidth,
						scaledHeight);
				pageView.setLayoutParams(imageLayoutParams);
				// FIT_XY fills exactly the size set above. Since that size keeps the bitmap's
				// aspect ratio, the page is not distorted beyond rounding.
				pageView.setScaleType(ImageView.ScaleType.FIT_XY);

			
				
		
				
				//
				// Schatten hinzufügen :
				//
				ImageView schattenSeite;
				// The shadow is a 3x3 grid: a corner, an edge and a corner above and below the
				// page, and an edge on each side of it. Each row is scaledWidth + 2*shadowSize
				// wide, and the row heights add up to the container height set below.
				LinearLayout row1 = new LinearLayout(this);	// oben
				row1.setOrientation(LinearLayout.HORIZONTAL);
				row1.setLayoutParams(new LinearLayout.LayoutParams(scaledWidth + shadowSize*2, shadowSize));
				row1.setBackgroundColor(Color.TRANSPARENT);
				
				// linke Ecke oben: 
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_ecke_links_oben);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row1.addView(schattenSeite);
				//Mitte:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(scaledWidth, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_oben);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row1.addView(schattenSeite);
				
				//rechte Ecke oben:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_ecke_rechts_oben);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row1.addView(schattenSeite);	
				
				
				//
				// zweite Reihe: Zeile mit: Schatten links, Bild, Schatten rechts:
				LinearLayout row2 = new LinearLayout(this);	
				row2.setOrientation(LinearLayout.HORIZONTAL);
				row2.setLayoutParams(new LinearLayout.LayoutParams(scaledWidth + shadowSize*2, scaledHeight));
				row2.setBackgroundColor(Color.TRANSPARENT);
				
				//links:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, scaledHeight));
				schattenSeite.setImageResource(R.drawable.schatten_links);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row2.addView(schattenSeite);
				
				//Mitte: (Bild)
				row2.addView(pageView);	// //Bild: scaledWidth x scaledHeight groß
				
				//rechts:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, scaledHeight));
				schattenSeite.setImageResource(R.drawable.schatten_rechts);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row2.addView(schattenSeite);
				
				
				
				//
				//dr itte Reihe mit den 3 Ecken unten: Ecke links unten, Schatten unten, Ecke rechts unten:
				LinearLayout row3 = new LinearLayout(this);	// unten
				row3.setOrientation(LinearLayout.HORIZONTAL);
				row3.setLayoutParams(new LinearLayout.LayoutParams(scaledWidth + shadowSize*2, shadowSize));
				row3.setBackgroundColor(Color.TRANSPARENT);
				
				// linke Ecke unten: 
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_ecke_links_unten);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row3.addView(schattenSeite);
				//Mitte:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(scaledWidth, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_unten);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row3.addView(schattenSeite);
				
				//rechte Ecke unten:
				schattenSeite = new ImageView(this);
				schattenSeite.setLayoutParams(new ViewGroup.LayoutParams(shadowSize, shadowSize));
				schattenSeite.setImageResource(R.drawable.schatten_ecke_rechts_unten);
				schattenSeite.setScaleType(ImageView.ScaleType.FIT_XY);
				row3.addView(schattenSeite);	
			
				
				parentContainerForShadow = new LinearLayout(this);
				// showOnlyNearestImages finds this container by its tag to show or hide page and
				// shadow together.
				parentContainerForShadow.setTag(PREVIEW_LAYOUT_TAG);
				parentContainerForShadow.setOrientation(LinearLayout.VERTICAL);
				parentContainerForShadow.setLayoutParams(new LinearLayout.LayoutParams(scaledWidth +2*shadowSize, scaledHeight+2*shadowSize ));

				
				//Alle Reihen/Zeilen in die Spalte:
				parentContainerForShadow.addView(row1);	
				parentContainerForShadow.addView(row2);	
				parentContainerForShadow.addView(row3);					

				
				
				
				
				
				
				
				
		// wrap the content and center it inside the container:
				relativeParentContainerToForceCentering.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				relativeParentContainerToForceCentering.setGravity(Gravity.CENTER);
		
				
				
				
				
				
				
				
		

		Animation animation = new AlphaAnimation(0, 1);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setDuration(150);
		relativeParentContainerToForceCentering.setAnimation(animation);
		
		
		
		
		relativeParentContainerToForceCentering.addView(parentContainerForShadow);  // Relative-Layout

		return relativeParentContainerToForceCentering;
	}

	/**
	 * Placeholder that only holds the pager slot of a page whose preview is still being created.
	 * The spinner stays invisible and no view is tagged.
	 */
	private RelativeLayout getPageContainerDummy() {
		// the MainLayout surrounding the image:
		RelativeLayout parentContainer = new RelativeLayout(this);

		// wrap the content and center it inside the container:
		parentContainer.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		parentContainer.setGravity(Gravity.CENTER);

		// dummy spinner:
		ProgressBar spinner = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		spinner.setVisibility(View.INVISIBLE);

		parentContainer.addView(spinner);

		return parentContainer;
	}
	

	/**
	 * Return the first view inside the view with the given tag This is usefull
	 * if you have placed a image inside a frame: the frame is the parent view
	 * and the image is the child/view. So you have to search recursiv
	 * 
	 * @param parent
	 *            only searched if it is a ViewGroup (otherwise null is
	 *            returned)
	 */
	private View getViewByTag(View parent, String tag) {
		if (parent instanceof ViewGroup) {
			ArrayList<View> tempList = getViewsByTag((ViewGroup) parent, tag);
			if (tempList.size() > 0) {
				return tempList.get(0);
			}
		}

		return null;
	}

	/**
	 * Returns all children of the view with the given tag This is usefull if
	 * you have placed several content inside a frame: the frame is the parent
	 * view and the rest of it are the children/views. So you have to search
	 * recursiv
	 */
	private ArrayList<View> getViewsByTag(ViewGroup parent, String tag) {
		// Depth first: matches inside a child come before the child itself. The parent passed in
		// is never checked.
		ArrayList<View> result = new ArrayList<View>();

		final int childCount = parent.getChildCount();

		// check each child if it is a ViewGroup (recursion) or carries the tag:
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);

			// check if the child is a view containing sub-views
			if (child instanceof ViewGroup) {
				ArrayList<View> tempList = getViewsByTag((ViewGroup) child, tag);
				result.addAll(tempList);
			}

			// check if the child carries the given tag
			Object tag_ = child.getTag();
			if (tag_ != null && tag_.equals(tag)) {
				result.add(child);
			}
		}

		return result;
	}

	/**
	 * Returns if the given page is near the currently visible one or if there
	 * is a huge gap. This is usefull to decide if you have to load the image
	 * really or if you can use an empty (= null) picture
	 */
	private boolean isNearestToCurrent(int pageNum) {
		int currentPage = LSDocumentController.getInstance().currentDocument()
				.getCurrentlyVisiblePageIndex();
		// A window of three pages around the visible one. For page 0 that is pages 0 and 1.
		if (pageNum >= currentPage - 1 && pageNum <= currentPage + 1) {
			return true;
		}

		return false;
	}

	/**
	 * When the preview file is missing, this shows the progress bar, builds the preview on a
	 * background thread and then calls itself again on the UI thread. That second pass finds the
	 * file and swaps the container. A child must already sit at pageNum, because the swap removes
	 * that index first.
	 */
	private void reloadPageContainer(final int pageNum) {
		
		// prüfe ob die Vorschauaufnamhme des aktuellen Bildes bereits gespeichert wurden (kann sonst nicht angezeigt werden):
		if (LSImageController.pagePreviewExists(LSDocumentController.getInstance().currentDocument().getPageAtIndex(pageNum)) == false) {
			pbPageProgress.setVisibility(View.VISIBLE);
			new Thread(new Runnable() {

				@Override
				public void run() {
					LSPage pageHandle = LSDocumentController.getInstance().currentDocument().getPageAtIndex(pageNum);
					LSDocumentController.getInstance().createPreviewImage(pageHandle);
					
					
					
					// runOnUiThread is called from a worker thread here, so this is posted and
					// runs after the current UI-thread work. That gives the fill loop in
					// onWindowFocusChanged time to put a dummy at pageNum first.
					runOnUiThread(new Runnable() {
						public void run() {
							reloadPageContainer(pageNum);
						}
					});	
				}
			}).start();
			return;
		}
		
		// Remove and insert at the same index, so the pager child index keeps matching the
		// document page index.
		horizontalPager.removeViewAt(pageNum);
		horizontalPager.addView(getPageContainer(pageNum), pageNum);

		pbPageProgress.setVisibility(View.INVISIBLE);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
	    // the action bar is only available on Honeycomb and newer
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			
			
			
			// Same colour as the toolbar set in onCreate.
			ColorDrawable chDraw = new ColorDrawable(Color.parseColor("#ff00adb5"));
		    //SET A NEW DRAWABLE AS BACKGROUND FOR ACTION BAR
			getActionBar().setBackgroundDrawable(chDraw);
	    }
	}

	@SuppressWarnings("static-access")
	/**
	 * @param currentPage -first visible page
	 * @param numPages
	 */
	private void showOnlyNearestImages(int currentPage, int numPages) {
		// Only runs when there is one pager child per document page. Otherwise child i would not
		// belong to page i.
		if (horizontalPager.getChildCount() == numPages) {
			// only display the pictures of the current page and of the
			// neighbour pages of the visible one:
			for (int i = 0; i < numPages; i++) {
				View currentPageContainer = horizontalPager.getChildAt(i);

				View imageView = getViewByTag(currentPageContainer,
						PREVIEW_IMAGE_VIEW_TAG);
				View previewLayoutContainer = getViewByTag(currentPageContainer,
						PREVIEW_LAYOUT_TAG);
				// Dummy containers carry no tagged image and are skipped.
				if (imageView instanceof ImageView) {
					ImageView currentImageView = (ImageView) imageView;

					boolean isNear = isNearestToCurrent(i);

					if (isNear) {
						// Containers built for distant pages never got a bitmap, so a null
						// drawable means it has to be loaded now that the page is near.
						if (currentImageView.getDrawable() == null) {
							currentImageView
									.setImageBitmap(LSImageController
											.loadPagePreview(LSDocumentController
													.getInstance()
													.currentDocument()
													.getPageAtIndex(i)));
						}
						
						// Seite samt Schatten anzeigen:
						if (previewLayoutContainer instanceof ViewGroup) {
							
							previewLayoutContainer.setVisibility(View.VISIBLE);
						}
					} else {
						// clear the current image:
						currentImageView.setImageDrawable(null);
						
						
						// Seite samt Schatten verstecken:
						if (previewLayoutContainer instanceof ViewGroup) {
							
							previewLayoutContainer.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// cleanup re-useable memory:
		System.gc();
	}

	public void addNewPage(View v) {
		Intent myIntent = new Intent(this, CameraActivity.class);
		// Brings an existing CameraActivity in this task to the front, closing the activities
		// above it, instead of stacking a new one.
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(myIntent);
	}

	public void deletePage(MenuItem v) {
		int pageCount = LSDocumentController.getInstance().currentDocument()
				.pageCount();
		if (pageCount > 0) {
			int actualPage = LSDocumentController.getInstance()
					.currentDocument().getCurrentlyVisiblePageIndex();
			if (actualPage == pageCount - 1) {
				// its the last page:
				if (pageCount <= 1) {
					// we delete the only page:
					LSDocumentController.getInstance().currentDocument()
							.removePageAtIndex(actualPage);
					horizontalPager.removeViewAt(actualPage);
					// With the last page gone, the counter is cleared before the camera is opened
					// for a new page.
					onScreenSwitched(actualPage);

					addNewPage(null);
				} else {
					// there are more pages remaining: jump to the new last page
					// -> the actual one will be deleted:
					LSDocumentController.getInstance().currentDocument()
							.removePageAtIndex(actualPage);
					horizontalPager.setCurrentScreen(actualPage - 1, true);
					horizontalPager.removeViewAt(actualPage);

					// update the position/number of the currentDisplayedPage:
					LSDocumentController.getInstance().currentDocument()
							.setCurrentlyVisiblePageIndex(actualPage - 1);
				}
			} else {
				// we have one or more following pages ->
				// delete the current one and move the rest:
				LSDocumentController.getInstance().currentDocument()
						.removePageAtIndex(actualPage);
				horizontalPager.removeViewAt(actualPage);
				// The slot now shows the following page, so refresh the counter and the near
				// images for it.
				onScreenSwitched(actualPage);

				// reload the containers of all following pages:
				for (int i = actualPage; i < pageCount - 1; i++) {
					reloadPageContainer(i);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_mehrseiter);
		setupActionBar();

		// determine the screen-resolution:
		WindowManager wm = (WindowManager) getApplicationContext()
				.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// Display.getSize is only available from API 13, so older devices use getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// nutze die neue API
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		} else {
			screenWidth = display.getWidth(); // deprecated
		}
		
		
		// stelle die Größe der Actionleiste korrekt ein:
		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.mehrseiter_toolbar);
		ViewGroup.LayoutParams params = toolbar.getLayoutParams();
		// Toolbar height is 54/360 of the screen width, e.g. 108 px on a 720 px screen.
		params.height = (int)(54 * screenWidth / 360.0f);
		toolbar.setLayoutParams(params);
		toolbar.setBackgroundColor(Color.parseColor("#ff00adb5"));
		

		// prepare and setup the multiple-page scroll-screen:
		horizontalPager = (HorizontalPager) findViewById(R.id.horizontalPager);
		horizontalPager.setOnScreenSwitchListener(this);

		// set message no. of pages:
		textViewPageNumber = (TextView) findViewById(R.id.textView_page_number);

		// progressbar while adding a page:
		pbPageProgress = (ProgressBar) findViewById(R.id.pbPageProgress);
		pbPageProgress.setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mehrseiter, menu);
		return true;
	}

	@Override
	public void onDoubleTap(int pageID) {
		// The dialog cannot be cancelled. onPdfCreationFinished dismisses it.
		this.pdfProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.pdf_creation), true, false);
		
		LSPage page = LSDocumentController.getInstance()
				.currentDocument().getPageAtIndex(pageID);
		File pdfFile = LSImageController.getPagePreviewPDFFile(page);

		PDFCreator pdf = new PDFCreator(this, this.getSupportLoaderManager());
		pdf.createPdf(pdfFile.getPath(), page, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			// Handle your other action bar items...
			if (item.getItemId() == R.id.action_contrast) {
				toggleFilter(item);
				return true;
			} else if (item.getItemId() == R.id.action_delete) {
				deletePage(item);
				return true;
			} else if (item.getItemId() == R.id.action_settings) {
				startSortPages(item);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public void onPdfCreationFinished(String pdfPath, Exception e) {
		// Dismiss only while the dialog still has a window, and clear the field so it is not
		// dismissed twice.
		if (this.pdfProgressDialog != null
				&& this.pdfProgressDialog.getWindow() != null) {
			this.pdfProgressDialog.dismiss();
			this.pdfProgressDialog = null;
		}

		// On success the PDF opens in PreviewActivity. On failure the exception message is shown
		// instead.
		if (e == null) {
			Intent myIntent = new Intent(this, PreviewActivity.class);
			myIntent.putExtra(PreviewActivity.PDF_PATH_EXTRA, pdfPath);
			startActivity(myIntent);
		} else {
			Toast.makeText(this, e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onScreenSwitched(int screen) {
		LSDocumentController.getInstance().currentDocument()
				.setCurrentlyVisiblePageIndex(screen);
		int currentPage = LSDocumentController.getInstance().currentDocument()
				.getCurrentlyVisiblePageIndex();
		int numPages = LSDocumentController.getInstance().currentDocument()
				.pageCount();

		if (numPages > 0) {
			// update the page-counter (e.g. "1/2")
			textViewPageNumber.setText(String.format("%d / %d",
					(currentPage + 1), numPages));

		} else {
			textViewPageNumber.setText("");
		}

		// show only the nearest images:
		showOnlyNearestImages(currentPage, numPages);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {

			// first: delete all unconfirmed (= not yet saved) pages:
			if (LSDocumentController.getInstance().currentDocument() != null) {

				// Unconfirmed pages are removed first, so the pager is built only from the pages
				// that remain.
				LSDocumentController.getInstance().removeUnconfirmedPages();

				// load the Pages to the HorizontalPager:
				// only reload the page-Preview if neccessary
				boolean requiresReloading = false;
				// This runs every time the window regains focus. The pager is rebuilt only when it
				// is empty or the page order has changed.
				if (horizontalPager.getChildCount() == 0) {
					// the HorizontalPager is empty -> load the relevant page(s):
					requiresReloading = true;
				} else {
					// only reload if the page-order has changed:
					if (LSDocumentController.getInstance().currentDocument().pageOrderHasChanged) {
						requiresReloading = true;
						// reset the flag:
						LSDocumentController.getInstance().currentDocument().pageOrderHasChanged = false;
					}
				}
				
				if (requiresReloading) {
					//remove all old pages (they display only the Preview, but we want to
					//update it):
					horizontalPager.removeAllViews();
					
					
					// fill up the HorizontalPager with one container per page, so that each
					// page-index is mapped onto the correct LSPage-Object; pages without a
					// preview yet get a dummy container:
					if (horizontalPager.getChildCount() == 0) {
						
						for (int pageCounter = 0; pageCounter < LSDocumentController.getInstance().currentDocument().pageCount(); pageCounter++) {
							
								RelativeLayout pageContainer = getPageContainer(pageCounter);
								if (pageContainer == null) {
									pageContainer = getPageContainerDummy();
								}
								horizontalPager.addView(pageContainer);
						}
					}
				}
				
				if(horizontalPager.getChildCount() > 0){
					// Jump to the stored page without animation, then refresh the counter and the
					// near images for it.
					horizontalPager.setCurrentScreen(LSDocumentController
							.getInstance().currentDocument()
							.getCurrentlyVisiblePageIndex(), false);
					int currentPage = LSDocumentController.getInstance()
							.currentDocument().getCurrentlyVisiblePageIndex();
					onScreenSwitched(currentPage);
	
				}
			}
		}
	}

	public void saveDocument(View v) {
		this.pdfProgressDialog = ProgressDialog.show(this, "",
				getString(R.string.pdf_creation), true, false);
		
		
		// create List<LSPage> containing all pages:
		
		LSDocument doc = LSDocumentController.getInstance()
				.currentDocument();
		List<LSPage> pages = new ArrayList<LSPage>();
		for(int i = 0; i < doc.pageCount(); i++){
			pages.add(doc.getPageAtIndex(i));
		}
		
		
		// With no pages there is no PDF to create, so the dialog is closed again right away.
		if(pages.size() <= 0 ) {
			// nothing to create -> do not leave the progress dialog open:
			this.pdfProgressDialog.dismiss();
			this.pdfProgressDialog = null;
			return;
		}
		
		// Take the filePath of the first page (-> that lies within document of all pages):
		LSPage page = pages.get(0);
		
		
		File pdfFile = LSImageController.getPagePreviewPDFFile(page);

		PDFCreator pdf = new PDFCreator(this, this.getSupportLoaderManager());
		pdf.createPdf(pdfFile.getPath(), pages, this);
	}

	public void startSortPages(MenuItem v) {
		Intent myIntent = new Intent(this, PageSortActivity.class);
		startActivity(myIntent);
	}

	public void gotoLogin(MenuItem v) {
		Intent myIntent = new Intent(this, LoginActivity.class);
		startActivity(myIntent);
	}

	public void toggleFilter(MenuItem v) {

		// toggle filter:
		Thread filterThread = new Thread(new Runnable() {

			@Override
			public void run() {
				final int currentPage = LSDocumentController.getInstance()
						.currentDocument().getCurrentlyVisiblePageIndex();
				LSPage currentPageHandle = LSDocumentController.getInstance()
						.currentDocument().getPageAtIndex(currentPage);
				LSDocumentController.getInstance().toggleFilterApplied(
						currentPageHandle);

				runOnUiThread(new Runnable() {
					public void run() {
						reloadPageContainer(currentPage);
					}
				});
			}
		});
		filterThread.start();
	}


}
