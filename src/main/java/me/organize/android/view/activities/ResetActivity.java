/*
 * Asks for an email address and requests a password reset for it. The send button and the keyboard
 * Go action both call resetPassword. That method hides the keyboard and validates the address in
 * checkCredentials. It then asks OrganizeManager to prepare API info before building a reset
 * request and handing it to TalledexRequestManager with this activity as callback. The outcome
 * returns through requestFailed, which shows the message, or requestSucceed, which opens
 * MessageActivity with the success texts and closes this screen. The progress dialog shown before
 * the setup call is hidden on each of these end paths.
 */
package me.organize.android.view.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;

import me.organize.android.R;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.TalledexRequestManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Animator;
import me.organize.android.utils.Utils;

public class ResetActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        TalledexRequestManager.Callback {
    private TextView errorTextView;
    private EditText emailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset);

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.new_password);

        emailEditText = (EditText) findViewById(R.id.email);
        emailEditText.setOnEditorActionListener(this);
        errorTextView = (TextView) findViewById(R.id.error);

        findViewById(R.id.send_password).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shares the sign-in menu resource, and onOptionsItemSelected handles the same item ids
        // that SigninActivity does.
        getMenuInflater().inflate(R.menu.signin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onEditorAction(TextView v, int action, KeyEvent event) {
        switch (v.getId()) {
        case R.id.email:
            // Only the Go key submits; other editor actions fall through, and the false return
            // leaves them to default handling.
            if (action == EditorInfo.IME_ACTION_GO) {
                resetPassword();
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.info:
            startActivity(new Intent(this, InfoActivity.class));
            break;
        case R.id.terms_of_use:
            Utils.openUrl(this, getString(R.string.terms_of_use_url));
            break;
        case R.id.privacy_policy:
            Utils.openUrl(this, getString(R.string.privacy_url));
            break;
        case R.id.impress:
            Utils.openUrl(this, getString(R.string.impress_url));
            break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_password:
            resetPassword();
            break;
        }
    }

    private void resetPassword() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, whether or not validation then passes.
        inputMethodManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

        // Final so the asynchronous setup callback below reads the address as it was at submit
        // time.
        final String username = emailEditText.getText().toString();
        if (checkCredentials(username)) {
            // Fades out the error view left from an earlier attempt before the new one starts.
            Animator.fadeOut(errorTextView);
            showProgressDialog();
            // The reset request goes out only when setup reports true. A false result ends the
            // attempt, and an error is shown only if a Throwable came with it, so a plain false
            // just closes the dialog.
            OrganizeManager.getInstance().setupApiInfoIfRequired(new OrganizeManager.Callback<Boolean>() {

                @Override
                public void invoke(Boolean data, Throwable e) {
                    if (data) {
                        Request request = TalledexRequestFactory.resetRequest(username);
                        // This activity is the callback, so the response arrives in requestFailed
                        // or requestSucceed.
                        TalledexRequestManager.from(ResetActivity.this).startRequest(request, ResetActivity.this);
                    } else {
                        hideProgressDialog();
                        if (e != null) {
                            showError(e.getLocalizedMessage());
                        }
                    }
                }
            });
        }

    }

    @Override
    public void requestFailed(Request request, String message, int resultCode) {
        hideProgressDialog();
        showError(message);
    }

    @Override
    public void requestSucceed(Request request, Bundle data) {
        // Success leads to the shared message screen with the reset texts, and finish() removes
        // this form from the back stack.
        hideProgressDialog();
        Intent messageIntent = new Intent(this, MessageActivity.class);
        messageIntent.putExtra(MessageActivity.TITLE_KEY, getString(R.string.reset_success_title));
        messageIntent.putExtra(MessageActivity.MESSAGE_KEY, getString(R.string.reset_success_message));
        startActivity(messageIntent);
        finish();
    }

    private boolean checkCredentials(String email) {
        StringBuilder errorMessage = new StringBuilder();

        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMessage.append(getString(R.string.invalid_email));
        }
        // The builder stays empty for a valid address, so its length decides success; the error is
        // shown here, so the caller only branches on the result.
        boolean success = errorMessage.length() == 0;
        if (!success) {
            showError(errorMessage.toString(), Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
        }
        return success;
    }
}
