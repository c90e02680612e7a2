/*
 * Lets the user drag the four corners of a document frame over a photo preview, with a round
 * magnifier showing the area around the corner being dragged. onCreate copies the chosen frame
 * from the document controller, loads the preview bitmap and installs a touch listener. A press
 * picks the nearest corner and shows the magnifier, a move updates the frame and may slide the
 * magnifier away, and a release starts an animated re-zoom. onWindowFocusChanged passes the view
 * size to the frame and installs the first image matrix and the frame into the view. Rotation and
 * corner updates both animate by reposting a Runnable until an eased value reaches 1, then commit
 * the pending zoom transform.
 */
package me.talledex.scanme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSVec2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

public class FrameAdjustmentActivity extends Activity
{
	private static final int ZOOM_SCALE = 2;
	/**
	 * Gaps in dp between the magnifier and the top and side edges of the photo view;
	 * updateZoomPosition converts them to pixels.
	 */
	private static final int ZOOM_PADDING_VERTICAL_DP = 42;
	private static final int ZOOM_PADDING_HORIZONTAL_DP = 8;
	
	private FrameAdjustmentView photoImage;
	private ImageView zoomedView;
	private ViewGroup zoomedViewHolder;
	private Bitmap previewBitmap;
	/**
	 * Set in onCreate to 1080 divided by the preview bitmap width and passed to every
	 * getRotatedPhotoMatrix call. For example, a 540-pixel-wide preview gives 2.
	 */
	private float previewScaleFactor = 1f;
	/**
	 * The dragged corner in frame coordinates. It stays null until the first press, and while it
	 * is null no magnifier bitmap is built.
	 */
	private LSVec2 currentCorner;
	/**
	 * Two candidate magnifier centers, one near the top-left and one near the top-right of the
	 * photo view, built on first use.
	 */
	private List<LSVec2> zoomPositions;
	
	/**
	 * True while the magnifier slides, so that zoomPositionShouldBeChanged does not start a second
	 * slide during the first.
	 */
	private boolean zoomPositionChangeInProgress;

	LSFrame adjustedFrame;
	/**
	 * One-based corner index from 1 to 4, as returned by findNearestCorner.
	 */
	private int currentCornerNumber;
	private static final String TAG = FrameAdjustmentActivity.class.getSimpleName();

	/**
	 * The zoom transform for after the turn is computed before the frame rotates. The magnifier
	 * matrix changes at once, while the photo matrix is animated over 175 ms.
	 */
	public void drehen(MenuItem item) {
		adjustedFrame.calcNewZoomTrafoAfterRotation();
		adjustedFrame.rotateBy90Degrees();
		
		zoomedView.setImageMatrix(getZoomedRotationMatrix());
		
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		photoImage.post(new Runnable() {
			@Override
			public void run() {
				// Elapsed time divided by 175 ms, clamped to 1. For example, 87 ms gives about 0.5
				// before the accelerate-decelerate curve is applied.
				float linearInterpolationValue = (float)(System.currentTimeMillis() - startTime)/175.0f;
				if(linearInterpolationValue > 1) {
					linearInterpolationValue = 1;
				}
				
				float actualInterpolationValue = interpolator.getInterpolation(linearInterpolationValue);
				adjustedFrame.calcRotationTrafoPrev(actualInterpolationValue);
				Matrix rotation = adjustedFrame.getRotatedPhotoMatrix(actualInterpolationValue, 0, previewScaleFactor);
				
				photoImage.setImageMatrix(rotation);
				
				// Reposts itself on every run until the curve reaches 1. Only then is the
				// precomputed zoom transform committed, so the frames in between still use the old
				// zoomTrafo.
				if(actualInterpolationValue < 1) {
					photoImage.post(this);
				} else {
					adjustedFrame.zoomTrafo = adjustedFrame.newZoomTrafoAfterRotation;
				}			
			}
		});
	}

	/**
	 * Turns the magnifier content by the negative of the frame's orientation angle, around the
	 * magnifier's center.
	 */
	private Matrix getZoomedRotationMatrix()
	{
		Matrix rotation = new Matrix();
		rotation.postRotate(-adjustedFrame.getOrientationAngle(), zoomedView.getWidth()/2, zoomedView.getHeight()/2);
		
		return rotation;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rahmen_korrektur);
		setupActionBar();
		
		// The display width is used only to size the toolbar below.
		Display display = ((WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			displayWidth = size.x;
		} else {
			displayWidth = display.getWidth();
		}
		
		
		adjustedFrame = new LSFrame();
		adjustedFrame.setupTrafos();
		
		if(LSDocumentController.getInstance().chosenFrame != null) {
			adjustedFrame = new LSFrame(LSDocumentController.getInstance().chosenFrame);
		} else {
			adjustedFrame = new LSFrame();
		}
		
		photoImage = (FrameAdjustmentView)findViewById(R.id.imageView_foto);
		zoomedView = (ImageView)findViewById(R.id.zoomedImageView);
		zoomedView.setScaleType(ImageView.ScaleType.MATRIX);
		zoomedViewHolder = (ViewGroup)findViewById(R.id.zoomedViewHolder);
		zoomedViewHolder.setVisibility(View.INVISIBLE);
		
		// Preview of the newest page of the current document; the photo view and the magnifier
		// both draw from this bitmap.
		previewBitmap = LSImageController.loadPhotoPreview(LSDocumentController.getInstance().currentDocument().newestPage());
		photoImage.setImageBitmap(previewBitmap);
		previewScaleFactor = 1080f/previewBitmap.getWidth();
		
		RelativeLayout toolbar = (RelativeLayout)findViewById(R.id.rahmen_korrektur_toolbar);
	    ViewGroup.LayoutParams params = toolbar.getLayoutParams();
	    // The toolbar height scales at 54 px for every 360 px of display width. For example, a
	    // 1080-pixel-wide display gives 162.
	    int toolbarHeight = (int)(54*displayWidth/360.0f);
	    params.height = toolbarHeight;
	    toolbar.setLayoutParams(params);
	    toolbar.setBackgroundColor(Color.parseColor("#ff00adb5"));

		photoImage.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					LSVec2 pt = new LSVec2(event.getX(), event.getY());
					adjustedFrame.handleTouchMovedWithPoint(pt);
					
					// The magnifier moves only when the dragged corner has come under it.
					if(zoomPositionShouldBeChanged()) {
						updateZoomPosition(true);
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					LSVec2 pt = new LSVec2(event.getX(), event.getY());
					// The nearest corner is found by screen distance before the frame is told
					// about the touch. The magnifier is then placed without animation.
					currentCornerNumber = findNearestCorner(pt);
					adjustedFrame.handleTouchBeganWithPoint(pt);
					adjustedFrame.setCurrentCorner(currentCornerNumber);
					currentCorner = adjustedFrame.getCorner(currentCornerNumber);
					
					updateZoomPosition(false);
					
					zoomedViewHolder.setVisibility(View.VISIBLE);
				} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					// Releasing or cancelling the touch animates the re-zoom to the new corner
					// positions and hides the magnifier.
					updateFrame();
					zoomedViewHolder.setVisibility(View.INVISIBLE);
				}

				// Redraws the overlay. Once a corner has been picked, the magnifier bitmap is
				// rebuilt on every touch event.
				photoImage.invalidate();
				if(currentCorner != null) {
					zoomedView.setImageBitmap(getZoomedBitmap());
				}
				return true;
			}
		});
	}

	/**
	 * Moves the magnifier holder to the candidate center farthest from the corner's screen
	 * position. The candidates are computed from view sizes on the first call, and later size
	 * changes do not rebuild them.
	 */
	private void updateZoomPosition(boolean shouldAnimate)
	{
		if(zoomPositions == null) {
			int zoomPadX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ZOOM_PADDING_HORIZONTAL_DP, getResources().getDisplayMetrics());
			int zoomPadY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ZOOM_PADDING_VERTICAL_DP, getResources().getDisplayMetrics());
			
			zoomPositions = Arrays.asList(new LSVec2(zoomPadX + zoomedViewHolder.getWidth()/2, zoomPadY + zoomedViewHolder.getHeight()/2), new LSVec2(photoImage.getWidth() - zoomedViewHolder.getWidth()/2 - zoomPadX, zoomPadY + zoomedViewHolder.getHeight()/2));
		}
		
		final LSVec2 pt = photoImage.mappedPoint(adjustedFrame, currentCorner);
		final LSVec2 zoomPosition = new LSVec2(0, 0);
		float maxDist = 0;
		for (LSVec2 possiblePosition : zoomPositions)
		{
			float dist = LSVec2.getDist(pt, possiblePosition);
			// Because the comparison is strict and maxDist starts at 0, zoomPosition stays at (0,
			// 0) when both distances are 0.
			if(dist > maxDist) {
				maxDist = dist;
				zoomPosition.assign(possiblePosition.x - zoomedViewHolder.getWidth()/2, possiblePosition.y - zoomedViewHolder.getHeight()/2);
			}
		}
		
		if(shouldAnimate) {					
			zoomPositionChangeInProgress = true;			
			// The offsets are relative to the holder's current X and Y. fillAfter keeps the holder
			// at its end position until onAnimationEnd moves it there for real and clears the
			// animation, so the offset is not applied twice.
			TranslateAnimation slideAnimation = new TranslateAnimation(0, zoomPosition.x-zoomedViewHolder.getX(), 0, zoomPosition.y-zoomedViewHolder.getY());
			
			slideAnimation.setFillAfter(true);
		    slideAnimation.setDuration(250);
		    slideAnimation.setAnimationListener(new Animation.AnimationListener()
			{
				
				@Override
				public void onAnimationStart(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					zoomPositionChangeInProgress = false;
					zoomedViewHolder.setX(zoomPosition.x);
					zoomedViewHolder.setY(zoomPosition.y);
					zoomedViewHolder.clearAnimation();
				}
			});
		    
		    zoomedViewHolder.startAnimation(slideAnimation);
		} else {
			zoomedViewHolder.setX(zoomPosition.x);
			zoomedViewHolder.setY(zoomPosition.y);
		}
	}
	
	/**
	 * Returns true when the corner's screen point lies inside the circle of half the holder's
	 * width around the holder's center. Always returns false while a slide is running.
	 */
	private boolean zoomPositionShouldBeChanged(){
		if(zoomPositionChangeInProgress) return false; 
		
		LSVec2 pt = photoImage.mappedPoint(adjustedFrame, currentCorner);
		LSVec2 center = new LSVec2(zoomedViewHolder.getX() + zoomedViewHolder.getWidth()/2, zoomedViewHolder.getY() + zoomedViewHolder.getHeight()/2);
		
		float radius = zoomedViewHolder.getWidth()/2;
		
		if(LSVec2.getDist(pt, center) <= radius) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Paints a gray disk, then draws the preview with SRC_IN so the image shows only inside the
	 * disk. The source rectangle is half the magnifier's size, so the content appears twice as
	 * large.
	 */
	private Bitmap getZoomedBitmap()
	{
		if(currentCorner == null) return null;
		
		Bitmap zoomedBitmap = Bitmap.createBitmap(zoomedView.getWidth(),
				zoomedView.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(zoomedBitmap);
		final int color = Color.argb(0xFF, 0x4D, 0x4D,
				0x4D);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Clears to transparent so that everything outside the disk stays see-through.
		canvas.drawARGB(0x00, 0x00, 0x00, 0x00);
		paint.setColor(color);
		
		canvas.drawCircle(zoomedView.getWidth()/2, zoomedView.getHeight()/2,
				zoomedView.getWidth()/2, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		Rect source = getZoomedRect();
		Rect destination = new Rect(0, 0, zoomedView.getWidth(), zoomedView.getHeight());
		
		canvas.drawBitmap(previewBitmap, source, destination, paint);

		drawCurrentCornerOnZoomedBitmap(canvas);
		
		return zoomedBitmap;
	}

	/**
	 * Draws a small ring at the magnifier center and two strokes pointing toward the neighbouring
	 * corners. Each stroke runs from twice the border width out to the magnifier's radius.
	 */
	private void drawCurrentCornerOnZoomedBitmap(Canvas canvas)
	{
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		LSVec2 center = currentCorner;
		LSVec2 a;
		LSVec2 b;
		
		a = adjustedFrame.getCorner(shiftCorner(currentCornerNumber, -1));
		a = new LSVec2(a.x-center.x, a.y-center.y);
		b = adjustedFrame.getCorner(shiftCorner(currentCornerNumber, 1));
		b = new LSVec2(b.x-center.x, b.y-center.y);
		
		float radius = zoomedView.getWidth() / 2;
		float minDist = 2*photoImage.getBorderWidth();
		
		LSVec2 zoomedCenter = new LSVec2(zoomedView.getWidth()/2, zoomedView.getHeight()/2);
		
		Path path = new Path();
		a.normalize();
		a.multWithScalar(minDist);
		path.moveTo(zoomedCenter.x+a.x, zoomedCenter.y+a.y);
		// Normalizes again because the vector was just scaled to minDist; the end point needs a
		// unit direction.
		a.normalize();
		a.multWithScalar(radius);
		path.lineTo(zoomedCenter.x+a.x, zoomedCenter.y+a.y);
		
		b.normalize();
		b.multWithScalar(minDist);
		path.moveTo(zoomedCenter.x+b.x, zoomedCenter.y+b.y);
		b.normalize();
		b.multWithScalar(radius);
		path.lineTo(zoomedCenter.x+b.x, zoomedCenter.y+b.y);
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(photoImage.getBorderWidth());
		paint.setColor(getResources().getColor(R.color.frame_choice_3));
		canvas.drawPath(path, paint);
		
		canvas.drawCircle(zoomedCenter.x, zoomedCenter.y, minDist, paint);
	}

	/**
	 * Steps cyclically through 1 to 4: shifting 4 by 1 gives 1, and shifting 1 by -1 gives 4.
	 * Larger shifts repeat single steps, so shiftCorner(3, 2) goes to 4 and then to 1.
	 */
	private int shiftCorner(int i, int shift)
	{
		switch (shift)
		{
		case 1:
			if (i < 4) return i+1;
			else return 1;
		case 0:
			return i;
		case -1:
			if(i > 1) return i-1;
			else return 4;
		default:
			for(int n = 0; n < Math.abs(shift); ++n) {
				i = shiftCorner(i, (int)Math.signum(shift));
			}
			return i;
		}
	}

	/**
	 * Maps the corner from the normalized photo size to preview-bitmap pixels, then centers a
	 * rectangle half the magnifier's size on it. For example, a 200x200 magnifier and a corner at
	 * pixel (300, 400) give Rect(250, 350, 350, 450).
	 */
	private Rect getZoomedRect()
	{
		int width = previewBitmap.getWidth();
		int height = previewBitmap.getHeight();
		LSVec2 normFotoSize = adjustedFrame.getNormFotoSize();
		
		int left = Math.round(width*currentCorner.x/normFotoSize.x - zoomedView.getWidth()/4);
		int top = Math.round(height*currentCorner.y/normFotoSize.y - zoomedView.getHeight()/4);
		
		return new Rect(left, top, left+zoomedView.getWidth()/2, top+zoomedView.getHeight()/2);
	}

	/**
	 * Compares the screen distances of the four mapped corners. On a tie the lower index is kept.
	 */
	private int findNearestCorner(LSVec2 pt)
	{
		float minDist = Float.MAX_VALUE;
		int nearestCorner = 0;
		
		for (int i = 1; i <= 4; i++)
		{
			LSVec2 corner = adjustedFrame.getCorner(i);
			corner = photoImage.mappedPoint(adjustedFrame, corner);
			float dist = LSVec2.getDist(pt, corner);
			if(dist < minDist) {
				minDist = dist;
				nearestCorner = i;
			}
		}
		
		return nearestCorner;
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ff00adb5")));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rahmen_korrektur, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			onBackPressed();
			return true;
		}

		if (item.getItemId() == R.id.action_rotate)
		{
			this.drehen(item);
			return true;
		} 
		

		return super.onOptionsItemSelected(item);
	}

	public void useFrame(View v)
	{
		LSDocumentController.getInstance().initFilterSettingsForNewestPage(adjustedFrame, false);
		startActivity(new Intent(this, DocumentActivity.class));
	}

	/**
	 * Runs on both gaining and losing focus, and each call recomputes the preview size and
	 * matrices from the current view size.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		int width = photoImage.getWidth();
		int height = photoImage.getHeight();
		
		adjustedFrame.updatePreviewSize(new LSVec2(width, height));
		
		adjustedFrame.calcRotationTrafoPrev(1);
		adjustedFrame.calcNewZoomTrafoAfterCornerMovement();
		// The zoom transform is committed at once, with no animation, and both progress arguments
		// below are 0.
		adjustedFrame.zoomTrafo = adjustedFrame.newZoomTrafoAfterCornerMovement;
		
		Matrix rotation = adjustedFrame.getRotatedPhotoMatrix(0, 0, previewScaleFactor);
		
		photoImage.setImageMatrix(rotation);	
		photoImage.setAdjustmentFrame(adjustedFrame);
	}
	
	/**
	 * Writes the image as a quality-100 JPEG under imgcache in the external cache directory.
	 * Exceptions, such as a missing imgcache directory, are printed and not rethrown.
	 */
	public void saveJPEG(Bitmap image, String filePath) {

		File root = this.getExternalCacheDir();
		File file = new File(new File(root, "imgcache"), filePath);
		
		try {
			FileOutputStream out = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like the rotation animation, but lasts 90 ms and drives the second progress argument
	 * of getRotatedPhotoMatrix.
	 */
	public void updateFrame(){
		adjustedFrame.calcNewZoomTrafoAfterCornerMovement();
		
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		final long startTime = System.currentTimeMillis();
		photoImage.post(new Runnable() {
			@Override
			public void run() {
				float linearInterpolationValue = (float)(System.currentTimeMillis() - startTime)/90.0f;
				if(linearInterpolationValue > 1) {
					linearInterpolationValue = 1;
				}			
				
				float actualInterpolationValue = interpolator.getInterpolation(linearInterpolationValue);
						
				photoImage.setImageMatrix(adjustedFrame.getRotatedPhotoMatrix(0, actualInterpolationValue, previewScaleFactor));
				
				if(actualInterpolationValue < 1) {
					photoImage.post(this);
				} else {
					adjustedFrame.zoomTrafo = adjustedFrame.newZoomTrafoAfterCornerMovement;
				}			
				
			}
		});
	}
}
