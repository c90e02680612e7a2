/*
 * Lets a cell be told whether it sits first, in the middle, last or alone in its group.
 */
package me.organize.android.view.adapters.cells;

public interface CellWithPosition {

	public static enum PositionType {
		FIRST, MIDDLE, LAST, SINGLE
	}

	public void setPositionType(PositionType positionType);
}
