/*
 * Shows a dialog that lists types in a ListView backed by a TypeAdapter and reports a changed
 * choice to the hosting activity. newInstance stores the starting type in the arguments.
 * onCreateDialog reads it back into previousType and preselects it in the adapter. Row taps move
 * the check mark and record the choice in the adapter. The OK button reads that choice and passes
 * it to the activity through Callback only when it differs from the starting type.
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
import me.organize.android.view.adapters.TypeAdapter;
import me.organize.android.view.adapters.cells.TypeCell;

public class TypePickerFragment extends DialogFragment implements
        AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * Prefixed with the class name so the key cannot clash with other extras in the same bundle.
     */
    private static final String TYPE_EXTRA = TypePickerFragment.class.getName() + ".TYPE_EXTRA";
    /**
     * Stays null when no type was given, so then any non-empty selection counts as a change in
     * onClick.
     */
    private String previousType;
    private TypeAdapter typeAdapter;
    private ListView typeListView;

    public static TypePickerFragment newInstance(String type) {
        TypePickerFragment fragment = new TypePickerFragment();
        // Arguments are attached only for a non-empty type; onCreateDialog checks getArguments()
        // for null to handle the other case.
        if (Utils.notEmpty(type)) {
            Bundle bundle = new Bundle();
            bundle.putString(TYPE_EXTRA, type);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            String selectedType = typeAdapter.getSelectedType();
            // Confirming the type the dialog opened with does nothing, so the host only hears
            // about real changes.
            if (Utils.notEmpty(selectedType) && !selectedType.equals(previousType)) {
                // The activity need not implement Callback; if it doesn't, the choice is dropped
                // without error.
                if (getActivity() instanceof Callback) {
                    ((Callback)getActivity()).onTypeSelected(this, selectedType);
                }
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_type));

        typeListView = new ListView(getActivity());
        // A transparent selector hides the default row highlight, leaving the TypeCell check mark
        // as the only selection cue.
        typeListView.setSelector(android.R.color.transparent);
        typeAdapter = new TypeAdapter(getActivity());
        if (getArguments() != null) {
            previousType = getArguments().getString(TYPE_EXTRA);
            typeAdapter.setSelectedType(previousType);
        }
        typeListView.setAdapter(typeAdapter);
        typeListView.setOnItemClickListener(this);

        builder.setView(typeListView);
        // A null listener makes Cancel simply dismiss the dialog.
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.ok), this);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (view instanceof TypeCell) {
            // Only rows currently attached as children can be reached, and child 0 is the first
            // visible position, so the count is last minus first plus one; for example, visible
            // positions 3 to 9 give children 0 to 6.
            for (int index = 0; index <= typeListView.getLastVisiblePosition() - typeListView.getFirstVisiblePosition(); ++index) {
                View listItem = typeListView.getChildAt(index);
                if (listItem instanceof TypeCell)
                    ((TypeCell)listItem).setChecked(false);
            }

            TypeCell typeCell = (TypeCell)view;
            // The adapter holds the selection that onClick reads; the cell's check mark is only
            // the visual part.
            typeAdapter.setSelectedType(typeCell.getType());
            typeCell.setChecked(true);
        }
    }

    public interface Callback {
        public void onTypeSelected(TypePickerFragment fragment, String type);
    }

}
