/*
 * Shows one facet as a row with its title, document count, an optional "new" badge and an icon
 * chosen from the facet's type. setFacet fills every view in one pass and treats null counts as
 * zero through Utils.zeroIfNull. The icon comes from getFacetIcon, which may look up the facet key
 * in the category database.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.Facet;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

public class FacetCell extends FrameLayout {

	private Facet facet;

	private TextView titleView;
	private TextView countView;
	private TextView newCountView;
	private ImageView imageView;

	public FacetCell(Context context) {
		super(context);
		initView();
	}

	/**
	 * Starts from the default folder drawable. For "base_categories", the facet key is looked up
	 * as a category and its style is mapped to a drawable the same way CategoryCell does it.
	 * "type" and "document_year" get fixed folders. Comparisons ignore case, and any other type
	 * keeps the default.
	 */
	private int getFacetIcon() {
		int iconResId = R.drawable.folder_style_global_cat_6;
		if ("base_categories".equalsIgnoreCase(facet.getType())) {
			Category category = DatabaseManager.getInstance().getCategory(facet.getKey());
			if (category != null) {
				String resourceName = category.getStyle();
				if (Utils.notEmpty(resourceName)) {
					resourceName = resourceName.replace('-', '_').toLowerCase();
				}
				iconResId = Utils.getDrawableId(resourceName, R.drawable.folder_style_global_cat_6);
			}
		}
		if ("type".equalsIgnoreCase(facet.getType())) {
			iconResId = R.drawable.folder_type;
		}
		if ("document_year".equalsIgnoreCase(facet.getType())) {
			iconResId = R.drawable.folder_year;
		}
		return iconResId;
	}

	private void initView() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.facet_item, this);
		titleView = (TextView) findViewById(R.id.title);
		countView = (TextView) findViewById(R.id.count);
		newCountView = (TextView) findViewById(R.id.new_count);
		imageView = (ImageView) findViewById(R.id.imageView);
	}

	public Facet getFacet() {
		return facet;
	}

	public void setFacet(Facet facet) {
		this.facet = facet;
		titleView.setText(facet.getTitle());
		countView.setText(String.valueOf(Utils.zeroIfNull(facet.getDocumentsCount())));
		long newCount = Utils.zeroIfNull(facet.getNewCount());
		// The badge shows a count only above zero, as in "3 " plus the new_upper string. Otherwise
		// it is made INVISIBLE, which keeps its layout space.
		if (newCount > 0) {
			newCountView.setText(newCount + " " + Utils.getString(R.string.new_upper));
			newCountView.setVisibility(View.VISIBLE);
		} else {
			newCountView.setVisibility(View.INVISIBLE);
		}
		imageView.setImageResource(getFacetIcon());
	}

}
