package me.talledex.scanme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSVec2;

/**
 * Shows the photo preview zoomed onto the detected frames and lets the user pick one, then opens
 * FrameAdjustmentActivity.
 */
public class FrameChoiceActivity extends Activity {
    private float previewScaleFactor = 1.0f;	

	LSFrame myFrame1;
	LSFrame myFrame2;
	LSFrame myFrame3;
	
	/**
	 * Diese View wird über photoImage gelegt und enthält die Zeichnungen der erkannten Ränder.
	 */
	private FrameChoiceView frameChoiceView;
	
	/**
	 * Anzahl der erkannten Ränder.
	 */
	private int num_frames;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff00adb5")));
		}
	}
	
	/**
	 * photoImage ist unsere Vorschau für aufgenommenes Dokument.
	 */
	ImageView photoImage;
	
	/**
	 * onClick-Callback wenn man den ersten Rand wählt. Es wird eine Kopie des Randes abgespeichert und im die nächste Activity gewechselt.
	 */
    public void chooseFrame1(View view){
		// If there are fewer frames than this button's position, the guard skips get().
		// chosenFrame then keeps its earlier value, and the next activity still starts.
		Intent adjustmentIntent = new Intent(FrameChoiceActivity.this, FrameAdjustmentActivity.class);
		//set the first frame as the chosen one
		if (num_frames >= 1)
		LSDocumentController.getInstance().chosenFrame = new LSFrame(LSDocumentController.getInstance().detectedFrames.get(0));
		startActivity(adjustmentIntent);
	}
	/**
	 * onClick-Callback wenn man den zweiten Rand wählt. Es wird eine Kopie des Randes abgespeichert und im die nächste Activity gewechselt.
	 */
	public void chooseFrame2(View view){
		Intent adjustmentIntent = new Intent(FrameChoiceActivity.this, FrameAdjustmentActivity.class);
		//set the second frame as the chosen one
		if (num_frames >= 2)
		LSDocumentController.getInstance().chosenFrame = new LSFrame(LSDocumentController.getInstance().detectedFrames.get(1));
		startActivity(adjustmentIntent);
	}
	/**
	 * onClick-Callback wenn man den dritten Rand wählt. Es wird eine Kopie des Randes abgespeichert und im die nächste Activity gewechselt.
	 */
	public void chooseFrame3(View view){
		Intent adjustmentIntent = new Intent(FrameChoiceActivity.this, FrameAdjustmentActivity.class);
		//set the third frame as the chosen one
		if (num_frames >= 3)
		LSDocumentController.getInstance().chosenFrame = new LSFrame(LSDocumentController.getInstance().detectedFrames.get(2));
		startActivity(adjustmentIntent);
	}
	
	/**
     * Das Dokument zuerst um 90° drehen. Danach befinden wir uns im Preview und bewegen sie anschließend wieder zurück.
     * Damit wirkt es wie 90° Drehung in der Preview.
     */
    public void drehen(MenuItem item) {    	
    	
		// The target zoom is computed before the frame is rotated. It goes into zoomTrafo only
		// when the animation below has finished.
		myFrame1.calcNewZoomTrafoAfterRotation();
		myFrame1.rotateBy90Degrees();

		final Interpolator interpolator = new AccelerateDecelerateInterpolator();  
		final long startTime = System.currentTimeMillis();
		// The animation runs 175 ms. At about 87 ms, t is 0.5 and the interpolator also returns
		// 0.5.
		final int durationMillis = 350 / 2;
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				long elapsedTime = System.currentTimeMillis() - startTime;
				float t = (float) elapsedTime / durationMillis;
		
				// Clamping is what ends the loop. Above 1 the accelerate-decelerate curve falls
				// back below 1 (t = 1.2 gives about 0.9), so the runnable would keep reposting.
				if (t > 1.0f) {
					t = 1.0f;
				}			
				float zeit = interpolator.getInterpolation(t);				
						
				myFrame1.calcRotationTrafoPrev(zeit);				
				photoImage.setImageMatrix(myFrame1.getRotatedPhotoMatrix(zeit, 0f, previewScaleFactor));
				
				if (zeit < 1.0f) {
					// Each pass reposts itself to the view's message queue, giving one step per
					// UI-thread turn until zeit reaches 1.
					photoImage.post(this);	// recursive call
				} else {
					myFrame1.zoomTrafo = myFrame1.newZoomTrafoAfterRotation;
				} 							
			}
		};
		photoImage.post(r);
	}		
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rahmen_wahl);
		
		setupActionBar();
		
        
        //getting the width of the layout
		WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		int width;				
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists from API 13; older versions fall back to getWidth.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
		    Point size = new Point();
		    display.getSize(size);  
		    width = size.x;
		} else {
		    
		    width = display.getWidth();
		}		        	     
        
        
        
        // Requires at least two detected frames, because get(1) is unconditional and throws
        // IndexOutOfBoundsException otherwise. A third frame is read only when exactly three
        // exist.
        this.num_frames = LSDocumentController.getInstance().detectedFrames.size();
        myFrame1 = LSDocumentController.getInstance().detectedFrames.get(0);
        myFrame2 = LSDocumentController.getInstance().detectedFrames.get(1);
        if (num_frames == 3)
        	myFrame3 = LSDocumentController.getInstance().detectedFrames.get(2);
        photoImage = (ImageView)findViewById(R.id.imageView_foto); 
        frameChoiceView = (FrameChoiceView)findViewById(R.id.frameChoiceView);                
 
    	Bitmap previewBitmap = LSImageController.loadPhotoPreview(LSDocumentController.getInstance().currentDocument().newestPage());
    	photoImage.setImageBitmap(previewBitmap);
    	// This is the ratio of 1080 to the preview bitmap width, so a 540 px wide bitmap gives
    	// 2.0. It is passed to every matrix computed for photoImage.
    	previewScaleFactor = 1080.0f / previewBitmap.getWidth();
    	Log.d("CameraActivity", "previewScaleFactor " + previewScaleFactor);
    	
		//******************************Design*********************************************************************************//
		RelativeLayout rahmen_wahl_toolbar = (RelativeLayout)findViewById(R.id.rahmen_wahl_toolbar);        
		ViewGroup.LayoutParams params = rahmen_wahl_toolbar.getLayoutParams();
		// Toolbar height is 54/360 of the screen width in integer pixels, so a 1080 px wide screen
		// gives 162 px.
		params.height=(int)((54*width)/360);
		rahmen_wahl_toolbar.setLayoutParams(params);			 
		rahmen_wahl_toolbar.setBackgroundColor(Color.parseColor("#ff00adb5"));
		// With three frames the inflated toolbar stays as is. With two, its first row loses the
		// child at index 2.
		if (num_frames == 2)
		{
			LinearLayout linear = (LinearLayout)rahmen_wahl_toolbar.getChildAt(0);			
			linear.removeViewAt(2);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rahmen_wahl, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
		    return true;
		}
		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * Sobald die Views ihre Größe besitzen, wird die Vorschau auf das Dokument reingezoomed,
	 * sodass die erkannten Ränder zu sehen sind.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		// Runs on every focus gain and loss, whatever hasFocus is. By then layout has given
		// photoImage its size, which it still lacks in onCreate.
		int width = photoImage.getWidth();
		int height = photoImage.getHeight();
		myFrame1.updatePreviewSize(new LSVec2(width, height));
		
		// For each frame: set the full rotation state (1), then a zoom fitting that frame's
		// corners. Frame 1 is drawn once with it.
		myFrame1.calcRotationTrafoPrev(1.f);
		myFrame1.calcNewZoomTrafoAfterCornerMovement();
		myFrame1.zoomTrafo = myFrame1.newZoomTrafoAfterCornerMovement;
		photoImage.setImageMatrix(myFrame1.getRotatedPhotoMatrix(0.f, 0f, previewScaleFactor));
		
		myFrame2.updatePreviewSize(new LSVec2(width, height));
		myFrame2.calcRotationTrafoPrev(1.f);
		myFrame2.calcNewZoomTrafoAfterCornerMovement();
		myFrame2.zoomTrafo = myFrame2.newZoomTrafoAfterCornerMovement;
		
		if (num_frames == 3)
		{
			myFrame3.updatePreviewSize(new LSVec2(width, height));
			myFrame3.calcRotationTrafoPrev(1.f);
			myFrame3.calcNewZoomTrafoAfterCornerMovement();
			myFrame3.zoomTrafo = myFrame3.newZoomTrafoAfterCornerMovement;

		}				
		
		// With two frames, myFrame2 is passed twice so the same three-frame computation applies.
		if (num_frames == 3)
			LSFrame.calcNewZoomTrafoAfterCornerMovement(myFrame1, myFrame2, myFrame3);		
		else LSFrame.calcNewZoomTrafoAfterCornerMovement(myFrame1, myFrame2, myFrame2);
				
		// Zoom parameter 1 draws the joint zoom in full. The zoomTrafo updates below make it the
		// starting point for later animations.
		photoImage.setImageMatrix(myFrame1.getRotatedPhotoMatrix(0.f, 1.f, previewScaleFactor));		
		
		myFrame1.zoomTrafo = myFrame1.newZoomTrafoAfterCornerMovement;
		myFrame2.zoomTrafo = myFrame2.newZoomTrafoAfterCornerMovement;
		if (num_frames == 3)
			myFrame3.zoomTrafo = myFrame3.newZoomTrafoAfterCornerMovement;
		
	        ///////////////zoom ended //////////////////////////////
		frameChoiceView.setRelatedImageView(photoImage);
		frameChoiceView.setDetectedFrames(LSDocumentController.getInstance().detectedFrames);
	}
	
	/**
	 * Animates over 90 ms from the current zoom to the zoom covering all frames, with the same
	 * clamping and reposting as drehen.
	 */
	public void updateFrame()
	{
		if (num_frames == 3)
			LSFrame.calcNewZoomTrafoAfterCornerMovement(myFrame1, myFrame2, myFrame3);		
		else LSFrame.calcNewZoomTrafoAfterCornerMovement(myFrame1, myFrame2, myFrame2);
		
		final Interpolator interpolator = new AccelerateDecelerateInterpolator();  
		final long startTime = System.currentTimeMillis();
		final int durationMillis = 90;
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				long elapsedTime = System.currentTimeMillis() - startTime;
				float t = (float) elapsedTime / durationMillis;
		
				if (t > 1.0f) {
					t = 1.0f;
				}			
				float zeit = interpolator.getInterpolation(t);				
				
				photoImage.setImageMatrix(myFrame1.getRotatedPhotoMatrix(0.f, zeit, previewScaleFactor));						
				
				if (zeit < 1.0f) {
					photoImage.post(this);	// recursive call	
				} 
				else
				{
					myFrame1.zoomTrafo = myFrame1.newZoomTrafoAfterCornerMovement;
					myFrame2.zoomTrafo = myFrame2.newZoomTrafoAfterCornerMovement;
					if (num_frames == 3)
						myFrame3.zoomTrafo = myFrame3.newZoomTrafoAfterCornerMovement;					
				}
			}							
		};
		photoImage.post(r);
	}
	

}
