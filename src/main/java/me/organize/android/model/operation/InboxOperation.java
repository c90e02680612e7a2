/*
 * Fetches the inbox documents and inserts each one as a new Document flagged as inbox for the
 * current user. The database manager and user are stored in fields before the transaction so
 * parseDocuments can use them. All inserts run in one transaction, so a failing entry rolls back
 * the whole batch. Unlike the archive import, no facets, contacts or tags are bound.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.concurrent.Callable;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxOperation implements RequestService.Operation {

	private DatabaseManager databaseManager;
	private User currentUser;

	private void parseDocuments(JSONArray documentsJson) throws JSONException {
		JSONObject jsonObject;
		Document document;
		int count = 0;
		for (int i = 0; i < documentsJson.length(); i++) {
			jsonObject = documentsJson.getJSONObject(i);
			if (jsonObject != null) {
				document = new Document(currentUser);
				document.initWithJson(jsonObject);
				// The inbox flag is set before insert, so the stored row already carries it; the
				// journal sync leaves inbox documents out of facet counts.
				document.setInbox(true);
				databaseManager.getDocumentDao().insert(document);
				count++;
			}
		}
		// The logged count is the number of inbox documents inserted.
		Utils.debug("inbox documents: " + count);
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String json = OrganizeServer.responseToString(OrganizeServer.getApi().inbox());
		try {
			JSONObject jsonObject = new JSONObject(json);
			final JSONArray documentsJson = jsonObject.getJSONArray("docs");

			databaseManager = DatabaseManager.getInstance();
			currentUser = databaseManager.getCurrentUser();

			databaseManager.getDao().callInTx(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					parseDocuments(documentsJson);
					return null;
				}
			});
		}
		catch (Exception e) {
			throw new DataException(e);
		}
		return null;
	}
}
