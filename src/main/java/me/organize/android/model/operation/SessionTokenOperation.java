/*
 * Fetches a session token from the server and saves it on the active local session. The response
 * body is read as a string. An empty token, or no active session, leaves the database untouched.
 * In every case the operation returns null.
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
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import retrofit.client.Response;

public class SessionTokenOperation implements RequestService.Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        Response response = OrganizeServer.getApi().sessionToken();
        String token = OrganizeServer.responseToString(response);
        if (Utils.notEmpty(token)) {
            DatabaseManager manager = DatabaseManager.getInstance();
            Session session = manager.getActiveSession();
            if (session != null) {
                session.setToken(token);
                // Writes the new token back to the session that is already stored, rather than
                // inserting a new one.
                session.update();
            }
        }
        return null;
    }
}
