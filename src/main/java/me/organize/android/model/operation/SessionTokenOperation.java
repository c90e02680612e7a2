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
        Response sessionToken = OrganizeServer.getApi().sessionToken();
        String string = OrganizeServer.responseToString(sessionToken);
        // An empty response leaves the stored token unchanged.
        if (Utils.notEmpty(string)) {
            DatabaseManager manager = DatabaseManager.getInstance();
            Session session = manager.getActiveSession();
            // With no active session the fetched token is discarded.
            if (session != null) {
                session.setToken(string);
                // The token is written to the database only after it is set.
                session.update();
            }
        }
        return null;
    }
}
