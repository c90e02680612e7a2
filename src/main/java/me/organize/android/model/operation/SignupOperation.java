/*
 * Registers a new account on the server from the mail, password, and first and last name carried
 * in the request. Nothing is kept locally and the operation returns no result data.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;

public class SignupOperation implements RequestService.Operation {
    /**
     * Each key is the class name plus a suffix, so callers must put values under these exact
     * constants for getString to find them.
     */
    public static final String PARAM_MAIL = SignupOperation.class.getName() + ".mail";
    public static final String PARAM_PASSWORD = SignupOperation.class.getName() + ".password";
    public static final String PARAM_FIRST_NAME = SignupOperation.class.getName() + ".first_name";
    public static final String PARAM_LAST_NAME = SignupOperation.class.getName() + ".last_name";

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        String mail = request.getString(PARAM_MAIL);
        String password = request.getString(PARAM_PASSWORD);
        String firstName = request.getString(PARAM_FIRST_NAME);
        String lastName = request.getString(PARAM_LAST_NAME);
        // The mail value fills both of the first two arguments of register, so both receive the
        // same address.
        OrganizeServer.getApi().register(mail, mail, password, firstName, lastName);
        return null;
    }
}
