/*
 * Lays out a content view and a panel, and moves the panel with a ViewDragHelper clamped between
 * its expanded and collapsed tops. onViewPositionChanged turns the panel top into slideOffset,
 * which onLayout uses to place the panel and drawChild uses to shade the content. On release the
 * panel settles at a chosen stop through computeScroll, and the listener hears which stop was
 * reached once the helper goes idle.
 */
package me.organize.android.view.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.organize.android.R;

/**
 * Two children: the main content, then a panel that slides up over it. Collapsed, only the top
 * collapsedHeight of the panel shows below the content; expanded, the panel reaches the top.
 * The slide offset runs from 0 (expanded) to 1 (collapsed); the anchor point is an offset in
 * between where a released panel can also stop. With a dragView only that view starts a drag,
 * otherwise the whole panel does.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * Callbacks for slide progress and for the stop the panel reaches once a drag has settled.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;

    private final ViewDragHelper dragHelper;
    private final Paint coveredFadePaint = new Paint();
    private int panelHeight;
    private int dragViewResId;
    private View dragView;
    private int coveredFadeColor = 0x99000000;
    /**
     * 0 by default, which isAnchored treats as no anchor.
     */
    private float anchorPoint = 0;
    private float slideOffset = 1;
    private boolean canDrag;
    private PanelSlideListener panelSlideListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        // The default is 68 dp converted to pixels with the screen density; for example, 102 px at
        // density 1.5.
        panelHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_collapsedHeight,
                Math.round(DEFAULT_PANEL_HEIGHT_DP * getResources().getDisplayMetrics().density));
        dragViewResId = a.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, 0);
        a.recycle();
        dragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private int getSlideRange() {
        return getPanel().getMeasuredHeight() - panelHeight;
    }

    /**
     * Panel top for an offset: at 1 the panel shows panelHeight above the bottom padding, at 0 it
     * is slideRange higher.
     */
    private int getPanelTop(float offset) {
        int collapsedTop = getMeasuredHeight() - getPaddingBottom() - panelHeight;
        // For example, with height 800, bottom padding 0, panelHeight 100 and range 500: offset 1
        // gives top 700, offset 0 gives 200 and offset 0.5 gives 450.
        return collapsedTop - Math.round((1 - offset) * getSlideRange());
    }

    private boolean isDragViewUnder(int x, int y) {
        if (dragView == null) {
            return true;
        }
        // Both points are compared in screen coordinates, since the drag view may be nested at any
        // depth inside the panel.
        int[] dragViewLocation = new int[2];
        int[] location = new int[2];
        dragView.getLocationOnScreen(dragViewLocation);
        getLocationOnScreen(location);
        int screenX = location[0] + x;
        int screenY = location[1] + y;
        return screenX >= dragViewLocation[0] && screenX < dragViewLocation[0] + dragView.getWidth()
                && screenY >= dragViewLocation[1] && screenY < dragViewLocation[1] + dragView.getHeight();
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public boolean isAnchored() {
        // Compares whole-pixel tops, so an offset that rounds to the anchor's top counts as
        // anchored; an anchor of 0 is excluded.
        return anchorPoint > 0 && getPanelTop(slideOffset) == getPanelTop(anchorPoint);
    }

    public boolean isExpanded() {
        return slideOffset == 0;
    }

    public void setAnchorPoint(float anchorPoint) {
        // Does not move the panel; it only changes where later releases settle and what isAnchored
        // reports.
        this.anchorPoint = anchorPoint;
    }

    public void setCoveredFadeColor(int color) {
        coveredFadeColor = color;
        invalidate();
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    @Override
    public void computeScroll() {
        // Drives the settle started in onViewReleased one step per frame, until the helper reports
        // that it is done.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The content is darkened by the fade colour as the panel rises, fully when expanded.
        if (child == getChildAt(0) && slideOffset < 1) {
            // For example, a colour alpha of 200 at offset 0.25 gives 150.
            int alpha = (int) (Color.alpha(coveredFadeColor) * (1 - slideOffset));
            coveredFadePaint.setColor((alpha << 24) | (coveredFadeColor & 0xffffff));
            // Shading stops at the panel top, so only the uncovered part of the content is drawn
            // over.
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(),
                    Math.min(child.getBottom(), getPanel().getTop()), coveredFadePaint);
        }
        return result;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (dragViewResId != 0) {
            // Looked up here because the children do not exist yet when the constructor runs.
            dragView = findViewById(dragViewResId);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the down event decides, so a gesture that starts outside the drag view cannot
            // drag even if it later moves over it.
            canDrag = isDragViewUnder((int) ev.getX(), (int) ev.getY());
        }
        return canDrag && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        View main = getChildAt(0);
        main.layout(left, getPaddingTop(), left + main.getMeasuredWidth(), getPaddingTop() + main.getMeasuredHeight());
        View panel = getPanel();
        // Placing the panel from slideOffset keeps it where it was dragged when a relayout
        // happens.
        int top = getPanelTop(slideOffset);
        panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        // The content fills the space above the collapsed panel unless it asks for a fixed height.
        View main = getChildAt(0);
        main.measure(childWidthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight - panelHeight,
                MeasureSpec.EXACTLY), 0, main.getLayoutParams().height));
        View panel = getPanel();
        // The panel may be as tall as the whole inner height, which is what lets it reach the top
        // when expanded.
        panel.measure(childWidthSpec, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(innerHeight,
                MeasureSpec.EXACTLY), 0, panel.getLayoutParams().height));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag) {
            // The event is left unconsumed for the parent when no drag may start.
            return false;
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return canDrag && child == getPanel();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            // Keeps the top between the expanded top getPanelTop(0) and the collapsed top
            // getPanelTop(1), which are the smaller and the larger value.
            return Math.min(Math.max(top, getPanelTop(0)), getPanelTop(1));
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getSlideRange();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Reported once the drag or settle has come to rest; a stop between the named ones
            // reports nothing.
            if (state == ViewDragHelper.STATE_IDLE && panelSlideListener != null) {
                View panel = getPanel();
                if (isExpanded()) {
                    panelSlideListener.onPanelExpanded(panel);
                } else if (isAnchored()) {
                    panelSlideListener.onPanelAnchored(panel);
                } else if (slideOffset == 1) {
                    panelSlideListener.onPanelCollapsed(panel);
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            // This is the inverse of getPanelTop: with a collapsed top of 700 and a range of 500,
            // a top of 450 gives 1 - 250/500 = 0.5.
            slideOffset = 1 - (float) (getPanelTop(1) - top) / getSlideRange();
            if (panelSlideListener != null) {
                panelSlideListener.onPanelSlide(changedView, slideOffset);
            }
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling goes on to the next stop in its direction (down is towards 1); a slow
            // release settles at the nearest of expanded, anchor point and collapsed.
            float target;
            // For example, with anchor 0.3 a downward fling at 0.1 stops at 0.3 and one at 0.5
            // goes to 1. With no fling, 0.4 is 0.1 from the anchor against 0.4 from the nearer end
            // and settles at the anchor, while 0.9 rounds to 1.
            if (yvel > 0) {
                target = slideOffset < anchorPoint ? anchorPoint : 1;
            } else if (yvel < 0) {
                target = slideOffset > anchorPoint ? anchorPoint : 0;
            } else if (Math.abs(slideOffset - anchorPoint) < Math.min(slideOffset, 1 - slideOffset)) {
                target = anchorPoint;
            } else {
                target = Math.round(slideOffset);
            }
            dragHelper.settleCapturedViewAt(releasedChild.getLeft(), getPanelTop(target));
            invalidate();
        }
    }

}
