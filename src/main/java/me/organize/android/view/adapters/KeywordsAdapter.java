/*
 * Shows search keywords grouped by type, with one section per map key in the map's iteration
 * order. In normal mode a non-empty section starts with a KeywordTypeCell header naming the type,
 * followed by one KeywordCell per keyword. In tags edit mode the headers are dropped and keyword
 * counts are hidden. Section numbers are turned back into types by position in the key set, so the
 * map's iteration order must not change between calls.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.cells.IndexPath;
import me.organize.android.view.adapters.cells.KeywordCell;
import me.organize.android.view.adapters.cells.KeywordTypeCell;
import me.organize.android.view.adapters.search.SearchKeyword;

public class KeywordsAdapter extends AdapterWithSections {

    private Context context;
    private List<Class> cellTypes;
    private Map<SearchKeyword.Type, List<SearchKeyword>> keywords;
    private boolean tagsEditMode;

    public KeywordsAdapter(Context context) {
        super();
        this.context = context;
        // Index 0 is the row cell and index 1 the header cell; itemViewType returns these indexes.
        this.cellTypes = Arrays.<Class>asList(KeywordCell.class, KeywordTypeCell.class);
    }

    private List<SearchKeyword> keywordsForSection(int section) {
        SearchKeyword.Type type = typeForSection(section);
        List<SearchKeyword> keywordList = null;

        if (type != null) {
            keywordList = keywords.get(type);
        }

        return Utils.emptyIfNull(keywordList);
    }

    private SearchKeyword.Type typeForSection(int section) {
        Set<SearchKeyword.Type> set = keywords.keySet();
        // Rebuilt on each call; section n is the nth key the set yields, and a section out of
        // range gives null.
        SearchKeyword.Type[] types = set.toArray(new SearchKeyword.Type[set.size()]);
        SearchKeyword.Type type = null;

        if (section >= 0 && section < types.length) {
            type = types[section];
        }

        return type;
    }

    @Override
    protected int itemsCount(int section) {
        // Example: {A: [k1, k2], B: []} outside edit mode gives 3 slots for A (header plus two)
        // and 0 for B, so getCount is 3 and position 2 is row 1 of A, k2.
        int itemsCount = Utils.emptyIfNull(keywordsForSection(section)).size();

        if (sectionHasHeader(section)) {
            itemsCount++;
        }

        return itemsCount;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    public Map<SearchKeyword.Type, List<SearchKeyword>> getKeywords() {
        return keywords;
    }

    @Override
    protected int itemViewType(IndexPath indexPath) {
        Class aClass;
        int viewType;

        if (indexPath.isRow()) {
            aClass = KeywordCell.class;
        } else {
            aClass = KeywordTypeCell.class;
        }

        viewType = cellTypes.indexOf(aClass);

        return viewType;
    }

    @Override
    protected int sectionsCount() {
        int sectionsCount = 0;

        // Without keywords there are no sections, so getCount is 0 and no section lookup touches
        // the null map.
        if (keywords != null) {
            sectionsCount = keywords.keySet().size();
        }

        return sectionsCount;
    }

    @Override
    protected boolean sectionHasHeader(int section) {
        // An empty section gets no header, so it takes no positions at all.
        return !tagsEditMode && Utils.notEmpty(keywordsForSection(section));
    }

    @Override
    protected boolean sectionHasFooter(int section) {
        return false;
    }

    @Override
    protected List<Class> viewTypes() {
        return cellTypes;
    }

    /**
     * The map is kept by reference, not copied.
     */
    public void setKeywords(final Map<SearchKeyword.Type, List<SearchKeyword>> keywords) {
        this.keywords = keywords;
        notifyDataSetChanged();
    }

    public void setTagsEditMode(boolean tagsEditMode) {
        // Does not refresh; section sizes and headers change only after notifyDataSetChanged.
        this.tagsEditMode = tagsEditMode;
    }

    @Override
    protected void setupCell(View view, IndexPath indexPath) {
        if (view instanceof KeywordCell) {
            KeywordCell keywordCell = (KeywordCell) view;
            // indexPath.row already excludes the header slot, so it indexes the keyword list
            // directly.
            SearchKeyword keyword = keywordsForSection(indexPath.section).get(indexPath.row);

            keywordCell.setSearchKeyword(keyword);

            if (tagsEditMode) {
                keywordCell.getCountTextView().setVisibility(View.GONE);
            }
        }

        if (view instanceof KeywordTypeCell) {
            KeywordTypeCell keywordTypeCell = (KeywordTypeCell) view;
            SearchKeyword.Type type = typeForSection(indexPath.section);

            keywordTypeCell.setKeywordType(type);
        }
    }
}
