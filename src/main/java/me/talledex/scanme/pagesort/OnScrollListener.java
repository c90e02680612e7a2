package me.talledex.scanme.pagesort;

/**
 * Used to auto scroll the scrollview
 * 
 */
public interface OnScrollListener {

	/**
	 * Duration is in milliseconds, as LockableScrollView measures it.
	 */
	public void scrollBy(float move, float duration);


	public int getScrollY();
}
