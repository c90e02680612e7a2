/*
 * Shows a two-page tutorial in a ViewPager with an 'n/total' page label, then lets the user leave
 * for sign-in or sign-up. The inner adapter builds each page as a TutorialFragment from image,
 * title and message resources. The left button opens sign-in and closes the tutorial. The right
 * button opens sign-up and keeps the tutorial on the back stack.
 */
package me.organize.android.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.view.fragments.TutorialFragment;

/**
 * Activity for tutorial after first launch of application.
 */
public class TutorialActivity extends BaseActivity {

    /** View pager. */
    private ViewPager viewPager;

    /** Page number label. */
    private TextView pageTextView;

    private class TutorialPageAdapter extends FragmentPagerAdapter {
        public TutorialPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed; getItem maps position 0 to the first tour's resources and
            // any other position to the second tour's.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            int imageResource = position == 0 ? R.drawable.tour_1 : R.drawable.tour_2;
            String title = getString(position == 0 ? R.string.tour_1_title : R.string.tour_2_title);
            String message = getString(position == 0 ? R.string.tour_1_message : R.string.tour_2_message);
            return TutorialFragment.newInstance(imageResource, title, message);
        }
    }

    private void initView() {
        setContentView(R.layout.tutorial_activity);
        TutorialPageAdapter pageAdapter = new TutorialPageAdapter(getSupportFragmentManager());
        pageTextView = (TextView) findViewById(R.id.tutorialActivityPageTextView);
        // The label is set to '1/2' here because the page listener is called only when the page
        // changes, not for the first page shown.
        pageTextView.setText(String.format("%d/%d", 1, pageAdapter.getCount()));
        viewPager = (ViewPager) findViewById(R.id.tutorialActivityViewPager);
        viewPager.setAdapter(pageAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                // Pages are zero-based, so selecting page 1 shows '2/2'.
                pageTextView.setText(String.format("%d/%d", page + 1, viewPager.getAdapter().getCount()));
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    public void onLeftButtonClick(View v) {
        startActivity(new Intent(this, SigninActivity.class));
        // Finishing removes the tutorial, so Back from sign-in does not return to it.
        finish();
    }

    public void onRightButtonClick(View v) {
        // The tutorial is not finished here, so Back from sign-up returns to it.
        startActivity(new Intent(this, SignupActivity.class));
    }
}
