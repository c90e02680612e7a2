/*
 * Base for list adapters that show grouped data. Subclasses describe their sections, the slot
 * count of each section, optional header and footer slots, and the cell classes. The adapter
 * flattens all of this into the single position range a ListView uses. Each position is turned by
 * indexPath into a section, row and slot type, and that result drives both the view type choice
 * and setupCell. Views are created by reflection from the class list that viewTypes returns,
 * indexed by itemViewType.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.cells.CellWithPosition;
import me.organize.android.view.adapters.cells.IndexPath;

public abstract class AdapterWithSections extends BaseAdapter {

    /**
     * Shared by all indexPath calls, so each call overwrites the previous result; a caller that
     * needs two paths at once must copy the first.
     */
    private IndexPath reusableIndexPath = new IndexPath(0, 0, IndexPath.Type.ROW);

    protected abstract Context getContext();
    /**
     * Counts every slot of a section, header and footer included, because getCount and indexPath
     * treat header and footer as ordinary positions.
     */
    protected abstract int itemsCount(int section);
    protected abstract int sectionsCount();
    protected abstract boolean sectionHasHeader(int section);
    protected abstract boolean sectionHasFooter(int section);
    /**
     * Order matters: the index of a class in this list is its view type number, so itemViewType
     * must return an index into this list.
     */
    protected abstract List<Class> viewTypes();
    protected abstract int itemViewType(IndexPath indexPath);
    protected abstract void setupCell(View view, IndexPath indexPath);

    @Override
    public int getCount() {
        int count;
        count = 0;

        // Example: sections with 4 and 3 slots give a count of 7; no sections give 0.
        for (int i = 0; i < sectionsCount(); i++) {
            count += itemsCount(i);
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        // Items are not exposed by position; subclasses reach their data through the IndexPath
        // passed to setupCell.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every value from getItemViewType to lie between 0 and this count minus
        // one.
        return viewTypes().size();
    }

    @Override
    public int getItemViewType(int position) {
        return itemViewType(indexPath(position));
    }

    // Maps a flat list position to section, row and type; the returned instance is reused
    protected IndexPath indexPath(int position) {
        IndexPath indexPath;
        int sectionCursor, sectionCount, rowNumber;

        sectionCursor = 0;
        indexPath = reusableIndexPath;
        sectionCount = sectionsCount();

        // Walks the sections, keeping sectionCursor at the first position of section i. If no
        // section contains the position, the reused instance comes back holding whatever values it
        // last had.
        for (int i = 0; i < sectionCount; i++) {
            IndexPath.Type type;
            int itemsCount;

            type = IndexPath.Type.ROW;
            itemsCount = itemsCount(i);

            if (position >= sectionCursor && position < sectionCursor + itemsCount) {
                rowNumber = position - sectionCursor;

                // Example: a section starting at 5 has a header and 4 slots; position 5 gives
                // rowNumber 0, so it becomes the HEADER with row -1.
                if (sectionHasHeader(i) && rowNumber == 0) {
                    type = IndexPath.Type.HEADER;
                    rowNumber = -1;
                }

                // The footer test uses the slot index before the header adjustment, so the last
                // slot of the section is the footer.
                if (sectionHasFooter(i) && rowNumber == itemsCount - 1) {
                    type = IndexPath.Type.FOOTER;
                    rowNumber = -1;
                }

                // Data rows are renumbered from 0 after the header: position 7 in the example
                // above is slot 2 and becomes row 1.
                if (type == IndexPath.Type.ROW && sectionHasHeader(i)) {
                    rowNumber--;
                }

                indexPath.section = i;
                indexPath.row = rowNumber;
                indexPath.type = type;
                break;
            }

            sectionCursor += itemsCount;
        }

        return indexPath;
    }

    /**
     * Returns one more than the number of slots before the given section, which is the flat
     * position of that section's second slot, its first data row when it has a header. Example:
     * with slots 4 and 3, getPosition(1) = 1 + 4 = 5.
     */
    public int getPosition(int section) {
        int position;

        position = 1;

        for (int i = 0; i < section; i++) {
            position += itemsCount(i);
        }

        return position;
    }

    /**
     * A header counts as FIRST and a footer as LAST. A row between a header and a footer is always
     * MIDDLE. Otherwise the row is compared against the section's data row count, which is
     * itemsCount(section) less its header or footer slot.
     */
    public CellWithPosition.PositionType getPositionType(IndexPath indexPath) {
        if (indexPath.isHeader()) {
            return CellWithPosition.PositionType.FIRST;
        }

        if (indexPath.isFooter()) {
            return CellWithPosition.PositionType.LAST;
        }

        int section = indexPath.section;

        if (indexPath.isRow() && sectionHasHeader(section) && sectionHasFooter(section)) {
            return CellWithPosition.PositionType.MIDDLE;
        }

        // Example: a header and 3 rows give 4 slots, reduced here to 3; row 0 is FIRST, row 1
        // MIDDLE and row 2 LAST. A section with no header or footer and one item returns SINGLE
        // for row 0.
        int itemsCount = itemsCount(section) - (sectionHasHeader(section) || sectionHasFooter(section) ? 1 : 0);

        if (indexPath.isRow() && indexPath.row == 0) {
            return (itemsCount == 1) ? CellWithPosition.PositionType.SINGLE : CellWithPosition.PositionType.FIRST;
        }

        return (indexPath.row == itemsCount - 1) ? CellWithPosition.PositionType.LAST : CellWithPosition.PositionType.MIDDLE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IndexPath indexPath;

        // Computed once; itemViewType and setupCell both read this same shared instance.
        indexPath = indexPath(position);

        int viewType = itemViewType(indexPath);
        View view = convertView;

        // A recycled convertView is reused as is, since the ListView only passes one created for
        // the same view type; only fresh views go through makeView.
        if (view == null) {
            view = makeView(viewType);
        }

        setupCell(view, indexPath);

        return view;
    }


    /**
     * Instantiates the class at viewType in viewTypes() through its public Context constructor.
     * Any failure, such as a missing constructor, is logged with the class and the underlying
     * cause, which is the wrapped original when the constructor itself threw, and null is
     * returned.
     */
    @SuppressWarnings("unchecked")
    protected View makeView(int viewType) {
        View view = null;
        Class aClass = this.viewTypes().get(viewType);

        try {
            Constructor ctor = aClass.getConstructor(Context.class);
            view = (View) ctor.newInstance(getContext());
        } catch (Exception e) {
            Utils.debugError(aClass.toString() + " " + ((e.getCause() != null) ? e.getCause() : e));
        }

        return view;
    }

}
