/*
 * Shows one document type as a row with a label and a radio button. The raw type string is kept
 * for getType. setChecked only drives the radio button, so the caller tracks which row is
 * selected.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.utils.Utils;

public class TypeCell extends FrameLayout {

	private String type;
	private TextView textView;
	private RadioButton radioButton;

	public TypeCell(Context context) {
		super(context);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.type_cell, this);

		textView = (TextView) findViewById(R.id.typeCellTextView);
		radioButton = (RadioButton) findViewById(R.id.typeCellRadioButton);
	}

	public String getType() {
		return type;
	}

	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

	/**
	 * The label is Utils.getString(type), while getType still returns the raw string that was
	 * passed in.
	 */
	public void setType(String type) {
		this.type = type;
		textView.setText(Utils.getString(type));
	}

}
