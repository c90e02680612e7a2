/*
 * A tutorial page that shows a title and a description given at creation. newInstance stores both
 * in the fragment's arguments bundle, onCreate copies them into fields, and onCreateView puts them
 * into the layout's two text views. Because the texts live in the arguments, a fragment rebuilt by
 * the system gets them back.
 */
package me.organize.android.scan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.organize.android.R;

public class ScanTutorialFragment extends Fragment {

    private static final String className = ScanTutorialFragment.class.getName();

    /**
     * The bundle keys carry the class name as a prefix, which is set in the static block below.
     */
    private static final String DESCRIPTION_KEY, TITLE_KEY;

    static {

        TITLE_KEY = className + ".TITLE";
        DESCRIPTION_KEY = className + ".DESCRIPTION";

    }

    private String description, title;

    public static ScanTutorialFragment newInstance(String title, String description) {

        ScanTutorialFragment scanTutorialFragment = new ScanTutorialFragment();

        Bundle arguments = new Bundle();
        arguments.putString(TITLE_KEY, title);
        arguments.putString(DESCRIPTION_KEY, description);

        scanTutorialFragment.setArguments(arguments);
        return scanTutorialFragment;

    }

    private void readArguments() {

        Bundle bundle = getArguments();

        // Without arguments both fields stay null, and the text views then show no text.
        if (bundle != null) {
            title = bundle.getString(TITLE_KEY);
            description = bundle.getString(DESCRIPTION_KEY);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.scan_tutorial_fragment, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.tutorialFragmentTitle);
        titleTextView.setText(title);

        TextView descriptionTextView = (TextView) view.findViewById(R.id.tutorialFragmentDescription);
        descriptionTextView.setText(description);

        return view;

    }

}
