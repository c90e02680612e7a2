/*
 * Shows one category as a row with an icon, a title and a radio button, all inflated from a layout
 * in the constructor. setCategory stores the category for getCategory and maps its style string to
 * a drawable. setChecked only drives the radio button, so the caller keeps track of which row is
 * selected.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.model.dao.Category;
import me.organize.android.utils.Utils;

public class CategoryCell extends FrameLayout {

	private Category category;
	private ImageView imageView;
	private TextView textView;
	private RadioButton radioButton;

	public CategoryCell(Context context) {
		super(context);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.category_cell, this);

		imageView = (ImageView) findViewById(R.id.categoryCellImageView);
		textView = (TextView) findViewById(R.id.categoryCellTextView);
		radioButton = (RadioButton) findViewById(R.id.categoryCellRadioButton);
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
		String resourceName = category.getStyle();
		if (Utils.notEmpty(resourceName)) {
			// Style strings are turned into resource-style names, so "Foo-Bar" becomes "foo_bar".
			// An empty or null style is passed on unchanged, with the default folder drawable
			// given to Utils.getDrawableId as the fallback argument.
			resourceName = resourceName.replace('-', '_').toLowerCase();
		}
		int resId = Utils.getDrawableId(resourceName, R.drawable.folder_style_global_cat_6);
		imageView.setImageResource(resId);
		textView.setText(category.getTitle());
	}

	public void setChecked(boolean checked) {
		radioButton.setChecked(checked);
	}

}
