/*
 * Hosts three facet pages in a ViewPager under a RadioGroup that works both as the page selector
 * and as a quick-return bar that slides up as content scrolls. Checking a radio button moves the
 * pager, and selecting a page checks the matching button, with the listener detached so the two
 * don't call each other in a loop. An activity that is a Delegate gets this fragment as its
 * QuickReturnViewHolder and drives scrollQuickReturnView and setSettleQuickReturnViewEnabled. Each
 * scroll restarts a delayed message in ScrollSettleHandler, which snaps a half-hidden bar fully
 * open or closed. The adapter keeps a position-to-fragment map so the current page can be told to
 * stop scrolling.
 */
package me.organize.android.view.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import java.util.HashMap;

import me.organize.android.R;
import me.organize.android.utils.QuickReturnViewHolder;
import me.organize.android.utils.Utils;

public class ArchiveFragment extends BaseFragment implements QuickReturnViewHolder,
                                                             RadioGroup.OnCheckedChangeListener {

    public static final String TAG = ArchiveFragment.class.getName();

    private RadioGroup quickReturnView;
    private FacetsAdapter adapter;
    private ViewPager viewPager;
    private ScrollSettleHandler scrollSettleHandler;

    private void stopVerticalScrolling() {
        // The map has no entry for a page that is not instantiated, so get returns null, the
        // instanceof test fails and nothing happens.
        Fragment currentPage = adapter.fragments.get(viewPager.getCurrentItem());
        if (currentPage instanceof FacetsFragment) {
            ((FacetsFragment) currentPage).stopScrolling();
        }
    }

    @Override
    public int getQuickReturnViewCloseableHeight() {
        // The bar can hide all but 6dp of its height. For example, if the bar is 150px tall and
        // 6dp is 18px, the closeable height is 132, so the translation bottoms out at -132 and
        // 18px stays visible.
        return getQuickReturnViewHeight() - Utils.convertDpToPixel(6f);
    }

    @Override
    public int getQuickReturnViewHeight() {
        return quickReturnView.getHeight();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity is not a Delegate, nothing calls the quick-return methods, and the bar
        // never moves.
        if (activity instanceof Delegate) {
            ((Delegate) activity).setQuickReturnViewHolder(this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // Any id other than the type or year button maps to page 0, including the category button
        // and -1 from a cleared group.
        int position = 0;
        if (id == R.id.typeRadioButton) {
            position = 1;
        } else if (id == R.id.yearRadioButton) {
            position = 2;
        }
        viewPager.setCurrentItem(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler binds to the looper of the thread running onCreate, so settle messages run
        // on the UI thread, where the bar's view may be touched.
        scrollSettleHandler = new ScrollSettleHandler();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.archive));
        inflater.inflate(R.menu.archive_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is inflated without a parent, so layout params from the container are not
        // applied.
        View root = inflater.inflate(R.layout.archive_fragment, null);
        quickReturnView = (RadioGroup) root.findViewById(R.id.facetTypeRadioGroup);
        quickReturnView.setOnCheckedChangeListener(this);

        // The child fragment manager makes the pages belong to this fragment rather than to the
        // activity.
        adapter = new FacetsAdapter(getChildFragmentManager());
        viewPager = (ViewPager) root.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every pager state change, whether a drag starts, the pager settles or it goes
                // idle, halts vertical scrolling on the current page and animates a hidden bar
                // back to fully open.
                stopVerticalScrolling();
                scrollSettleHandler.settleExpanded();
            }

            @Override
            public void onPageSelected(int position) {
                // Detach the listener so checking the button doesn't switch the page again
                quickReturnView.setOnCheckedChangeListener(null);
                // The index-to-button mapping mirrors the one in onCheckedChanged.
                quickReturnView.check(position == 0 ?
                                              R.id.categoryRadioButton : position == 1 ?
                                              R.id.typeRadioButton : R.id.yearRadioButton);
                quickReturnView.setOnCheckedChangeListener(ArchiveFragment.this);
            }

        });

        return root;
    }

    @Override
    public void scrollQuickReturnView(float deltaY) {
        // A zero delta leaves the translation alone but still restarts the settle timer below.
        if (Math.abs(deltaY) > 0) {
            // The translation is clamped to between -closeable height and 0. For example, with a
            // closeable height of 132, translation -50 and delta -100 gives -150, clamped to -132;
            // delta +80 gives 30, clamped to 0.
            float translationY = Math.min(Math.max(deltaY + quickReturnView.getTranslationY(),
                                                   -getQuickReturnViewCloseableHeight()), 0);
            quickReturnView.setTranslationY(translationY);
        }
        // A settle check runs 100ms after the last scroll call.
        scrollSettleHandler.onScroll();
    }

    @Override
    public void setSettleQuickReturnViewEnabled(boolean settleEnabled) {
        scrollSettleHandler.setSettleEnabled(settleEnabled);
    }

    private class FacetsAdapter extends FragmentPagerAdapter {

        /**
         * Keyed by pager position; destroyItem removes an entry, so only live pages are listed.
         */
        public HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

        public FacetsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object fragment) {
            fragments.remove(position);
            super.destroyItem(container, position, fragment);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page re-attached by the fragment manager skips getItem, so it is recorded here.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // There are three pages, one for each radio button.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the category facet and 1 the type facet; any other position gets the
            // year facet.
            String facetName = position == 0 ? "base_categories" : position == 1 ?
                               "type" : "document_year";
            Fragment fragment = FacetsFragment.newInstance(facetName);
            // FragmentPagerAdapter calls getItem only when it has no fragment for the position;
            // instantiateItem records a page it restores.
            fragments.put(position, fragment);
            return fragment;
        }

    }

    /**
     * Message 0 acts as a debounced "scrolling stopped" signal. Each onScroll replaces the pending
     * one, so handleMessage runs only after 100ms without scrolling.
     */
    private class ScrollSettleHandler extends Handler {

        private static final int SETTLE_ANIMATION_DURATION_MILLIS = 200;
        private static final int SETTLE_DELAY_MILLIS = 100;

        /**
         * The flag is true from settleExpanded until the delayed runnable after the animation. It
         * keeps handleMessage from snapping the bar while it is expanding.
         */
        private boolean expanding;
        private boolean settleEnabled = true;

        private void animateToTranslationY(final float translationY) {
            quickReturnView.animate().setDuration(SETTLE_ANIMATION_DURATION_MILLIS).translationY(
                    translationY);
            // After the animation's duration the final value is set directly and the flag cleared.
            // The flag is cleared even when the animation was started by handleMessage.
            quickReturnView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    quickReturnView.setTranslationY(translationY);
                    quickReturnView.clearAnimation();
                    expanding = false;
                }

            }, SETTLE_ANIMATION_DURATION_MILLIS);
        }

        @Override
        public void handleMessage(Message msg) {
            float translationY = quickReturnView.getTranslationY();

            // Snap a partially hidden view to fully open or fully closed once scrolling stops
            if (settleEnabled && translationY < 0 &&
                translationY > -getQuickReturnViewCloseableHeight() && !expanding) {
                // Hidden distance is compared against half the full height, not the closeable
                // height. For example, at height 150, translation -80 is more than 75 and closes
                // to -132, while -40 opens to 0.
                int newTranslationY = Math.abs(translationY) > getQuickReturnViewHeight() / 2f ?
                                      -getQuickReturnViewCloseableHeight() : 0;

                animateToTranslationY(newTranslationY);
            }
        }

        public void onScroll() {
            // Removing the pending message before re-posting restarts the 100ms window on every
            // scroll.
            removeMessages(0);
            sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
        }

        public void setSettleEnabled(boolean settleEnabled) {
            this.settleEnabled = settleEnabled;
        }

        public void settleExpanded() {
            if (quickReturnView.getTranslationY() < 0) {
                expanding = true;
                animateToTranslationY(0);
            }
        }

    }

}
