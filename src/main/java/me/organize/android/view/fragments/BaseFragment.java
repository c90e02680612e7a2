package me.organize.android.view.fragments;

import android.support.v4.app.Fragment;

/**
 * Tracks whether the fragment is resumed and defers one task until it is, like BaseActivity.
 */
public class BaseFragment extends Fragment {

	private boolean isActive = false;
	private Runnable runWhenActive;

	@Override
	public void onPause() {
		isActive = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		isActive = true;
		if (runWhenActive != null) {
			runWhenActive.run();
			runWhenActive = null;
		}
	}

	/**
	 * Runs the task at once while resumed; otherwise keeps it for the next onResume. Only one task
	 * is held, so a later call replaces an earlier one.
	 */
	public void runWhenActive(Runnable runWhenActive) {
		if (isActive) {
			runWhenActive.run();
		} else {
			this.runWhenActive = runWhenActive;
		}
	}

}
