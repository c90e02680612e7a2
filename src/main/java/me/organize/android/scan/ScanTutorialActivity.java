/*
 * Shows a five-page tutorial before the first scan and goes straight to the camera screen on later
 * launches. The first-launch flag lives in private shared preferences and is cleared the first
 * time it is read. A ViewPager of ScanTutorialFragment pages calls checkButtons on each page
 * change to update the page counter and both buttons. The right button pages forward, and on the
 * last page it opens ScanCameraActivity and finishes.
 */
package me.organize.android.scan;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.utils.Utils;
import me.organize.android.view.activities.ActivityWithOptions;

public class ScanTutorialActivity extends ActivityWithOptions {

    /**
     * The preference file and key names are built from the class name to keep them apart from
     * other preferences.
     */
    private static String PREFERENCES = ScanTutorialActivity.class.getName() + ".PREFERENCES";
    private static String IS_FIRST_LAUNCH = ScanTutorialActivity.class.getName() + ".IS_FIRST_LAUNCH";

    private Button leftButton, rightButton;

    private TextView pageTextView;

    private ViewPager viewPager;

    /**
     * Example: on index 0 of 5 the counter reads 1/5 and the left button is disabled in the dimmed
     * color; on index 4 the right button shows lets_start.
     */
    private void checkButtons() {

        int currentPage = viewPager.getCurrentItem();
        pageTextView.setText(String.format("%d/%d", currentPage + 1, viewPager.getAdapter().getCount()));

        leftButton.setEnabled(currentPage > 0);
        leftButton.setTextColor(getResources().getColor(currentPage > 0 ? android.R.color.white : R.color.half_transparent_white));
        leftButton.setText(getString(R.string.previous));

        boolean lastPage = currentPage == viewPager.getAdapter().getCount() - 1;
        rightButton.setText(getString(lastPage ? R.string.lets_start : R.string.next));

    }

    private void goToScan() {

        startActivity(new Intent(this, ScanCameraActivity.class));
        // Finishing removes the tutorial from the back stack, so Back from the camera does not
        // return here.
        finish();

    }

    private void initView() {

        setContentView(R.layout.tutorial_activity);

        TutorialPageAdapter tutorialPageAdapter = new TutorialPageAdapter(getSupportFragmentManager());

        pageTextView = (TextView) findViewById(R.id.tutorialActivityPageTextView);
        // The counter is set to page 1 before the pager exists; checkButtons below sets it again
        // from the pager.
        pageTextView.setText(String.format("%d/%d", 1, tutorialPageAdapter.getCount()));

        viewPager = (ViewPager) findViewById(R.id.tutorialActivityViewPager);
        viewPager.setAdapter(tutorialPageAdapter);
        // checkButtons runs for each newly selected page, whether it was reached by swiping or
        // through the buttons.
        viewPager.setOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                checkButtons();
            }

        });

        leftButton = (Button) findViewById(R.id.tutorialActivityLeftButton);
        rightButton = (Button) findViewById(R.id.tutorialActivityRightButton);

        // The buttons must be looked up before this first call, since checkButtons uses them.
        checkButtons();

    }

    private boolean isFirstLaunch() {

        SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        // The default of true makes a fresh install count as a first launch.
        boolean isFirstLaunch = preferences.getBoolean(IS_FIRST_LAUNCH, true);

        if (isFirstLaunch) {

            Editor editor = preferences.edit();
            editor.putBoolean(IS_FIRST_LAUNCH, false);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();

        }

        return isFirstLaunch;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On later launches no content view is set; the camera screen is started and this one
        // finishes. A tutorial recreated with its saved state keeps showing.
        if (savedInstanceState == null && !isFirstLaunch())
            goToScan();
        else {

            // Only this branch inflates the layout, so the view fields stay null when the camera
            // screen is opened instead.
            initView();

            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.scanning);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void onLeftButtonClick(View view) {

        int currentPage = viewPager.getCurrentItem();

        // The bound check keeps the pager on the first page.
        if (currentPage > 0)
            viewPager.setCurrentItem(currentPage - 1, true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The superclass handles its options first; home then closes the tutorial without starting
        // a scan.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home)
            finish();

        return false;

    }

    public void onRightButtonClick(View view) {

        int currentPage = viewPager.getCurrentItem();

        // Example: with 5 pages, indices 0 to 3 move forward by one, and index 4 starts the scan.
        if (currentPage < viewPager.getAdapter().getCount() - 1)
            viewPager.setCurrentItem(currentPage + 1, true);
        else
            goToScan();

    }

    /**
     * FragmentPagerAdapter asks getItem for each page's fragment when it first needs it.
     */
    private class TutorialPageAdapter extends FragmentPagerAdapter {

        public TutorialPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // With 5 pages the last index is 4, which checkButtons and onRightButtonClick treat as
            // the final page.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {

            // The names are numbered from 1: position 0 asks for tutorial_title_1 and
            // tutorial_description_1, and position 4 asks for tutorial_title_5.
            int realPosition = position + 1;
            return ScanTutorialFragment.newInstance(Utils.getString("tutorial_title_" + realPosition), Utils.getString("tutorial_description_" + realPosition));

        }

    }

}
