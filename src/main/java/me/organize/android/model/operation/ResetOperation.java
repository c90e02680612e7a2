/*
 * Asks the server to reset the password for the username carried in the request; nothing is stored
 * locally and no result Bundle is returned.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;

public class ResetOperation implements RequestService.Operation {

    /**
     * The key is prefixed with the class name, so callers must put the username under this exact
     * constant.
     */
    public static final String PARAM_USERNAME = ResetOperation.class.getName() + ".username";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        OrganizeServer.getApi().resetPassword(request.getString(PARAM_USERNAME));
        return null;
    }
}
