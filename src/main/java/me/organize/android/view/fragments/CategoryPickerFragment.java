/*
 * Shows a dialog listing categories from CategoryAdapter as a single choice, preselecting the
 * category passed to newInstance. Tapping a row unchecks the visible rows, checks the tapped one
 * and stores its uuid in the adapter. On OK, the stored choice goes to the activity if it
 * implements Callback, but only when the choice is non-empty and differs from the preselected one.
 */
package me.organize.android.view.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import me.organize.android.R;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.CategoryAdapter;
import me.organize.android.view.adapters.cells.CategoryCell;

public class CategoryPickerFragment extends DialogFragment implements
                                                                AdapterView.OnItemClickListener,
                                                                DialogInterface.OnClickListener {

    private static final String CATEGORY_EXTRA = CategoryPickerFragment.class.getName() +
                                                 ".CATEGORY_EXTRA";

    private CategoryAdapter categoriesAdapter;
    ListView categoriesList;
    private String previousCategory;

    public static CategoryPickerFragment newInstance(String category) {
        CategoryPickerFragment fragment = new CategoryPickerFragment();
        // For a null or empty category no arguments are set. previousCategory then stays null and
        // nothing is preselected.
        if (Utils.notEmpty(category)) {
            Bundle extras = new Bundle();
            extras.putString(CATEGORY_EXTRA, category);
            fragment.setArguments(extras);
        }
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            String selectedCategory = categoriesAdapter.getSelectedCategory();
            // With no previous category, any non-empty selection is reported. Re-picking the
            // preselected category reports nothing.
            if (Utils.notEmpty(selectedCategory) &&
                !selectedCategory.equals(previousCategory) &&
                getActivity() instanceof Callback) {

                ((Callback) getActivity()).onCategorySelected(this, selectedCategory);
            }

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.choose_your_category));

        categoriesList = new ListView(getActivity());
        // The list's own selection highlight is made transparent; the cells' checked state shows
        // the choice instead.
        categoriesList.setSelector(android.R.color.transparent);

        categoriesAdapter = new CategoryAdapter(getActivity());

        if (getArguments() != null) {
            previousCategory = getArguments().getString(CATEGORY_EXTRA);
            categoriesAdapter.setSelectedCategory(previousCategory);
        }

        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(this);

        builder.setView(categoriesList);
        // A null listener on Cancel means it only dismisses the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), this);

        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof CategoryCell) {
            // getChildAt indexes only the views currently on screen, counted from the first
            // visible row. For example, if rows 5 to 12 are visible, j runs from 0 to 7 over eight
            // children.
            for (int j = 0;
                 j <= categoriesList.getLastVisiblePosition() - categoriesList.getFirstVisiblePosition();
                 j++) {
                View child = categoriesList.getChildAt(j);

                if (child instanceof CategoryCell) {
                    ((CategoryCell) child).setChecked(false);
                }
            }

            CategoryCell categoryCell = (CategoryCell) view;
            // The selection is stored as the category's uuid, the same form as the preselected
            // value and the string later reported to Callback.
            categoriesAdapter.setSelectedCategory(categoryCell.getCategory().getUuid());
            categoryCell.setChecked(true);
        }
    }

    public interface Callback {

        void onCategorySelected(CategoryPickerFragment fragment, String category);

    }

}
