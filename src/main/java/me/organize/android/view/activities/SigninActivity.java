/*
 * Handles sign-in: it validates email and password, prepares API info through OrganizeManager,
 * then sends a login request through TalledexRequestManager. Each resume either shows a one-time
 * session-expired dialog or checks the stored session. A session with a token goes straight to
 * HomeActivity, and one without a token triggers a session-token request. Both requests report to
 * requestSucceed, which checks the session again, or to requestFailed, which turns a 403 on login
 * into an account-not-activated message. The progress dialog is hidden on failure or when the home
 * screen starts.
 */
package me.organize.android.view.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import me.organize.android.intercom.IntercomManager;
import me.organize.android.model.dao.Session;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.TalledexRequestManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Animator;
import me.organize.android.utils.Utils;

public class SigninActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener,
        TalledexRequestManager.Callback {

    /**
     * Optional extra whose text is shown at the top when the screen is created; the key uses the
     * simple class name as prefix.
     */
    public static final String MESSAGE_KEY = SigninActivity.class.getSimpleName() + ".MESSAGE_KEY";

    private EditText mEmail;
    private EditText mPassword;
    private TextView mButtonLogin;
    private TextView mErrorMessage;
    private TextView mCreateAccount;

    /**
     * Cached in onCreate and used for every session check.
     */
    private DatabaseManager databaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseManager = DatabaseManager.getInstance();

        setContentView(R.layout.activity_signin);

        // Set up the login form.
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mPassword.setOnEditorActionListener(this);

        mButtonLogin = (TextView) findViewById(R.id.login);
        mButtonLogin.setOnClickListener(this);

        mErrorMessage = (TextView) findViewById(R.id.error);

        mCreateAccount = (TextView) findViewById(R.id.create_account);
        mCreateAccount.setOnClickListener(this);
        ((TextView) findViewById(R.id.forgot_password)).setOnClickListener(this);

        mPassword.setTypeface(Typeface.DEFAULT);
        // Sets the default typeface, then applies password masking again so the field still shows
        // dots.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());

        // Analytics
        Utils.notifyGoogleAnalytics(this, "/app/");

        String message = getIntent().getStringExtra(MESSAGE_KEY);
        // Utils.notEmpty ensures nothing is shown when the extra is missing.
        if (Utils.notEmpty(message)) {
            showMessage(message, Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        OrganizeManager organizeManager = OrganizeManager.getInstance();
        // The flag is cleared before the dialog, so it appears only once; the return skips the
        // session check on this resume.
        if (organizeManager.isSessionInvalid()) {
            organizeManager.setSessionInvalid(false);
            new AlertDialog.Builder(this).setMessage(R.string.session_expired)
                    .setNeutralButton(R.string.ok, null)
                    .setIcon(R.drawable.ic_error).create().show();
            return;
        }
        
        checkActiveSessionState();
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setTitle(R.string.login);
        getMenuInflater().inflate(R.menu.signin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (textView.getId()) {
        case R.id.password:
            // DONE on the password field submits and consumes the event; other actions return
            // false for default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                return true;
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
        case R.id.login:
            login();
            break;
        case R.id.create_account:
            startActivity(new Intent(this, SignupActivity.class));
            break;
        case R.id.forgot_password:
            startActivity(new Intent(this, ResetActivity.class));
            break;
        }
    }

    private void login() {
        // Hides the keyboard from whichever view holds focus; with no focused view there is
        // nothing to hide.
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        final String username = mEmail.getText().toString();
        final String password = mPassword.getText().toString();

        // The login request starts only after API info setup reports true, mirroring the reset
        // flow.
        if (checkCredentials(username, password)) {
            Animator.fadeOut(mErrorMessage);
            showProgressDialog();
            OrganizeManager.getInstance().setupApiInfoIfRequired(new OrganizeManager.Callback<Boolean>() {

                @Override
                public void invoke(Boolean data, Throwable e) {
                    if (data) {
                        Request request = TalledexRequestFactory.loginRequest(username, password);
                        TalledexRequestManager.from(SigninActivity.this).startRequest(request, SigninActivity.this);
                    } else {
                        hideProgressDialog();
                        if (e != null) {
                            showError(e.getLocalizedMessage(), Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
                        }
                    }
                }
            });
        }
    }

    private boolean checkCredentials(String email, String password) {
        String errorMessage = null;

        // Checks stop at the first problem. A bad email is reported even when the password is also
        // empty, so an empty email with an empty password yields only the invalid-email text.
        if (email.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            errorMessage = getString(R.string.invalid_email);
        } else if (password.length() == 0) {
            errorMessage = getString(R.string.invalid_password);
        }

        // A null errorMessage means both checks passed.
        boolean success = Utils.isEmpty(errorMessage);
        if (!success) {
            showError(errorMessage, Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
        }
        return success;
    }

    /**
     * With no stored session nothing happens and the form stays in place.
     */
    private void checkActiveSessionState() {
        Session activeSession = databaseManager.getActiveSession();
        if (activeSession != null) {
            if (Utils.notEmpty(activeSession.getToken())) {
                startHomeActivity();
            } else {
                requestSessionToken();
            }
        }
    }

    /**
     * The progress dialog stays up until startHomeActivity or requestFailed hides it.
     */
    private void requestSessionToken() {
        showProgressDialog();
        Request request = TalledexRequestFactory.sessionTokenRequest();
        TalledexRequestManager.from(this).startRequest(request, this);
    }

    @Override
    public void requestFailed(Request request, String message, int resultCode) {
        // 403 on the login request means the account is not activated yet
        if (request.getRequestType() == TalledexRequestFactory.REQUEST_TYPE_LOGIN) {
            // Any other code, and any failure of the session-token request, keeps the server's
            // message.
            if (resultCode == 403) {
                message = getString(R.string.account_not_activated);
            }
        }
        showError(message, Gravity.TOP, Toast.LENGTH_LONG, 0, 45);
        hideProgressDialog();
    }

    @Override
    public void requestSucceed(Request request, Bundle data) {
        if (request.getRequestType() == TalledexRequestFactory.REQUEST_TYPE_LOGIN) {
            // When OrganizeManager reports the data already synchronized at login time, it is told
            // to resync after login.
            if (OrganizeManager.getInstance().isSynchronized()) {
                OrganizeManager.getInstance().setResyncAfterLogin(true);
            }
        }
        // Login success does not open home directly. The stored session is read again, so home
        // opens when it now has a token, and a token request is sent otherwise.
        checkActiveSessionState();
    }

    private void startHomeActivity() {
        hideProgressDialog();
        // beginSession runs before the home screen starts, and finish() removes sign-in from the
        // back stack.
        IntercomManager.getInstance().beginSession();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }
}
