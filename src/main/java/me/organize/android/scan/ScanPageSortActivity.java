/*
 * Adapts the library page sorting screen: it builds no options menu, closes on home, and routes
 * every started intent through ScanProxyDelegate so that library screens open as their Scan
 * subclasses.
 */
package me.organize.android.scan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import me.talledex.scanme.PageSortActivity;

public class ScanPageSortActivity extends PageSortActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		ScanProxyDelegate.onMenuOptionSelected(this, item);

		if (item.getItemId() == android.R.id.home)
			finish();

		return false;

	}

	@Override
	public void startActivity(Intent intent) {
		ScanProxyDelegate.replaceTargetActivity(this, intent);
		super.startActivity(intent);
	}

}
