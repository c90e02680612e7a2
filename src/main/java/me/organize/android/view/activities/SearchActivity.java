/*
 * Drives a two-mode search screen. When SearchCriteriaView reports an edit,
 * onSearchCriteriaChanged rebuilds keyword suggestions for every SearchKeyword.Type and shows the
 * suggestions list. When it reports an action, onAction queries DatabaseManager and shows the
 * results list instead. The two lists are swapped so that one is visible and the other gone.
 * Tapping a keyword cell adds it to the criteria or triggers the action, and tapping a document
 * cell opens ViewerActivity. The show-results menu item reflects the criteria: dimmed when none
 * are entered, and hidden while results are shown.
 */
package me.organize.android.view.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.dao.query.LazyList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.intercom.IntercomManager;
import me.organize.android.model.dao.Document;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.DocumentsAdapter;
import me.organize.android.view.adapters.KeywordsAdapter;
import me.organize.android.view.adapters.cells.DocumentCell;
import me.organize.android.view.adapters.cells.KeywordCell;
import me.organize.android.view.adapters.search.SearchKeyword;
import me.organize.android.view.adapters.search.SearchKeywordsLoader;
import me.organize.android.view.widgets.SearchCriteriaView;

public class SearchActivity extends ActivityWithOptions implements AdapterView.OnItemClickListener, SearchCriteriaView.Listener {

	private ListView suggestionsListView, resultsListView;
	private SearchCriteriaView searchCriteriaView;
	private KeywordsAdapter keywordsAdapter;
	private DocumentsAdapter documentsAdapter;
	private TextView resultsCountTextView;
	/**
	 * Null until onCreateOptionsMenu runs, which is why checkShowResultsIcon checks it before use.
	 */
	MenuItem showResultsMenuItem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// Starts in suggestion mode with no added keywords and no text, so each loader receives
		// null for both.
		showSuggestions(null, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		showResultsMenuItem = menu.findItem(R.id.show_results);
		// Applies the icon state now, because the suggestions shown in onCreate ran before this
		// item existed.
		checkShowResultsIcon();
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.search);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.show_results:
			// Delegates to the criteria view's own action-button handling rather than calling
			// showResults directly.
			searchCriteriaView.onActionButtonClick();
			break;
		}
		return false;
	}
	
	private void initView() {
		setContentView(R.layout.search_activity);	
		searchCriteriaView = (SearchCriteriaView) findViewById(R.id.searchCriteriaView);
		searchCriteriaView.setListener(this);
		searchCriteriaView.setImeAction(EditorInfo.IME_ACTION_SEARCH);

		suggestionsListView = (ListView) findViewById(R.id.searchSuggestionsListView);
		// Both lists share one click handler, which tells them apart by cell type rather than by
		// position.
		suggestionsListView.setOnItemClickListener(this);
		resultsListView = (ListView) findViewById(R.id.searchResultsListView);	
		resultsListView.setOnItemClickListener(this);
				
		keywordsAdapter = new KeywordsAdapter(this);
		suggestionsListView.setAdapter(keywordsAdapter);
		
		LayoutInflater layoutInflater = getLayoutInflater();
		// Inflated with the list as parent but not attached, so its layout params resolve; once
		// added, the header occupies position 0 ahead of the adapter rows.
		View resultsHeaderView = layoutInflater.inflate(R.layout.search_header_view, resultsListView, false);
		resultsListView.addHeaderView(resultsHeaderView);
		resultsCountTextView = (TextView) resultsHeaderView.findViewById(R.id.resultsCountTextView);
		// Starts with no data; a LazyList is supplied only when results are shown.
		documentsAdapter = new DocumentsAdapter(this, null, false, 0, R.layout.list_item);
		resultsListView.setAdapter(documentsAdapter);
	}
	
	private void showSuggestions(List<SearchKeyword> addedKeywords, String searchText) {
		// LinkedHashMap keeps the groups in the enum's declaration order, which is the order the
		// adapter receives.
		Map<SearchKeyword.Type, List<SearchKeyword>> keywords = new LinkedHashMap<SearchKeyword.Type, List<SearchKeyword>>();
		
		for (SearchKeyword.Type keywordType : SearchKeyword.Type.values()) {
			SearchKeywordsLoader loader = new SearchKeywordsLoader(keywordType);
			List<SearchKeyword> keywordsList = loader.loadKeywords(addedKeywords, searchText);
			keywords.put(keywordType, keywordsList);
		}
		
		keywordsAdapter.setKeywords(keywords);
		suggestionsListView.setVisibility(View.VISIBLE);
		resultsListView.setVisibility(View.GONE);
		// Drops the previous result list whenever the screen returns to suggestions.
		documentsAdapter.setLazyList(null);
		
		checkShowResultsIcon();
	}
	
	private void showResults(List<SearchKeyword> addedKeywords, String searchText) {
		Utils.notifyGoogleAnalytics(this, "/app/suche");
        IntercomManager.getInstance().sendEvent("searched-document");
		// The adapter is detached during the swap and set again afterwards, so the list is bound
		// afresh to the new data.
		resultsListView.setAdapter(null);
		LazyList<Document> documents = DatabaseManager.getInstance().getDocumentsBySearchCriteria(addedKeywords, searchText);
		// The header shows the match count; for example, 12 documents give the results label
		// followed by ' (12)'.
		resultsCountTextView.setText(getString(R.string.results_upper) + " (" + documents.size() + ")");
		documentsAdapter.setSelectedString(searchText);
		documentsAdapter.setLazyList(documents);
		
		resultsListView.setAdapter(documentsAdapter);
		suggestionsListView.setVisibility(View.GONE);
		resultsListView.setVisibility(View.VISIBLE);
		showResultsMenuItem.setVisible(false);
	}
	
	@Override
	public void onSearchCriteriaChanged(SearchCriteriaView searchCriteriaView, List<SearchKeyword> addedKeywords, String searchText) {
		showSuggestions(addedKeywords, searchText);
	}

	@Override
	public void onAction(SearchCriteriaView searchCriteriaView, List<SearchKeyword> addedKeywords, String searchText) {		
		showResults(addedKeywords, searchText);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view instanceof KeywordCell) {
			SearchKeyword clickedKeyword = ((KeywordCell) view).getSearchKeyword();
			// A SEARCH_TEXT keyword is never added to the criteria; choosing it triggers the
			// action button instead.
			if (clickedKeyword.type != SearchKeyword.Type.SEARCH_TEXT) {
				searchCriteriaView.addKeyword(clickedKeyword);
			} else {
				searchCriteriaView.onActionButtonClick();
			}
		}
		if (view instanceof DocumentCell) {
			// The whole current result list goes to OrganizeManager before the viewer opens, while
			// only the uuid travels in the intent.
			OrganizeManager.getInstance().setCurrentDocumentsList(documentsAdapter.getLazyList());
			Document selectedDocument = ((DocumentCell) view).getDocument();
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra("uuid", selectedDocument.getUuid());
			startActivity(intent);
		}
		
	}
	
	private void checkShowResultsIcon() {
		if (showResultsMenuItem != null) {
			// Re-shows the item that showResults hides, each time suggestions come back or the
			// menu is built.
			showResultsMenuItem.setVisible(true);
			List<SearchKeyword> addedKeywords = searchCriteriaView.getKeywords();
			String searchText = searchCriteriaView.getSearchEditText().getText().toString();
			// Criteria exist when either the typed text or the keyword list is non-empty according
			// to Utils.isEmpty.
			boolean hasSearchCriteria = !Utils.isEmpty(searchText) || !Utils.isEmpty(addedKeywords);
			Drawable icon = showResultsMenuItem.getIcon();
			// Alpha uses the 0–255 scale: 255 with criteria, and 255*.7 = 178.5, cast down to 178,
			// without.
			icon.setAlpha((int) (255*(hasSearchCriteria ? 1 : .7)));
		}
	}
}
