/*
 * Base for screens that need an active session. On each resume it either listens for the server's
 * invalid-session broadcast or, when DatabaseManager has no active session, logs out at once. The
 * receiver exists only between onResume and onPause, and the registered flag keeps registration
 * and unregistration paired.
 */
package me.organize.android.view.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;

public class SessionActivity extends BaseActivity {
    
    private InvalidSessionReceiver invalidSessionReceiver = new InvalidSessionReceiver();
    /**
     * Guards unregisterReceiver, which throws if the receiver was never registered, as happens
     * when onResume took the logout path.
     */
    private boolean registered;

    @Override
    public void onResume() {
        super.onResume();
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        if (databaseManager.existsActiveSession()) {
            registerReceiver(invalidSessionReceiver, new IntentFilter(
                    OrganizeServer.INVALID_SESSION_NOTIFICATION));
            registered = true;
        } else {
            OrganizeManager.getInstance().logout(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (registered) {
            unregisterReceiver(invalidSessionReceiver);
            registered = false;
        }
    }
    
    private class InvalidSessionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(OrganizeServer.INVALID_SESSION_NOTIFICATION)) {
                OrganizeManager organizeManager = OrganizeManager.getInstance();
                organizeManager.logout(SessionActivity.this);
                organizeManager.setSessionInvalid(true);
            }
        }
    }

}
