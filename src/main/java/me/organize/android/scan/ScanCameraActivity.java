/*
 * Customizes the library camera screen by restyling the capture button, hiding the flash button on
 * devices without a flash, and replacing the action bar with a single close button. Back, the
 * close button and the home item each end the activity. Every intent it starts first goes through
 * ScanProxyDelegate.replaceTargetActivity, so library screens open as this package's subclasses. A
 * new intent carrying START_DOCUMENT_ACTIVITY_KEY set to true makes it open ScanDocumentActivity
 * and finish.
 */
package me.organize.android.scan;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import me.talledex.scanme.CameraActivity;
import me.organize.android.R;

public class ScanCameraActivity extends CameraActivity {

	/**
	 * Intent extra read in onNewIntent; ScanFrameAdjustmentActivity sets it to true when it
	 * reroutes a document request to this screen.
	 */
	public static final String START_DOCUMENT_ACTIVITY_KEY = "START_DOCUMENT_ACTIVITY_KEY";

	@Override
	public void onBackPressed() {
		onCloseButtonClick();
	}

	private void onCloseButtonClick() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These view IDs come from the library's resource class because the views belong to the
		// superclass's screen, so both lookups must follow super.onCreate.
		View camButton = findViewById(me.talledex.scanme.R.id.cam_button);
		camButton.setBackgroundResource(R.drawable.camera_button);

		Button flashButton = (Button) findViewById(me.talledex.scanme.R.id.flash_button);

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			// INVISIBLE rather than GONE keeps the button's space in the layout, so the other
			// controls do not shift.
			flashButton.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ActionBar actionBar = getActionBar();
		View container = getLayoutInflater().inflate(R.layout.action_bar_close_button, null);
		View closeButton = container.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onCloseButtonClick();
			}

		});

		actionBar.setCustomView(container);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		return true;

	}

	@Override
	protected void onNewIntent(Intent intent) {

		Bundle extras = intent.getExtras();

		if (extras != null) {

			// getBoolean yields false when the key is absent, so only an explicit true triggers
			// the switch.
			boolean startDocumentActivity = intent.getExtras().getBoolean(START_DOCUMENT_ACTIVITY_KEY);

			if (startDocumentActivity) {

				Intent i = new Intent(this, ScanDocumentActivity.class);
				// With CLEAR_TOP and SINGLE_TOP, an existing ScanDocumentActivity in the task gets
				// the intent through its onNewIntent, and the screens above it are removed.
				i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(i);
				finish();

			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ScanProxyDelegate.onMenuOptionSelected(this, item);

		if (item.getItemId() == android.R.id.home)
			finish();

		// Returning false lets the menu framework go on with its default handling of the item.
		return false;
	}

	@Override
	public void startActivity(Intent intent) {
		ScanProxyDelegate.replaceTargetActivity(this, intent);
		super.startActivity(intent);
	}

}
