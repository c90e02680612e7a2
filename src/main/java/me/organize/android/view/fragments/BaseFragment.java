/*
 * Fragment base that keeps one pending task in a field and runs it from onResume, after the
 * superclass has finished resuming.
 */
package me.organize.android.view.fragments;

import android.support.v4.app.Fragment;

/**
 * Defers one task until the fragment is resumed, like BaseActivity.
 */
public class BaseFragment extends Fragment {

	private Runnable runWhenActive;

	@Override
	public void onResume() {
		super.onResume();
		if (runWhenActive != null) {
			runWhenActive.run();
			// Cleared after running, so the task fires once rather than on every later resume.
			runWhenActive = null;
		}
	}

	/**
	 * Runs the task at once while resumed; otherwise keeps it for the next onResume. Only one task
	 * is held, so a later call replaces an earlier one.
	 */
	public void runWhenActive(Runnable runWhenActive) {
		if (isResumed()) {
			runWhenActive.run();
		} else {
			this.runWhenActive = runWhenActive;
		}
	}

}
