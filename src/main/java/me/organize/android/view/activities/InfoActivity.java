/*
 * Shows an info screen with the version text from Utils.getAppVersion and an action bar whose up
 * button closes it. Menu choices are routed as follows: three items open URLs read from string
 * resources, and log out passes this activity to OrganizeManager's logout.
 */
package me.organize.android.view.activities;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import me.organize.android.R;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        ((TextView) findViewById(R.id.versionNameTextView)).setText(Utils.getAppVersion());

        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.info);
        // With home-as-up enabled, tapping the action bar icon delivers android.R.id.home, which
        // the selection handler turns into finish().
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates nothing itself and defers entirely to the base class for the menu contents.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the base class see every selected item first; its return value is ignored here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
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
        case R.id.log_out:
            OrganizeManager.getInstance().logout(this);
            break;
        }
        return false;
    }
}
