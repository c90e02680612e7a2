/*
 * Lets the user edit the tags of one stored document, found by the UUID passed in UUID_EXTRA. The
 * document's current tags are shown as keywords in a SearchCriteriaView and kept as a snapshot. As
 * the user types, the trimmed text is sent to the server for suggestions, which fill a list whose
 * rows can be tapped to add a tag. Saving commits any half-typed tag and compares the keywords
 * with the snapshot; only when they differ are the tag titles sent through OrganizeManager, and
 * the screen closes on success. Home closes the screen without saving.
 */
package me.organize.android.view.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.DocumentTag;
import me.organize.android.model.dao.Tag;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.DocumentUpdater;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.KeywordsAdapter;
import me.organize.android.view.adapters.cells.KeywordCell;
import me.organize.android.view.adapters.search.SearchKeyword;
import me.organize.android.view.widgets.SearchCriteriaView;
import me.organize.android.view.widgets.TagsEditText;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Tags activity for setup selected document's tags
 * 
 */
public class TagsActivity extends ActivityWithOptions implements TagsEditText.Listener,
  AdapterView.OnItemClickListener, SearchCriteriaView.Listener {

  /** Key for document uuid that passed to activity for getting document. */
  public static final String UUID_EXTRA = TagsActivity.class.getName() + ".UUID_EXTRA";

  /** Selected document to set document's tags. */
  private Document document;

  /** View for editing tags. */
  private SearchCriteriaView tagsEditTextView;

  /** List for showing suggestions for tags. */
  private ListView suggestionsListView;

  /** Adapter for suggestions list view. */
  private KeywordsAdapter adapter;

  /**
   * Tag text of the latest suggestions request. Responses for other texts are ignored.
   */
  private String requestedText;

  /**
   * Keywords before changes aplied. Used for comparing keywords before saving.
   */
  private List<SearchKeyword> keywordsBeforeEdit;

  /**
   * Adds tag to layout.
   */
  private SearchKeyword addTag(String text) {
    // Returns the keyword it added so initView can keep the same objects in the snapshot that
    // saveTags compares against.
    SearchKeyword keyword = new SearchKeyword();
    keyword.type = SearchKeyword.Type.TAG;
    keyword.title = text;
    tagsEditTextView.addKeyword(keyword);
    return keyword;
  }

  /**
   * Initialises layout. Sets appropriate view properties.
   */
  private void initView() {
    setContentView(R.layout.tags_activity);

    // ActionBar
    getActionBar().setTitle(R.string.tags);
    getActionBar().setDisplayHomeAsUpEnabled(true);

    tagsEditTextView = (SearchCriteriaView) findViewById(R.id.tagsEditView);
    tagsEditTextView.getSearchEditText().setHint(R.string.add_tag);
    tagsEditTextView.setListener(this);
    tagsEditTextView.setImeAction(EditorInfo.IME_ACTION_DONE);

    suggestionsListView = (ListView) findViewById(R.id.suggestionsListView);
    suggestionsListView.setOnItemClickListener(this);
    adapter = new KeywordsAdapter(this);
    adapter.setTagsEditMode(true);
    suggestionsListView.setAdapter(adapter);
    
    // The snapshot holds the same keywords the view shows, and the later comparison uses
    // SearchKeyword equality.
    List<DocumentTag> tags = document.getDocumentTags();
    keywordsBeforeEdit = new ArrayList<SearchKeyword>();
    for (DocumentTag documentTag : tags) {
      SearchKeyword keyword = addTag(documentTag.getTag().getName());
      keywordsBeforeEdit.add(keyword);
    }
  }

  /**
   * Requests tags suggestions from server.
   */
  private void requestSuggestions(final String tagText) {
    // Failures are ignored, so the suggestion list simply stays empty.
    OrganizeServer.getApi().tagsSuggestions(tagText, new retrofit.Callback<Response>() {
      @Override
      public void failure(RetrofitError error) {
      }

      @Override
      public void success(Response result, Response response) {
        // Only the response for the latest requested text is used: if 'wo' and then 'wor' were
        // requested, a late 'wo' response is dropped here.
        if (tagText.equals(requestedText)) {
          try {
            String body = OrganizeServer.responseToString(response);
            JSONArray resultsArray = new JSONArray(body);
            List<SearchKeyword> keywords = new ArrayList<SearchKeyword>(resultsArray.length());
            for (int i = 0; i < resultsArray.length(); i++) {
              JSONObject tagJSON = resultsArray.optJSONObject(i);
              if (tagJSON != null) {
                String suggestionText = tagJSON.optString("text");
                // Empty texts, system tags and tags already in the edit view are left out of the
                // suggestions.
                if (Utils.notEmpty(suggestionText) && !Tag.isSystemTag(suggestionText)) {
                  SearchKeyword keyword = new SearchKeyword();
                  keyword.type = SearchKeyword.Type.TAG;
                  keyword.title = suggestionText;
                  if (!tagsEditTextView.getKeywords().contains(keyword)) {
                    keywords.add(keyword);
                  }
                }
              }
            }
            // The adapter takes keywords grouped by type, so the suggestions form a single TAG
            // group; the adapter is then set on the list again.
            Map<SearchKeyword.Type, List<SearchKeyword>> keywordsMap =
              new LinkedHashMap<SearchKeyword.Type, List<SearchKeyword>>();
            keywordsMap.put(SearchKeyword.Type.TAG, keywords);
            adapter.setKeywords(keywordsMap);
            suggestionsListView.setAdapter(adapter);
          } catch (Exception e) {
            // Unparseable suggestions are ignored
          }
        }
      }
    });
  }
  
  private void saveTags() {
    EditText tagEditText = tagsEditTextView.getSearchEditText();
    // Text that was typed but not yet confirmed still counts as a tag: typing 'work' and tapping
    // save adds 'work' before the comparison.
    Utils.hideKeyboard(tagEditText);
    
    String lastTag = Utils.emptyIfNull(tagEditText.getText().toString()).trim();
    if (Utils.notEmpty(lastTag)) {
      addTag(lastTag);
    }
    
    List<SearchKeyword> keywords = tagsEditTextView.getKeywords();
    // The tags count as changed when the counts differ or any current keyword is missing from the
    // snapshot: before [a, b] and after [a, c] have the same size, but c is not contained, so the
    // tags are saved.
    boolean changed = keywordsBeforeEdit.size() != keywords.size() || !keywordsBeforeEdit.containsAll(keywords);
    if (changed) {
      showProgressDialog(getString(R.string.updating_tags));
      // Only the keyword titles are passed to the updater.
      List<String> tags = new ArrayList<String>(Utils.emptyIfNull(keywords).size());
      for (SearchKeyword keyword : Utils.emptyIfNull(keywords)) {
        tags.add(keyword.title);
      }
      DocumentUpdater updater = new DocumentUpdater(document);
      updater.setTags(tags);
      OrganizeManager.getInstance().updateDocument(updater, new OrganizeManager.Callback<Boolean>() {
        @Override
        public void invoke(Boolean result, Throwable e) {
          // On success the screen closes. On failure it stays open with the edits so the user can
          // save again, and a failure without a Throwable shows no message.
          hideProgressDialog();
          if (result) {
            finish();
          } else if (e != null) {
            showError(e.getLocalizedMessage());
          }
        }
      });
    } else {
      finish();
    }
  }

  @Override
  public void finish() {
    // Without a document onCreate finishes before initView, so there is no edit view yet.
    if (tagsEditTextView != null) {
      // Hides the keyboard before every close, including Home and a successful save.
      Utils.hideKeyboard(tagsEditTextView.getSearchEditText());
    }
    super.finish();
  }

  @Override
  public void onAction(SearchCriteriaView editText, List<SearchKeyword> keywords, String text) {
    // Pressing Done in the edit text commits the trimmed text as a tag; blank text adds nothing.
    String tag = Utils.emptyIfNull(text).trim();
    if (Utils.notEmpty(tag)) {
      addTag(tag);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The document stays null when the extra is missing or empty or the database has no document
    // for that UUID; in that case the screen closes without building its view.
    String uuid = getIntent().getStringExtra(UUID_EXTRA);
    if (Utils.notEmpty(uuid)) {
      DatabaseManager databaseManager = DatabaseManager.getInstance();
      document = databaseManager.getDocument(uuid);
    }

    if (document != null) {
      initView();
    } else {
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.tags, menu);
    return true;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
    // Only rows that are KeywordCell views carry a keyword; taps on other rows are ignored.
    if (view instanceof KeywordCell) {
      KeywordCell keywordCell = (KeywordCell) view;
      tagsEditTextView.addKeyword(keywordCell.getSearchKeyword());
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the screen without saving, so edits are discarded; only the save item commits
    // them.
    super.onOptionsItemSelected(item);
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        break;
      case R.id.save:
        saveTags();
        break;
    }
    return false;
  }

  /**
   * Calls after tag's entered text changed.
   */
  @Override
  public void onTagTextChanged(String text) {
    // Text is assumed non-null here. requestedText is updated before the request so any earlier
    // response is dropped, and clearing the adapter removes old suggestions. Blank text sends
    // nothing and leaves the list empty.
    String tag = text.trim();
    requestedText = tag;
    adapter.setKeywords(null);
    if (Utils.notEmpty(tag)) {
      requestSuggestions(tag);
    }
  }

  @Override
  public void onSearchCriteriaChanged(SearchCriteriaView searchCriteriaView, List<SearchKeyword> keywords, String text) {
    // Same flow as onTagTextChanged, except that null text is treated as empty.
    adapter.setKeywords(null);
    String tag = Utils.emptyIfNull(text).trim();
    requestedText = tag;
    if (Utils.notEmpty(tag)) {
      requestSuggestions(tag);
    }
  }
}
