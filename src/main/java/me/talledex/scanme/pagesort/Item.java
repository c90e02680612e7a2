/*
 * Holds a tile's id and its recorded pos, read and written only through the accessors.
 */
package me.talledex.scanme.pagesort;

/**
 * One tile of the page-sort grid, standing for one document page. pos is the page's index in the
 * document before sorting; the grid sets it.
 */
public class Item {

	private long id;
	/**
	 * Stays 0 until setPos is called.
	 */
	private int pos;

	/**
	 * The name and drawable are not kept: the tiles show the page preview and pos instead.
	 */
	public Item(long id, String name, int drawable) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public int getPos() {
		return pos;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

}
