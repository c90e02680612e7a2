/*
 * Contract between a list and whatever holds a collapsible header above it: the list reads the
 * header's sizes and pushes scroll deltas to it, and the Delegate passes the holder along.
 */
package me.organize.android.utils;

/**
 * Owner of a header that slides away while a list below it scrolls up and returns while it
 * scrolls down.
 */
public interface QuickReturnViewHolder {

    /**
     * How far the header can slide up.
     */
    int getQuickReturnViewCloseableHeight();

    /**
     * Full height of the header, as opposed to the closeable height above.
     */
    int getQuickReturnViewHeight();

    /**
     * Moves the header by deltaY pixels, negative for up.
     */
    void scrollQuickReturnView(float deltaY);

    /**
     * Whether the header may snap fully open or closed once scrolling stops.
     */
    void setSettleQuickReturnViewEnabled(boolean settleEnabled);

    /**
     * Passes the holder from the fragment that has the header to the lists that scroll it.
     */
    interface Delegate {

        QuickReturnViewHolder getQuickReturnViewHolder();

        void setQuickReturnViewHolder(QuickReturnViewHolder quickReturnViewHolder);
    }
}
