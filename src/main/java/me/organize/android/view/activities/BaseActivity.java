/*
 * Base activity that holds a reusable spinner progress dialog, a toast helper that keeps only the
 * newest message on screen, and a hook run on resume. isActive follows onResume and onPause, and
 * runWhenActive uses it either to run a task at once or to defer one task to the next onResume.
 */
package me.organize.android.view.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import me.organize.android.R;
import me.organize.android.utils.Utils;

public abstract class BaseActivity extends FragmentActivity {
    
    private boolean isActive = false;
    private ProgressDialog mDialog;
    /**
     * Static, so it is shared by all activities of this class: showing a toast from any screen
     * cancels the one still shown by another. The weak reference lets a finished toast be
     * collected.
     */
    private static WeakReference<Toast> toastWeakReference;
    /**
     * Holds at most one deferred task; a second call while paused replaces the first.
     */
    private Runnable runWhenActive;
    
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
    
    protected void hideProgressDialog() {
        if ((mDialog != null) && (mDialog.getWindow() != null)) {
            mDialog.dismiss();
        }
        
        // Cleared even when the dialog had no window, so the next showProgressDialog builds a
        // fresh one.
        mDialog = null;
    }
    
    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // The pending task runs after isActive is set and is then dropped, so it runs only once.
        if (runWhenActive != null) {
            runWhenActive.run();
            runWhenActive = null;
        }
    }
    
    public void runWhenActive(Runnable runWhenActive) {
        if (isActive) {
            runWhenActive.run();
        } else {
            this.runWhenActive = runWhenActive;
        }
    }
    
    public void setProgressDialogMessage(String message) {
        if ((mDialog != null) && (mDialog.getWindow() != null)) {
            mDialog.setMessage(message);
        }
    }
    
    public void showError(String errorMessage) {
        showError(errorMessage, Gravity.BOTTOM, Toast.LENGTH_LONG, 0, 0);
    }
    
    public void showError(String errorMessage, int gravity, int duration, int xOffsetDp, int yOffsetDp) {
        showMessage(errorMessage, gravity, duration, xOffsetDp, yOffsetDp);
    }
    
    public void showMessage(String message, int gravity, int duration, int xOffsetDp, int yOffsetDp) {
        if (Utils.notEmpty(message)) {
            Toast activeToast = null;
            if (toastWeakReference != null) {
                activeToast = toastWeakReference.get();
            }
            
            if (activeToast != null) {
                activeToast.cancel();
            }
            
            Toast toast = Toast.makeText(this, message, duration);
            // Offsets are given in dp and converted to pixels here.
            toast.setGravity(gravity, Utils.convertDpToPixel(xOffsetDp), Utils.convertDpToPixel(yOffsetDp));
            toast.show();
            
            toastWeakReference = new WeakReference<Toast>(toast);
        }
    }
    
    protected void showProgressDialog() {
        showProgressDialog(getString(R.string.loading));
    }
    
    protected void showProgressDialog(String message) {
        // An existing dialog is reused only while it is showing; otherwise a new non-cancelable
        // one replaces it. The message is updated in both cases.
        if ((mDialog == null) || (mDialog.getWindow() == null) || (!mDialog.isShowing())) {
            mDialog = new ProgressDialog(this, ProgressDialog.STYLE_SPINNER);
            mDialog.setCancelable(false);
        }
        
        mDialog.setMessage(message);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }
}
