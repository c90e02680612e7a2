/*
 * Shows the documents of the archive facet whose id arrives in the starting intent, in a
 * DocumentsFragment placed into the layout's placeholder. It closes when the home button is
 * pressed.
 */
package me.organize.android.view.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import me.organize.android.R;
import me.organize.android.view.fragments.DocumentsFragment;

/**
 * Documents of one archive facet, opened from the facets list.
 */
public class DocsActivity extends ActivityWithOptions {
    
    /**
     * Key of the long facet id extra; the class name prefix keeps it apart from other extras.
     */
    public static final String FACET_ID_EXTRA_KEY = DocsActivity.class.getName() + ".extra.facet_id";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);
        
        DocumentsFragment.Mode mode = DocumentsFragment.Mode.ARCHIVE;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A recreated activity keeps the fragment the fragment manager restored.
        if (fragmentManager.findFragmentByTag(mode.getTag()) == null) {
            // A missing extra gives facet id 0.
            long facetId = getIntent().getLongExtra(FACET_ID_EXTRA_KEY, 0L);
            // Replacing with the mode's tag is what lets the lookup above find this fragment after
            // the activity is recreated.
            fragmentManager.beginTransaction()
                    .replace(R.id.placeholder, DocumentsFragment.newInstance(mode, facetId, false, 0), mode.getTag())
                    .commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
