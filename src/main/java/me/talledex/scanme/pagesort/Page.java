/*
 * Wraps the ordered item list of one page; addItem, removeItem and swapItems change that order in
 * place.
 */
package me.talledex.scanme.pagesort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page of the grid: its items in display order.
 */
public class Page {

	private List<Item> items = new ArrayList<Item>();

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		// Keeps the given list itself, so later changes through this page show in the caller's
		// list and the other way round.
		this.items = items;
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public Item removeItem(int index) {
		return items.remove(index);
	}

	public void swapItems(int itemA, int itemB) {
		Collections.swap(items, itemA, itemB);
	}

}
