/*
 * Static helpers that the Scan activities share to fit the library's scanning flow into this app.
 * replaceTargetActivity rewrites an explicit intent's target from a library activity to its
 * subclass here, or from the library login screen to SigninActivity; the Scan activities call it
 * from their startActivity overrides. onMenuOptionSelected handles the items common to their
 * menus, and hideUnusedMenuItems narrows a menu that a library superclass built.
 */
package me.organize.android.scan;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import me.talledex.scanme.CameraActivity;
import me.talledex.scanme.DocumentActivity;
import me.talledex.scanme.FrameAdjustmentActivity;
import me.talledex.scanme.FrameChoiceActivity;
import me.talledex.scanme.LoginActivity;
import me.talledex.scanme.PageSortActivity;
import me.organize.android.R;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.view.activities.BaseActivity;
import me.organize.android.view.activities.SigninActivity;

public class ScanProxyDelegate {

	/**
	 * Each item whose ID is not in the list is hidden and each listed one is shown; a null list
	 * hides every item.
	 */
	public static void hideUnusedMenuItems(Menu menu, List<Integer> itemIdsToDisplay) {

		for (int i = 0; i < menu.size(); i++) {

			MenuItem item = menu.getItem(i);
			boolean shouldBeDisplayed = itemIdsToDisplay == null ? false : itemIdsToDisplay.contains(item.getItemId());
			item.setVisible(shouldBeDisplayed);

		}

	}

	public static void onMenuOptionSelected(Context context, MenuItem item) {

		// Each case opens a URL taken from string resources or logs out; other IDs are ignored
		// here, so the caller's own switch can handle them.
		switch (item.getItemId()) {

			case R.id.terms_of_use:
				BaseActivity.openUrl(context, context.getString(R.string.terms_of_use_url));
				break;

			case R.id.privacy_policy:
				BaseActivity.openUrl(context, context.getString(R.string.privacy_url));
				break;

			case R.id.impress:
				BaseActivity.openUrl(context, context.getString(R.string.impress_url));
				break;

			case R.id.log_out:
				OrganizeManager.getInstance().logout(context);
				break;

		}

	}

	public static void replaceTargetActivity(Context context, Intent intent) {

		// Implicit intents have no component and pass through unchanged.
		if (intent.getComponent() != null) {

			String pageComponentName = intent.getComponent().getClassName();

			// Matching compares fully qualified class names; setClass changes only the target, so
			// the extras and flags already on the intent stay.
			if (CameraActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanCameraActivity.class);

			if (FrameAdjustmentActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanFrameAdjustmentActivity.class);

			if (FrameChoiceActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanFrameChoiceActivity.class);

			if (DocumentActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanDocumentActivity.class);

			if (FrameChoiceActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanFrameChoiceActivity.class);

			if (PageSortActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, ScanPageSortActivity.class);

			// The library login screen is replaced by the app's SigninActivity.
			if (LoginActivity.class.getName().equals(pageComponentName))
				intent.setClass(context, SigninActivity.class);

		}

	}

}
