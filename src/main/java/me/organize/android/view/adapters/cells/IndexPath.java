/*
 * Locates an item in a sectioned list by section and row, with a type that tells a row from a
 * section header or footer. All fields are public and can be changed.
 */
package me.organize.android.view.adapters.cells;

public class IndexPath {

	public static enum Type {
		ROW, HEADER, FOOTER
	}

	public int section;
	public int row;
	public Type type;

	public IndexPath(int section, int row, Type type) {
		this.section = section;
		this.row = row;
		this.type = type;
	}

	public boolean isFooter() {
		return type == Type.FOOTER;
	}

	public boolean isHeader() {
		return type == Type.HEADER;
	}

	public boolean isRow() {
		return type == Type.ROW;
	}

	@Override
	public String toString() {
		return "section: " + section + ", row: " + row + ", type:" + type.toString();
	}
}
