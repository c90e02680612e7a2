/*
 * Draws the outline of every detected frame on top of the photo ImageView, so the user can compare
 * the candidates. A caller hands in the ImageView with setRelatedImageView and the frame list with
 * setDetectedFrames; onDraw does nothing until both are set. Each corner is moved from the frame's
 * photo coordinates into view coordinates through the ImageView's drawable size and current image
 * matrix, so the outlines follow any zoom or rotation applied to the image.
 */
package me.talledex.scanme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSVec2;

import java.util.List;

/**
 * Diese Klasse zeichnet das Polygon einer Frame an die Position in photoImage. 
 */
public class FrameChoiceView extends View {
    private static final int BORDER_WIDTH_STEP = 2;

	public FrameChoiceView(Context context) {
		super(context);
		
	}

	public FrameChoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		

	}

	public FrameChoiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		

	}
	
	/**
	 * Stroke width grows with the offset: offset 0 gives 2dp, 1 gives 4dp, 2 gives 6dp, then
	 * rounded to whole pixels for the display density.
	 */
	private int getBorderWidth(int offset) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_WIDTH_STEP * (offset + 1), getResources().getDisplayMetrics()));
	}
	
	
	/**
	 * Offsets 0, 1 and 2 map to the colors frame_choice_3, frame_choice_2 and frame_choice_1 in
	 * reverse order; any other offset gets transparent, so a fourth frame would not be visible.
	 */
	private int getColor(int offset){
        Resources res = this.getContext().getResources();
	switch(offset){
		case 0:
			return res.getColor(R.color.frame_choice_3);
		case 1:
			return res.getColor(R.color.frame_choice_2);
		case 2:
			return res.getColor(R.color.frame_choice_1);
		}
		return res.getColor(android.R.color.transparent);
	}
	
	/**
	 * The corner is first scaled from the frame's normalised photo size to the drawable's
	 * intrinsic size, then mapped by the image matrix. For example, x = 500 with a photo width of
	 * 1000 and a drawable width of 2000 becomes 1000 before the matrix applies.
	 */
	private LSVec2 mappedPoint(LSFrame frame, LSVec2 pt) {
		Drawable drawable = photoImage.getDrawable();
		int dwidth = drawable.getIntrinsicWidth();
		int dheight = drawable.getIntrinsicHeight();
		LSVec2 previewSize = frame.getNormFotoSize();
		float[] mappedPoint = {pt.x * dwidth / previewSize.x, pt.y * dheight / previewSize.y};
		photoImage.getImageMatrix().mapPoints(mappedPoint);
		return new LSVec2(mappedPoint[0], mappedPoint[1]);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		if (detectedFrames != null && photoImage != null) {
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.STROKE);
			
			// The loop runs backwards, so frame 0 is drawn last and lies on top with the thinnest
			// line, while the wider outlines drawn earlier still show around it.
			for (int offsetFrame = detectedFrames.size()-1; offsetFrame >= 0; offsetFrame--)
			{
				LSFrame frame = detectedFrames.get(offsetFrame);
				LSVec2 rightUp = mappedPoint(frame, frame.getCornerTopRight());
				LSVec2 leftDown = mappedPoint(frame, frame.getCornerBottomLeft());
				LSVec2 rightDown = mappedPoint(frame, frame.getCornerBottomRight());
				LSVec2 leftUp = mappedPoint(frame, frame.getCornerTopLeft());
				paint.setColor(getColor(offsetFrame));
				paint.setStrokeWidth(getBorderWidth(offsetFrame));
				
				Path path = new Path();
				path.moveTo(leftUp.x, leftUp.y);
				path.lineTo(rightUp.x, rightUp.y);
				path.lineTo(rightDown.x, rightDown.y);
				path.lineTo(leftDown.x, leftDown.y);
				// After closing the quad, the path goes on to rightUp once more, so the top-left
				// corner becomes a joined vertex like the other corners rather than two open line
				// ends.
				path.lineTo(leftUp.x, leftUp.y);
				path.lineTo(rightUp.x, rightUp.y);
				canvas.drawPath(path, paint);
			}
		}
	}
	
	private List<LSFrame> detectedFrames;
	
	/** the image view showing the underlying scan. we need it self for size and matrix **/
	private ImageView photoImage;

	/**
	 * Triggers a redraw; setRelatedImageView does not, so the image view should be set first.
	 */
	public void setDetectedFrames(List<LSFrame> detectedFrames) {
		this.detectedFrames = detectedFrames;
		invalidate();
	}

	public void setRelatedImageView(ImageView relatedImageView) {
		photoImage = relatedImageView;
	}

}
