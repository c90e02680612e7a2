/*
 * Header row of the type picker: it inflates its layout into this frame and keeps the text view
 * that setName writes to.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.organize.android.R;

/**
 * Section header row of the type picker.
 */
public class TypesSectionCell extends FrameLayout {

	private TextView textView;

	public TypesSectionCell(Context context) {
		super(context);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout as a child, so the findViewById
		// below finds it.
		li.inflate(R.layout.types_section_cell, this);

		textView = (TextView) findViewById(R.id.typesSectionCellTextView);
	}

	public void setName(String name) {
		textView.setText(name);
	}

}
