package me.talledex.scanme.pagesort;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import me.talledex.scanme.R;

/**
 * A scrollview that implements a custom scrolling/locking behaviour
 * 
 */
public class LockableScrollView extends ScrollView implements OnScrollListener {

	private boolean isScrollingAuto = false;
	// true if we can scroll (not locked)
	// false if we cannot scroll (locked)
	private boolean mScrollable = true;
	
	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @return mScrollable true if we can scroll (not locked) false if we cannot
	 *         scroll (locked)
	 */
	public boolean isScrollable() {
		return mScrollable;
	}

	/**
	 * @param enabled
	 *            true to enabled sliding
	 */
	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Don't handle if we can't scroll anyway
		if (!mScrollable) {
			return false;
		}

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// If we can scroll pass the event to the superclass
			if (mScrollable )
				return super.onTouchEvent(ev);
			// Only continue to handle the touch event if scrolling enabled
			return mScrollable;
		default:
			return super.onTouchEvent(ev);
			
		}
	}
	@SuppressLint("NewApi")
	@Override
	public void scrollBy(final float deltaY, final float duration) {

		// Only one auto-scroll runs at a time; calls made while one is running are dropped.
		if (!isScrollingAuto) {

			final DragDropGrid gridview = (DragDropGrid) findViewById(R.id.gridview);
			isScrollingAuto = true;
			final LockableScrollView myScrollView = (LockableScrollView) findViewById(R.id.scrollView);
			final int startY = getScrollY();
			final long startTime = System.currentTimeMillis();
			final long durationMillis = (long) duration;

			myScrollView.post(new Runnable() {

				@Override
				public void run() {

					// Position comes from elapsed time, not frame count, so a slow frame does not
					// shift where the scroll ends.
					float elapsed = System.currentTimeMillis() - startTime;
					float ratio = elapsed / durationMillis;
					// Capping at 1 makes the last frame land exactly on startY + deltaY.
					if (ratio > 1.0)
						ratio = 1;
					myScrollView.setScrollY((int) (startY + ratio * deltaY));
					// Keeps the dragged item under the finger while the content moves beneath it.
					gridview.updateTouchAtPos(0, (int) (startY + ratio * deltaY), false);

					if (ratio < 1)
						myScrollView.post(this);
					else{
						// Cleared before the check so that the check can start the next scroll.
						isScrollingAuto = false;
						gridview.checkIfAutoScrollShouldStart();
					}
				}

			});

		}
	}

}
