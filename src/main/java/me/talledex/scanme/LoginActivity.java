package me.talledex.scanme;

import android.app.Activity;

/**
 * Sign-in screen named by DocumentActivity.gotoLogin. In this app the Scan screens redirect it to
 * SigninActivity (ScanProxyDelegate.replaceTargetActivity), so it has no screen of its own.
 */
public class LoginActivity extends Activity {
}
