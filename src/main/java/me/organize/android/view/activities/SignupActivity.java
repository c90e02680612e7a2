/*
 * Collects first name, last name, email and a twice-typed password, checks them locally, and then
 * registers the account. The sign-up button and the Done key on the second password field both
 * lead to signup(). signup() validates through checkCredentials and, once OrganizeManager reports
 * the API set up, starts a sign-up request with this activity as the callback. The request manager
 * then calls either requestSucceed, which opens a success message and closes this screen, or
 * requestFailed, which shows the server's error and leaves the form open for another try.
 */
package me.organize.android.view.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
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

/** Activity for creating account */
public class SignupActivity extends BaseActivity implements View.OnClickListener, TalledexRequestManager.Callback, TextView.OnEditorActionListener {

    /**
     * Input fields and views looked up in onCreate; they are null until then, so signup and the
     * callbacks rely on onCreate having run first.
     */
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword1;
    private EditText mPassword2;
    private TextView mErrorMessage;
    private View mButtonSignup;

    /** Validate input credentials.
     * @param email email
     * @param password1 first password
     * @param password2 second password
     * @param firstName firstName
     * @param lastName lastName
     * @return is credentials valid
     * */
    private boolean checkCredentials(String email, String password1, String password2, String firstName, String lastName) {
        // Rules are checked in a fixed order and only the first failure is kept, so one message is
        // shown at a time: with an empty first name and a malformed email, only the
        // empty-first-name message appears. A null error at the end means every rule passed.
        String error = null;
        if (firstName.length() == 0) {
            error = getString(R.string.empty_fname);
        } else if (lastName.length() == 0) {
            error = getString(R.string.empty_lname);
        } else if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = getString(R.string.invalid_email);
        } else if (password1.length() == 0) {
            error = getString(R.string.choose_password);
        } else if (password2.length() == 0) {
            error = getString(R.string.reenter_password);
        } else if (!password1.equals(password2)) {
            error = getString(R.string.passwords_should_match);
        }
        boolean isValid = Utils.isEmpty(error);
        if (!isValid) {
            showError(error, Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
        }
        return isValid;
    }

    /** Create account */
    private void signup() {
        // The keyboard is hidden first so it does not cover the error or the progress dialog; this
        // needs a focused view for its window token, so nothing is hidden when no view has focus.
        View currentView = this.getCurrentFocus();
        if (currentView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
        final String firstName = mFirstName.getText().toString();
        final String lastName = mLastName.getText().toString();
        final String email = mEmail.getText().toString();
        final String password1 = mPassword1.getText().toString();
        // The second password is used only for the match check and is not sent with the request.
        String password2 = mPassword2.getText().toString();
        if (checkCredentials(email, password1, password2, firstName, lastName)) {

            // Any previous error text is faded out before a new attempt.
            Animator.fadeOut(mErrorMessage);
            showProgressDialog();
            // The request is started from this callback, after the API setup has reported its
            // result; the progress dialog stays up until requestSucceed, requestFailed or the
            // failure branch below hides it.
            OrganizeManager.getInstance().setupApiInfoIfRequired(new OrganizeManager.Callback<Boolean>() {
                @Override
                public void invoke(Boolean result, Throwable error) {
                    if (result) {
                        Request request = TalledexRequestFactory.signUpRequest(email, password1, firstName, lastName);
                        TalledexRequestManager.from(SignupActivity.this).startRequest(request, SignupActivity.this);
                    } else {
                        hideProgressDialog();
                        // A setup failure that carries no Throwable hides the dialog without any
                        // message.
                        if (error != null) {
                            showError(error.getLocalizedMessage());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button is registered with this listener, in onCreate.
        switch (v.getId()) {
            case R.id.signup:
                signup();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mFirstName = (EditText) findViewById(R.id.fname);
        mLastName = (EditText) findViewById(R.id.lname);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword1 = (EditText) findViewById(R.id.password1);
        mPassword2 = (EditText) findViewById(R.id.password2);

        mButtonSignup = findViewById(R.id.signup);
        mButtonSignup.setOnClickListener(this);
        mErrorMessage = (TextView) findViewById(R.id.error);

        TextView agreementTextView = (TextView) findViewById(R.id.agreementTextView);
        // Lets links inside the agreement text respond to taps.
        agreementTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Reset the typeface and reapply the password transformation
        mPassword1.setTypeface(Typeface.DEFAULT);
        mPassword1.setTransformationMethod(new PasswordTransformationMethod());
        mPassword2.setTypeface(Typeface.DEFAULT);
        mPassword2.setTransformationMethod(new PasswordTransformationMethod());

        // Only the second password field gets this listener, so onEditorAction sees only that
        // field.
        mPassword2.setOnEditorActionListener(this);

        // Reports the first sign-up screen path; requestSucceed reports the second path once
        // registration has succeeded.
        Utils.notifyGoogleAnalytics(this, "/app/reg1");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.signin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch(v.getId()) {
            case R.id.password2:
                // Only the Done action submits, and returning true consumes it; any other action
                // falls through to return false so the default editor handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signup();
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item opens InfoActivity; the other three open web pages whose addresses come
        // from string resources.
        switch (item.getItemId()) {
            case R.id.info:
                Intent infoActivity = new Intent(this, InfoActivity.class);
                startActivity(infoActivity);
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
	public void requestFailed(Request request, String error, int errorCode) {
        // The progress dialog started in signup is closed here, and the form keeps its values so
        // the user can retry.
        showError(error);
		hideProgressDialog();
	}

	@Override
	public void requestSucceed(Request request, Bundle bundle) {
        Utils.notifyGoogleAnalytics(this, "/app/reg2");
		hideProgressDialog();
        // After success the user sees a fixed title and message in MessageActivity, and finish
        // removes this form from the back stack so Back does not return to it.
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra(MessageActivity.TITLE_KEY, getString(R.string.signup_success_title));
        intent.putExtra(MessageActivity.MESSAGE_KEY, getString(R.string.signup_success_message));
        startActivity(intent);
        finish();
	}
}
