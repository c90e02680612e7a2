/*
 * An ImageView that draws a document frame over its image: it darkens everything outside the
 * quadrilateral, outlines the quadrilateral and centers a pin bitmap on each corner. mappedPoint
 * turns frame coordinates into view pixels by scaling them to the drawable's size and then
 * applying the current image matrix, and the activity also uses it for hit testing. No overlay is
 * drawn until setAdjustmentFrame supplies a frame.
 */
package me.talledex.scanme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSVec2;

public class FrameAdjustmentView extends ImageView
{
	private LSFrame adjustmentFrame;	
	private Bitmap pin;
	
	public FrameAdjustmentView(Context context)
	{
		super(context);
		init();
	}

	public FrameAdjustmentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public FrameAdjustmentView(Context context, AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init()
	{
		pin = BitmapFactory.decodeResource(getResources(), R.drawable.pins);		
	}



	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
	}
	
	
	
	/**
	 * Scales a point from the frame's normalized photo size to the drawable's intrinsic pixel
	 * size, and needs a drawable to be set. For example, a norm size of (1, 1.5), a 540x810
	 * drawable and the point (0.5, 0.75) give (270, 405).
	 */
	public LSVec2 normedPoint(LSFrame frame, LSVec2 pt)
	{		
		Drawable d = getDrawable();
		int xSize = d.getIntrinsicWidth();
		int ySize = d.getIntrinsicHeight();
		
		
		LSVec2 normFotoSize = frame.getNormFotoSize();
		
		return new LSVec2(xSize*pt.x/normFotoSize.x, ySize*pt.y/normFotoSize.y);
	}
	
	/**
	 * The result depends on the current image matrix, so it follows the rotation and zoom
	 * animations frame by frame.
	 */
	public LSVec2 mappedPoint(LSFrame frame, LSVec2 pt)
	{
		LSVec2 mappedPt = normedPoint(frame ,pt);
		
		float[] vec = new float[]{mappedPt.x, mappedPt.y};
		Matrix trafoMat = getImageMatrix();
		trafoMat.mapPoints(vec);
		
		return new LSVec2(vec[0], vec[1]);
	}
	
	/**
	 * Converts 2 dp to whole pixels; at a density of 3.0 this gives 6.
	 */
	public float getBorderWidth()
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{	
		super.onDraw(canvas);
		
		if(adjustmentFrame != null) {	
		
			Paint paint = new Paint();
			paint.setAntiAlias(true);		
			
			Path backgroundPath = new Path();
			backgroundPath.moveTo(0, 0);
			backgroundPath.lineTo(getWidth(), 0); 
			backgroundPath.lineTo(getWidth(), getHeight());
			backgroundPath.lineTo(0, getHeight());
			backgroundPath.lineTo(0, 0);
			backgroundPath.close();
						
			Path frameBackground = new Path();
			// With the even-odd fill rule, the full-view rectangle plus the frame leaves a hole
			// inside the frame, so only the area outside it is dimmed to half-transparent black.
			frameBackground.setFillType(Path.FillType.EVEN_ODD);
			frameBackground.addPath(backgroundPath);
			
			LSVec2 trPt = mappedPoint(adjustmentFrame, adjustmentFrame.getCornerTopRight());
			LSVec2 blPt = mappedPoint(adjustmentFrame, adjustmentFrame.getCornerBottomLeft());
			LSVec2 brPt = mappedPoint(adjustmentFrame, adjustmentFrame.getCornerBottomRight());
			LSVec2 tlPt = mappedPoint(adjustmentFrame, adjustmentFrame.getCornerTopLeft());		
			
			Path framePath = new Path();
			framePath.moveTo(tlPt.x, tlPt.y);
			framePath.lineTo(trPt.x, trPt.y); 
			framePath.lineTo(brPt.x, brPt.y);
			framePath.lineTo(blPt.x, blPt.y);
			framePath.lineTo(tlPt.x, tlPt.y);
			
			framePath.close();
			
			frameBackground.addPath(framePath);		
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(0x7F, 0x00, 0x00, 0x00));
			
			canvas.drawPath(frameBackground, paint);
			
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getContext().getResources().getColor(R.color.frame_choice_3));
			
		
			paint.setStrokeWidth(getBorderWidth());
				
			canvas.drawPath(framePath, paint);
			
			
			// Half the pin's width is used for both the x and y offsets to center the pin on each
			// corner.
			float pinRadius = pin.getWidth()/2f;
		    canvas.drawBitmap(pin, tlPt.x-pinRadius, tlPt.y-pinRadius, paint);
			canvas.drawBitmap(pin, trPt.x-pinRadius, trPt.y-pinRadius, paint);
			canvas.drawBitmap(pin, blPt.x-pinRadius, blPt.y-pinRadius, paint);
			canvas.drawBitmap(pin, brPt.x-pinRadius, brPt.y-pinRadius, paint);
		}
		
		return;
	}

	public LSFrame getAdjustmentFrame()
	{
		return adjustmentFrame;
	}

	public void setAdjustmentFrame(LSFrame adjustmentFrame)
	{
		this.adjustmentFrame = adjustmentFrame;
		invalidate();
	}
	
	
}
