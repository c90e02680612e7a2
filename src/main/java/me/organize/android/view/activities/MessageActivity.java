/*
 * Displays a title and a message passed as intent extras, with an underlined login link that
 * restarts sign-in in a fresh task.
 */
package me.organize.android.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.utils.Utils;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Both keys carry the full class name as prefix, so they stay distinct from other extras;
	 * ResetActivity fills both before starting this screen.
	 */
	public static final String TITLE_KEY = MessageActivity.class.getName() + ".TITLE_KEY";
	public static final String MESSAGE_KEY = MessageActivity.class.getName() + ".MESSAGE_KEY";

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			Intent intent = new Intent(this, SigninActivity.class);
			// CLEAR_TASK together with NEW_TASK drops every activity in the current task, so back
			// from sign-in cannot return here, and finish() ends this one as well.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			break;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		TextView loginTextView = (TextView) findViewById(R.id.login);
		loginTextView.setOnClickListener(this);
		Utils.makeUnderlined(loginTextView);
		((TextView) findViewById(R.id.titleTextView)).setText(getIntent().getStringExtra(TITLE_KEY));
		((TextView) findViewById(R.id.messageTextView)).setText(getIntent().getStringExtra(MESSAGE_KEY));
	}
}
