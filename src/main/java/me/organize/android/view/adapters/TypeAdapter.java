/*
 * Lists a fixed set of document type codes under three titled sections. Each section is headed by
 * a TypesSectionCell that shows its string resource, followed by a TypeCell for each code, checked
 * when it matches the selected type. Sections follow the LinkedHashMap's insertion order, and each
 * section lookup walks the entries up to the requested index.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.view.adapters.cells.IndexPath;
import me.organize.android.view.adapters.cells.TypeCell;
import me.organize.android.view.adapters.cells.TypesSectionCell;

public class TypeAdapter extends AdapterWithSections {

    private Context context;
    private List<Class> cellTypes;
    private Map<Integer, List<String>> types;
    private String selectedType;

    public TypeAdapter(Context context) {
        super();

        this.context = context;
        this.cellTypes = Arrays.<Class>asList(TypeCell.class, TypesSectionCell.class);

        // LinkedHashMap keeps insertion order, which fixes the section numbers: 0 finances, 1
        // contracts, 2 miscellaneous.
        this.types = new LinkedHashMap<>();
        this.types.put(R.string.types_finances, Arrays.asList("TYPE_ANGEBOT", "TYPE_LOHN",
                "TYPE_KONTOAUSZUG", "TYPE_MAHNUNG", "TYPE_RECHNUNG", "TYPE_QUITTUNG"));
        this.types.put(R.string.types_contracts, Arrays.asList("TYPE_KUENDIGUNG", "TYPE_VERTRAG"));
        this.types.put(R.string.types_miscellaneous, Arrays.asList("TYPE_FORMULAR", "TYPE_ANTRAG",
                "TYPE_BESCHEID", "TYPE_LIEFERSCHEIN", "TYPE_SONSTIGE"));
    }

    private Map.Entry<Integer, List<String>> typesEntryBySection(int section) {
        int counter;
        Map.Entry<Integer, List<String>> entry = null;

        counter = 0;

        // Linear walk to the entry at index section; a section outside 0 to 2 yields null.
        for (Map.Entry<Integer, List<String>> sectionEntry : this.types.entrySet()) {
            if (counter == section) {
                entry = sectionEntry;
                break;
            }

            counter++;
        }

        return entry;
    }

    private List<String> typesBySection(int section) {
        Map.Entry<Integer, List<String>> entry;
        // Unknown sections count as empty rather than failing.
        List<String> types = Collections.emptyList();

        entry = typesEntryBySection(section);

        if (entry != null) {
            types = entry.getValue();
        }

        return types;
    }

    private String sectionName(int section) {
        Map.Entry<Integer, List<String>> entry;
        // Unknown sections get an empty title.
        String name = "";

        entry = typesEntryBySection(section);

        if (entry != null) {
            name = context.getString(entry.getKey());
        }

        return name;
    }

    @Override
    protected int itemsCount(int section) {
        // Every section has a header, so the counts are 7, 3 and 6, 16 positions in all: 0 to 6, 7
        // to 9 and 10 to 15. Position 8 is row 0 of section 1, "TYPE_KUENDIGUNG".
        int itemsCount = typesBySection(section).size();

        if (sectionHasHeader(section)) {
            itemsCount++;
        }

        if (sectionHasFooter(section)) {
            itemsCount++;
        }

        return itemsCount;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    public String getSelectedType() {
        return selectedType;
    }

    @Override
    protected int itemViewType(IndexPath indexPath) {
        Class aClass;
        int viewType;

        if (indexPath.isRow()) {
            aClass = TypeCell.class;
        } else {
            aClass = TypesSectionCell.class;
        }

        // Rows map to index 0 and headers to index 1 of cellTypes.
        viewType = cellTypes.indexOf(aClass);

        return viewType;
    }

    @Override
    protected int sectionsCount() {
        return types.keySet().size();
    }

    @Override
    protected boolean sectionHasHeader(int section) {
        return true;
    }

    @Override
    protected boolean sectionHasFooter(int section) {
        return false;
    }

    @Override
    protected List<Class> viewTypes() {
        return cellTypes;
    }

    public void setSelectedType(String selectedType) {
        // Does not refresh; the check marks change on the next bind.
        this.selectedType = selectedType;
    }

    @Override
    protected void setupCell(View view, IndexPath indexPath) {
        if (view instanceof TypeCell) {
            TypeCell typeCell = (TypeCell) view;
            // indexPath.row already excludes the header, so it indexes the type list directly.
            String type = typesBySection(indexPath.section).get(indexPath.row);

            typeCell.setType(type);
            // A null selection leaves every cell unchecked.
            typeCell.setChecked(type.equals(selectedType));
        }

        if (view instanceof TypesSectionCell) {
            ((TypesSectionCell) view).setName(sectionName(indexPath.section));
        }
    }
}
