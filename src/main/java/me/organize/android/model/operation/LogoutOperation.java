/*
 * Logs out on the server with the cookie and token carried in the request and returns no result
 * data.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;

public class LogoutOperation implements RequestService.Operation {
    public static final String PARAM_COOKIE = LogoutOperation.class.getName() + ".cookie";
    public static final String PARAM_TOKEN = LogoutOperation.class.getName() + ".token";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        OrganizeServer.Api api = OrganizeServer.getApi();
        // The API was captured on the line above before this reset, so the logout request below is
        // sent through the instance that existed before the reset.
        OrganizeServer.resetApi();
        api.logout(request.getString(PARAM_COOKIE), request.getString(PARAM_TOKEN));
        return null;
    }
}
