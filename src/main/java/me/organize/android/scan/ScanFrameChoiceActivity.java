/*
 * Adapts the library frame choice screen by putting a colored circle above each frame button,
 * adding the third one only when three frames were detected. It builds no options menu of its own,
 * handles the shared menu items and home, and sends every started intent through
 * ScanProxyDelegate.
 */
package me.organize.android.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import com.ixvoro.livescanner.LSDocumentController;

import me.talledex.scanme.FrameChoiceActivity;
import me.organize.android.R;

public class ScanFrameChoiceActivity extends FrameChoiceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Button firstButton = (Button) findViewById(R.id.verwendenButton1);
		// The arguments are left, top, right, bottom, so the circle is drawn above the button text
		// at its own size.
		firstButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.circle_orange), null, null);

		Button secondButton = (Button) findViewById(R.id.verwendenButton2);
		secondButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.circle_blue), null, null);

		// With any other number of detected frames, the third button is left as the superclass set
		// it.
		if (LSDocumentController.getInstance().detectedFrames.size() == 3) {

			Button thirdButton = (Button) findViewById(R.id.verwendenButton3);
			thirdButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.circle_green), null, null);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// super is not called, so the parent's menu items are never added.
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
