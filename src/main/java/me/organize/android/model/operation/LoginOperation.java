/*
 * Logs a user in on the server and records the result locally as a Session linked to a User. The
 * active session is cleared first. The login JSON then fills a new Session and a User, reusing a
 * stored user with the same uid when there is one. Both are saved only when the uid and session id
 * are non-empty. Afterwards an analytics page, chosen from the user's access value, is reported on
 * the main thread, and a JSON parse error is rethrown as a DataException.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Session;
import me.organize.android.model.dao.User;
import me.organize.android.model.dao.UserDao;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOperation implements RequestService.Operation {
    public static final String PARAM_USERNAME = LoginOperation.class.getName() + ".username";
    public static final String PARAM_PASSWORD = LoginOperation.class.getName() + ".password";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Runs before the network call, so the clearing has already happened even when the login
        // call below throws.
        manager.clearActiveSession();
        String loginResponse = OrganizeServer.getApi().login(request.getString(PARAM_USERNAME), request.getString(PARAM_PASSWORD));
        try {
            JSONObject obj = new JSONObject(loginResponse);

            Session sess = new Session();
            sess.initWithJson(obj);

            JSONObject userJsonObj = obj.getJSONObject("user");
            // Looking the user up by uid lets the stored object be refreshed by initWithJson
            // instead of always building a new User.
            User user = manager.getUserByUid(userJsonObj.getString(UserDao.Properties.Uid.name));
            if (user == null) {
                user = new User();
            }
            user.initWithJson(userJsonObj);

            // If either id is empty nothing is persisted, yet the method still returns normally
            // and the analytics step below still runs.
            if (Utils.notEmpty(user.getUid()) && Utils.notEmpty(sess.getSessid())) {
                manager.getUserDao().insertOrReplace(user);
                sess.setUser(user);
                manager.getSessionDao().insert(sess);
            }
            String userAccess = userJsonObj.optString("access");
            // A missing, empty or "0" access value counts as a first login. For example, access
            // "0" reports "/app/log1" and access "3" reports "/app/login".
            final boolean isFirstLogin = Utils.isEmpty(userAccess) || "0".equals(userAccess);
            // The flag is final so the Runnable can capture it for the main-thread analytics call.
            Utils.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    Utils.debug("isFirstLogin " + isFirstLogin);
                    Context context = Utils.getContext();
                    String page = isFirstLogin ? "/app/log1" : "/app/login";
                    Utils.notifyGoogleAnalytics(context, page);
                }
            });
        } catch (JSONException ex) {
            throw new DataException(ex);
        }
        // No result Bundle is returned; the outcome is what was written to the database.
        return null;
    }

}
