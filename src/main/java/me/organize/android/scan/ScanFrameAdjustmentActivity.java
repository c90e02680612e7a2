/*
 * Adapts the library frame adjustment screen: only the rotate item of the parent's menu stays
 * visible, and a request to open the library DocumentActivity is sent instead to
 * ScanCameraActivity with START_DOCUMENT_ACTIVITY_KEY set. The camera screen then opens
 * ScanDocumentActivity from its onNewIntent.
 */
package me.organize.android.scan;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import me.talledex.scanme.DocumentActivity;
import me.talledex.scanme.FrameAdjustmentActivity;
import me.organize.android.R;

public class ScanFrameAdjustmentActivity extends FrameAdjustmentActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The parent's menu must be built first so that its items exist when hideUnusedMenuItems
        // walks them.
        super.onCreateOptionsMenu(menu);
        ScanProxyDelegate.hideUnusedMenuItems(menu, Arrays.asList(R.id.action_rotate));
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ScanProxyDelegate.onMenuOptionSelected(this, item);

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_rotate:
                drehen(item);
                break;

        }

        return false;

    }

    @Override
    public void startActivity(Intent intent) {

        // Only an explicit DocumentActivity target is rerouted; every other intent is started
        // unchanged, without ScanProxyDelegate.
        if (intent.getComponent() != null) {

            String pageComponentName = intent.getComponent().getClassName();

            if (DocumentActivity.class.getName().equals(pageComponentName)) {

                intent.setClass(this, ScanCameraActivity.class);
                intent.putExtra(ScanCameraActivity.START_DOCUMENT_ACTIVITY_KEY, true);
                // setFlags replaces any flags the intent already had with CLEAR_TOP alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            }

        }

        super.startActivity(intent);

    }

}
