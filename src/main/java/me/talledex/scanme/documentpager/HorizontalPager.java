/*
 * Lays its children out one screen-width apart in a row and pages between them by scrolling itself
 * horizontally. Every touch first passes the double-tap detector in dispatchTouchEvent.
 * onInterceptTouchEvent takes the gesture from a child once the finger passes the touch slop, and
 * onTouchEvent drags the scroll position and picks a target screen on release. snapToScreen stores
 * that target in nextScreen and starts the Scroller; computeScroll steps the animation each frame
 * and, when it ends, commits nextScreen to currentScreen and tells the listener. nextScreen is -1
 * whenever no snap is pending.
 */
package me.talledex.scanme.documentpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows its children side by side, one per screen. A swipe moves to the neighbouring screen when
 * it is fast or passes half a screen, otherwise it springs back; the listener hears of the screen
 * once a move ends and of double taps.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);

		void onDoubleTap(int pageIndex);
	}

	private static final int SNAP_DURATION_MILLIS = 300;
	/**
	 * Fling speed in dp per second beyond which a release moves one whole screen; the constructor
	 * converts it to pixels, e.g. 600 at density 2 gives 1200 px/s.
	 */
	private static final int SNAP_VELOCITY_DIP = 600;

	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final int touchSlop;
	private final int snapVelocity;
	private VelocityTracker velocityTracker;
	private OnScreenSwitchListener onScreenSwitchListener;
	private int currentScreen;
	/**
	 * -1 when no snap is pending; otherwise the screen a running scroll animation is heading for,
	 * which computeScroll applies when the animation ends.
	 */
	private int nextScreen = -1;
	private float lastMotionX;
	private boolean dragging;

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		snapVelocity = (int) (SNAP_VELOCITY_DIP * getResources().getDisplayMetrics().density);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (onScreenSwitchListener != null && getChildCount() > 0) {
					onScreenSwitchListener.onDoubleTap(currentScreen);
				}
				return true;
			}
		});
	}

	private void snapToScreen(int screen) {
		// Clamps to existing screens, so -1 settles on the first and count on the last; with no
		// children min gives -1 and max turns it into 0.
		nextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		// Scrolls by the distance to the target's left edge, e.g. from scrollX 150 to screen 1 at
		// width 400 the dx is 250.
		scroller.startScroll(getScrollX(), 0, nextScreen * getWidth() - getScrollX(), 0, SNAP_DURATION_MILLIS);
		invalidate();
	}

	public void setCurrentScreen(int screen, boolean animate) {
		currentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		if (animate) {
			snapToScreen(currentScreen);
		} else {
			// Drops the running snap and its pending target, so computeScroll does not later
			// overwrite currentScreen or report a switch; a jump without animation never notifies
			// the listener.
			scroller.forceFinished(true);
			nextScreen = -1;
			scrollTo(currentScreen * getWidth(), 0);
		}
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	public void computeScroll() {
		// Once computeScrollOffset reports the animation over, the first following frame delivers
		// the pending switch exactly once, because nextScreen is reset to -1 right after.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		} else if (nextScreen != -1) {
			currentScreen = nextScreen;
			nextScreen = -1;
			if (onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sees every event once, whether a child or this pager handles it.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			// A finger landing while a snap still animates grabs the pager at once, without
			// waiting for the slop.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true here steals the rest of the gesture from the child; lastMotionX
			// restarts at this point so the content does not jump by the slop distance.
			if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
				dragging = true;
				lastMotionX = ev.getX();
			}
			break;
		}
		return dragging;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
		}
		// Only pins the scroll to the current screen when no animation runs, so a relayout in the
		// middle of a snap does not cut it short.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(x - lastMotionX) > touchSlop) {
				dragging = true;
				lastMotionX = x;
			}
			if (dragging) {
				// Keeps the content between the first and last screen; with no children maxScrollX
				// is 0.
				int maxScrollX = Math.max(0, (getChildCount() - 1) * getWidth());
				// Moving the finger left (x falling) increases scrollX and reveals the next
				// screen.
				scrollTo(Math.max(0, Math.min(getScrollX() + (int) (lastMotionX - x), maxScrollX)), 0);
				lastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int width = getWidth();
			// A tap that stopped a move halfway also settles on a screen.
			if (width > 0 && (dragging || getScrollX() != currentScreen * width)) {
				// Units of 1000 give pixels per second, the same unit as snapVelocity.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				// Rounds to the nearest screen: at width 400, scrollX 590 gives (590 + 200) / 400
				// = 1 and 610 gives 2.
				int screen = (getScrollX() + width / 2) / width;
				// A positive velocity means the finger moved right, so a fast fling goes back one
				// screen however little was dragged; snapToScreen clamps the result to the ends.
				if (dragging && velocityX > snapVelocity) {
					screen = currentScreen - 1;
				} else if (dragging && velocityX < -snapVelocity) {
					screen = currentScreen + 1;
				}
				snapToScreen(screen);
			}
			dragging = false;
			// The tracker is given back on every release, and the next gesture obtains a new one.
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Consumes every event so the rest of the gesture keeps arriving here.
		return true;
	}

}
