/*
 * Lays out the items of the adapter's page 0 row by row in square cells and lets a long press drag
 * one to a new place. onTouchEvent posts startDrag after the long-press timeout; if the finger has
 * not left the slop by then, startDrag picks the item under the press, locks the container's
 * scrolling and hands the finger to updateTouchAtPos. That method walks the dragged item toward
 * the cell under the finger one adapter swap at a time, keeping views in the adapter's order, and
 * onLayout draws the dragged view centred on the finger and the rest in their cells.
 */
package me.talledex.scanme.pagesort;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Square cells of the adapter's first page, columnCount wide, inside a vertically scrolling
 * container. A long press picks an item up; it follows the finger, and moving it over another
 * cell shifts the items in between by one, each step an adapter swap. Near the container's top or
 * bottom edge the container scrolls on.
 */
public class DragDropGrid extends ViewGroup {

	/**
	 * The only page shown; every adapter call passes it.
	 */
	private static final int PAGE = 0;
	private static final int AUTO_SCROLL_DURATION_MILLIS = 100;

	private PagedDragDropGridAdapter adapter;
	private LockableScrollView container;
	private OnScrollListener onScrollListener;
	private final List<View> views = new ArrayList<View>();
	private final int touchSlop;
	private int downX;
	private int downY;
	private View dragged;
	private int draggedIndex;
	// finger position; y relative to the container, so it stays put while the container scrolls
	private int fingerX;
	private int fingerYInContainer;
	// centre of the dragged item in grid coordinates
	private int dragX;
	private int dragY;

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			// downX and downY are the press in grid coordinates; a press beyond the last item or
			// outside the columns picks nothing up.
			int index = indexAt(downX, downY);
			if (index != -1) {
				draggedIndex = index;
				dragged = views.get(index);
				dragged.bringToFront();
				dragged.setAlpha(0.7f);
				// Stops the container scrolling under the finger and keeps the parent from taking
				// the gesture while the item is carried; stopDrag turns scrolling back on.
				container.setScrollingEnabled(false);
				getParent().requestDisallowInterceptTouchEvent(true);
				// Records the finger and lays the item out under it before any move arrives.
				updateTouchAtPos(downX, downY, true);
			}
		}
	};

	public DragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int getCellSize() {
		// Integer division: a 1000-px grid with 3 columns has 333-px cells, leaving 1 px unused at
		// the right.
		return getMeasuredWidth() / adapter.columnCount();
	}

	private int getTopInContainer() {
		int[] location = new int[2];
		int[] containerLocation = new int[2];
		getLocationOnScreen(location);
		container.getLocationOnScreen(containerLocation);
		// Distance on screen from the container's top to this grid's top; it falls as the
		// container scrolls down and converts between the two coordinate frames.
		return location[1] - containerLocation[1];
	}

	private int indexAt(int x, int y) {
		int cell = getCellSize();
		// With cell 300 and 3 columns, (650, 320) gives column 2, row 1, index 5. The explicit x <
		// 0 and y < 0 checks are needed because integer division truncates toward zero, so x = -50
		// would otherwise give column 0.
		int column = x / cell;
		int index = (y / cell) * adapter.columnCount() + column;
		if (x < 0 || y < 0 || column >= adapter.columnCount() || index >= views.size()) {
			return -1;
		}
		return index;
	}

	private void stopDrag() {
		// Also cancels a pending long press, so a tap released before the timeout never starts a
		// drag.
		removeCallbacks(startDrag);
		if (dragged != null) {
			dragged.setAlpha(1f);
			dragged = null;
			container.setScrollingEnabled(true);
			// The relayout puts the dropped view back into its cell.
			requestLayout();
		}
	}

	/**
	 * Scrolls the container by up to half a cell while the dragged item is within half a cell of
	 * its top or bottom edge; the container calls back here when each scroll ends.
	 */
	public void checkIfAutoScrollShouldStart() {
		if (dragged != null) {
			int edge = getCellSize() / 2;
			int scrollY = onScrollListener.getScrollY();
			int delta = 0;
			if (fingerYInContainer < edge) {
				// Never scrolls above the top: at scrollY 40 with a 150-px margin the step is -40.
				delta = -Math.min(edge, scrollY);
			} else if (fingerYInContainer > container.getHeight() - edge) {
				// The container's first child's height minus the container's own height is the
				// furthest it can scroll.
				int maxScrollY = container.getChildAt(0).getHeight() - container.getHeight();
				delta = Math.min(edge, Math.max(0, maxScrollY - scrollY));
			}
			if (delta != 0) {
				onScrollListener.scrollBy(delta, AUTO_SCROLL_DURATION_MILLIS);
			}
		}
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		this.adapter = adapter;
		// Replaces everything: old views are dropped and each item's pos is reset to its current
		// index.
		removeAllViews();
		views.clear();
		for (int i = 0; i < adapter.itemCountInPage(PAGE); i++) {
			// Every item remembers where it started, before its view shows that position.
			adapter.setItemPos(PAGE, i, i);
			View view = adapter.view(PAGE, i);
			views.add(view);
			addView(view);
		}
		requestLayout();
	}

	public void setContainer(LockableScrollView container) {
		this.container = container;
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * Moves the dragged item with the finger. With touch true, (x, y) is the finger in grid
	 * coordinates; with false the container has scrolled under a finger that stayed put, and the
	 * values are not used.
	 */
	public void updateTouchAtPos(int x, int y, boolean touch) {
		if (touch) {
			fingerX = x;
			// The finger's y is kept relative to the container, so when the container scrolls and
			// this runs with touch false, the same finger point maps to a new grid y.
			fingerYInContainer = y + getTopInContainer();
		}
		if (dragged == null) {
			return;
		}
		dragX = fingerX;
		// Back to grid coordinates with the grid's present offset: after an auto-scroll of 150 px
		// down, the same finger lands 150 px further down the grid.
		dragY = fingerYInContainer - getTopInContainer();
		int target = indexAt(dragX, dragY);
		// Moves one neighbour at a time so adapter and views shift the items in between by one,
		// e.g. dragging index 1 onto 4 swaps 1-2, 2-3, then 3-4; over an empty spot (target -1)
		// nothing moves.
		while (target != -1 && draggedIndex != target) {
			int next = draggedIndex + (target > draggedIndex ? 1 : -1);
			adapter.swapItems(PAGE, draggedIndex, next);
			Collections.swap(views, draggedIndex, next);
			draggedIndex = next;
		}
		requestLayout();
		if (touch) {
			// Only a real finger move checks the edge here; calls with touch false do not start
			// another auto-scroll from this method.
			checkIfAutoScrollShouldStart();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < views.size(); i++) {
			int cell = getCellSize();
			View view = views.get(i);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			int left;
			int top;
			// The dragged view follows the finger and is not clamped to the grid's bounds.
			if (view == dragged) {
				left = dragX - width / 2;
				top = dragY - height / 2;
			} else {
				// Other views are centred in cell i, so their place follows their order in views
				// after the swaps.
				left = (i % adapter.columnCount()) * cell + (cell - width) / 2;
				top = (i / adapter.columnCount()) * cell + (cell - height) / 2;
			}
			view.layout(left, top, left + width, top + height);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (adapter == null) {
			setMeasuredDimension(width, 0);
			return;
		}
		int cell = width / adapter.columnCount();
		// AT_MOST lets an item be smaller than its cell; onLayout then centres it.
		int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.AT_MOST);
		for (View view : views) {
			view.measure(cellSpec, cellSpec);
		}
		// The height comes from adapter.rowCount(), not from the number of items.
		setMeasuredDimension(width, adapter.rowCount() * cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			// The drag starts only if this runnable is still posted when the long-press timeout
			// ends; a move past the slop or a release removes it first.
			postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragged != null) {
				updateTouchAtPos(x, y, true);
			} else if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
				removeCallbacks(startDrag);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Consumes the down so the later moves and the up reach this view.
		return true;
	}

}
