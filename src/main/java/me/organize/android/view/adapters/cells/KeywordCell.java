/*
 * Shows one search keyword with its title and a count, with the part that matches the typed text
 * in bold. The builder and bold span are created once in the constructor. Each setSearchKeyword
 * rebuilds the text in place inside that builder.
 */
package me.organize.android.view.adapters.cells;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import me.organize.android.R;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.search.SearchKeyword;

public class KeywordCell extends FrameLayout {

	private TextView titleTextView;
	private TextView countTextView;
	private SpannableStringBuilder titleWithSelection;
	private StyleSpan boldStyleSpan;
	private SearchKeyword searchKeyword;

	public KeywordCell(Context context) {
		super(context);
		boldStyleSpan = new StyleSpan(Typeface.BOLD);
		titleWithSelection = new SpannableStringBuilder();
		initView();
	}

	/**
	 * Finds the first case-insensitive match of searchString in the title using the device locale,
	 * then bolds that many characters from the match. For example, title "Tax Return" with search
	 * "ret" gives start 4 and end 7, bolding "Ret". With no match, or if either string is empty,
	 * the plain title is returned.
	 */
	private SpannableStringBuilder getTitleWithSelection() {
		titleWithSelection.clear();
		titleWithSelection.clearSpans();
		titleWithSelection.append(searchKeyword.title);
		if (Utils.notEmpty(searchKeyword.title) && Utils.notEmpty(searchKeyword.searchString)) {
			final Locale loc = getContext().getResources().getConfiguration().locale;
			int start = searchKeyword.title.toLowerCase(loc).indexOf(searchKeyword.searchString.toLowerCase(loc), 0);
			if (start != -1) {
				int end = start + searchKeyword.searchString.length();
				titleWithSelection.setSpan(boldStyleSpan, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		return titleWithSelection;
	}

	private void initView() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.keyword_cell, this);
		titleTextView = (TextView) findViewById(R.id.keywordCellTitleTextView);
		countTextView = (TextView) findViewById(R.id.keywordCellCountTextView);
	}

	public TextView getCountTextView() {
		return countTextView;
	}

	public SearchKeyword getSearchKeyword() {
		return searchKeyword;
	}

	public TextView getTitleTextView() {
		return titleTextView;
	}

	public void setSearchKeyword(SearchKeyword searchKeyword) {
		this.searchKeyword = searchKeyword;
		titleTextView.setText(getTitleWithSelection());
		// Keywords of type SEARCH_TEXT show no count. All other types show it in parentheses, such
		// as "(12)".
		if (searchKeyword.type != SearchKeyword.Type.SEARCH_TEXT) {
			countTextView.setText(String.format("(%d)", searchKeyword.count));
		} else {
			countTextView.setText("");
		}
	}

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

}
