/*
 * Adapts a greenDAO lazy list to a list view. The count and items come from the list, and getView
 * reuses a recycled row when it is given one and always binds the item into it.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.greenrobot.dao.query.LazyList;

/**
 * Adapter over a greenDAO lazy list, in the manner of CursorAdapter: subclasses make cells in
 * newView and fill them in bindView. A null list shows nothing.
 */
public abstract class LazyListAdapter<T> extends BaseAdapter {

	protected LazyList<T> lazyList;
	protected boolean dataValid;
	private Context context;

	public LazyListAdapter(Context context, LazyList<T> lazyList) {
		this.context = context;
		this.lazyList = lazyList;
		// Fixed at construction, so getCount and getItem return 0 and null for a null list instead
		// of dereferencing it.
		this.dataValid = lazyList != null;
	}

	public LazyList<T> getLazyList() {
		return lazyList;
	}

	@Override
	public int getCount() {
		return dataValid ? lazyList.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return dataValid ? lazyList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		View view = convertView != null ? convertView : newView(context, item, parent);
		bindView(view, context, item);
		return view;
	}

	public abstract View newView(Context context, T item, ViewGroup parent);

	public abstract void bindView(View view, Context context, T item);

}
