/*
 * Lists categories for selection. The default categories come first, in their configured order,
 * and are created in the database when absent; every other stored category follows. The list is
 * built once in the constructor, and getView marks as checked the cell whose uuid matches the
 * selected category.
 */
package me.organize.android.view.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.model.dao.Category;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.CategoriesHelper;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.cells.CategoryCell;

public class CategoryAdapter extends BaseAdapter {

    private List<Category> categories;
    private Context context;
    private String selectedCategory;

    public CategoryAdapter(Context context) {
        super();
        this.context = context;
        // Loaded only here, so later database changes are not reflected until a new adapter is
        // made.
        this.categories = getCategories();
    }

    private List<Category> getCategories() {
        List<Category> folders = new ArrayList<>();
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        // 1. add default categories and create if necessary
        for (String uuid : CategoriesHelper.DEFAULT_CATEGORIES) {
            Category category = databaseManager.getCategory(uuid);

            if (category == null) {
                // we create it
                category = new Category(databaseManager.getCurrentUser());
                category.setUuid(uuid);
                // The whole formatted string is lowercased, uuid included: uuid "X1" gives
                // "folder_style_global_x1".
                category.setStyle(String.format("folder_style_global_%s", uuid).toLowerCase());
                category.setTitle(Utils.getString(uuid));

                // Inserted before being added, so each default category exists in the database
                // after the first listing.
                databaseManager.getCategoryDao().insert(category);
            }

            folders.add(category);
        }

        // 2. add all other categories from the database
        List<Category> dbFolders = databaseManager.getCategories();
        for (Category category : dbFolders) {
            // Skips the defaults already added in step 1, so each default appears once.
            if (!CategoriesHelper.DEFAULT_CATEGORIES.contains(category.getUuid())) {
                folders.add(category);
            }
        }

        return folders;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        // Cells read categories by position directly, so getItem and getItemId carry no data.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = new CategoryCell(context);
        }

        if (view instanceof CategoryCell) {
            CategoryCell categoryCell = (CategoryCell) view;
            Category category = categories.get(position);

            categoryCell.setCategory(category);
            // A null selection leaves every cell unchecked.
            categoryCell.setChecked(category.getUuid().equals(selectedCategory));
        }

        return view;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Does not refresh; visible cells show the new selection only once they are bound again, for
     * example after notifyDataSetChanged.
     */
    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = selectedCategory;
    }
}
