/*
 * Of these, DragDropGrid calls only itemCountInPage, view, rowCount, columnCount, swapItems and
 * setItemPos, always for page 0; swapItems gets adjacent indices, one step at a time, as a drag
 * moves.
 */
package me.talledex.scanme.pagesort;

import android.view.View;

/**
 * Supplies the pages and item views of a {@link DragDropGrid} and applies the moves made on it.
 */
public interface PagedDragDropGridAdapter {

	public int pageCount();

	public int itemCountInPage(int page);

	public View view(int page, int index);

	public int rowCount();

	/**
	 * Must be positive, since DragDropGrid divides its width by it.
	 */
	public int columnCount();

	public void printLayout();

	public void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	public void moveItemToPreviousPage(int pageIndex, int itemIndex);

	public void moveItemToNextPage(int pageIndex, int itemIndex);

	public void deleteItem(int pageIndex, int itemIndex);

	public int deleteDropZoneLocation();

	public boolean showRemoveDropZone();

	public void setItemPos(int pageIndex, int itemIndex, int pos);

}
