/*
 * Deletes one document by uuid: it asks the server to delete it, removes the local copy, then
 * notifies document observers. A request without a uuid does nothing.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

public class DeleteOperation implements RequestService.Operation {

	/**
	 * Bundle key for the document uuid; the class-name prefix keeps it distinct from other
	 * operations' keys.
	 */
	public static final String PARAM_UUID = DeleteOperation.class.getName() + ".uuid";

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String uuid = request.getString(PARAM_UUID);
		if (Utils.notEmpty(uuid)) {
			// The server call comes first, so if it throws, the local row is left in place.
			OrganizeServer.getApi().delete(uuid);
			DatabaseManager.getInstance().deleteDocument(uuid);
			// notify observers
			OrganizeManager.getInstance().notifyDocumentsChanges();
		}
		return null;
	}

}
