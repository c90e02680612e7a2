/*
 * Shows one tutorial page made of an image, a title and a description. newInstance stores them in
 * the arguments, onCreate reads them into fields, and onCreateView applies them to the layout's
 * views.
 */
package me.organize.android.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.organize.android.R;

public class TutorialFragment extends Fragment {
	
	private static final String className = TutorialFragment.class.getName();
	/**
	 * Each key is prefixed with the class name, which keeps the three arguments distinct within
	 * the bundle.
	 */
	private static final String IMAGE_KEY = className + ".IMAGE";
	private static final String TITLE_KEY = className + ".TITLE";
	private static final String DESCRIPTION_KEY = className + ".DESCRIPTION";
	
	private int imageId;
	private String title;
	private String description;
	
	public static TutorialFragment newInstance(int imageId, String title, String description) {
		TutorialFragment tf = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_KEY, imageId);
        args.putString(TITLE_KEY, title);
        args.putString(DESCRIPTION_KEY, description);
        tf.setArguments(args);
        return tf;
	}
	
	/**
	 * Without arguments the fields stay at 0 and null, so the page sets image resource 0 and empty
	 * texts.
	 */
	private void readArguments() {
		Bundle args = getArguments();
        if (args != null) {
        	imageId = args.getInt(IMAGE_KEY);
        	title = args.getString(TITLE_KEY);
        	description = args.getString(DESCRIPTION_KEY);
        }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are filled here, before onCreateView needs them.
        readArguments();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_fragment, null);
        ImageView iv = (ImageView)view.findViewById(R.id.tutorialFragmentImage);
        iv.setImageResource(imageId);
        TextView titleTv = (TextView)view.findViewById(R.id.tutorialFragmentTitle);
        titleTv.setText(title);
        TextView descrTv = (TextView)view.findViewById(R.id.tutorialFragmentDescription);
        descrTv.setText(description);
        return view;
    }

}
