/*
 * Shows the heading for one group of search keywords, mapping the keyword type to an upper-case
 * string resource. setTitle can replace the heading with any text.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.view.adapters.search.SearchKeyword;

public class KeywordTypeCell extends FrameLayout {

	private TextView titleTextView;
	private SearchKeyword.Type type;

	public KeywordTypeCell(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.keyword_type_cell, this);
		titleTextView = (TextView) findViewById(R.id.keywordTypeCellTitleTextView);
	}

	public void setKeywordType(SearchKeyword.Type type) {
		this.type = type;
		// Each listed type sets its own string. Any other value leaves the previous text in place,
		// which carries over when a cell is reused.
		switch (type) {
		case CATEGORY:
			titleTextView.setText(getContext().getString(R.string.category_upper));
			break;
		case TYPE:
			titleTextView.setText(getContext().getString(R.string.type_upper));
			break;
		case YEAR:
			titleTextView.setText(getContext().getString(R.string.year_upper));
			break;
		case TAG:
			titleTextView.setText(getContext().getString(R.string.tags_upper));
			break;
		case SEARCH_TEXT:
			titleTextView.setText(getContext().getString(R.string.text_in_documents_upper));
			break;
		default:
			break;
		}
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

}
