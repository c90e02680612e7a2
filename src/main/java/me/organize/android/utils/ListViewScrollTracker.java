/*
 * Keeps the top of every visible row between scroll callbacks, and reports how far the rows moved
 * by comparing the top of a row that was seen in both calls.
 */
package me.organize.android.utils;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

/**
 * Turns a list's scroll callbacks into the number of pixels its rows moved.
 */
public class ListViewScrollTracker {

    private AbsListView listView;
    /**
     * Top of each row shown at the last call, by adapter position.
     */
    private SparseIntArray rowTops;

    public ListViewScrollTracker(AbsListView listView) {
        this.listView = listView;
    }

    /**
     * Pixels the rows moved since the last call, negative when they moved up; taken from a row
     * shown both then and now. 0 on the first call and when no row is shared.
     */
    public int calculateIncrementalOffset(int firstVisiblePosition, int visibleItemCount) {
        // The previous snapshot is set aside and replaced before the comparison, so each call
        // measures against the call just before it.
        SparseIntArray previousRowTops = rowTops;
        rowTops = new SparseIntArray();
        for (int i = 0; i < visibleItemCount; i++) {
            View child = listView.getChildAt(i);
            if (child != null) {
                rowTops.put(firstVisiblePosition + i, child.getTop());
            }
        }

        if (previousRowTops != null) {
            for (int i = 0; i < previousRowTops.size(); i++) {
                int position = previousRowTops.keyAt(i);
                if (rowTops.indexOfKey(position) >= 0) {
                    // The first shared position found decides the result; for example, row 5 at
                    // top 40 before and at top 10 now gives -30.
                    return rowTops.get(position) - previousRowTops.valueAt(i);
                }
            }
        }
        return 0;
    }
}
