/*
 * Loads the full details of one document and merges them into the local row, creating the row if
 * it is not stored yet. Tags, contacts and facets are bound after the base fields. updateAndNotify
 * then writes the document and informs observers. The database manager and current user are read
 * once at construction, so an instance works with the user who was current at that time.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentDetailsOperation implements RequestService.Operation {

	/**
	 * Bundle key that holds the uuid of the document to load.
	 */
	public static final String PARAM_UUID = DocumentDetailsOperation.class.getName() + ".uuid";

	private DatabaseManager databaseManager;
	private User currentUser;

	public DocumentDetailsOperation() {
		databaseManager = DatabaseManager.getInstance();
		currentUser = databaseManager.getCurrentUser();
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String uuid = request.getString(PARAM_UUID);
		String json = OrganizeServer.responseToString(OrganizeServer.getApi().details(uuid));
		try {
			JSONObject jsonObject = new JSONObject(json);
			Document document = databaseManager.getDocument(uuid);
			if (document == null) {
				document = new Document(currentUser);
				// A new document is inserted before it is filled, so the binding steps and
				// updateAndNotify work on a stored row.
				databaseManager.getDocumentDao().insert(document);
			}
			// parse base document data
			document.initWithJson(jsonObject);

			// Details count as loaded only once analysis is finished; a document still analyzing
			// stays unmarked.
			if (!document.isAnalyzing()) {
				document.setDetails_loaded(true);
			}

			document.bindTags(jsonObject.optJSONArray("user_tags"), databaseManager, currentUser);
			// In this response contacts come from "contact_instances", not the "contacts_uuid" key
			// used by the archive import.
			document.bindContacts(jsonObject.optJSONArray("contact_instances"), databaseManager, currentUser);

			// save "facets" data (category, type, date, tags, contacts)
			document.updateFacets(databaseManager, currentUser);
			// update document and notify observers
			document.updateAndNotify();
		}
		catch (JSONException e) {
			throw new DataException(e);
		}
		return null;
	}
}
