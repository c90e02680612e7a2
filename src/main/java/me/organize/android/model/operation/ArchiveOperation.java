/*
 * Downloads the archive listing from the server and stores it locally for the current user.
 * execute fetches the response and puts the shared database manager and current user into fields.
 * Inside one database transaction it then saves facet types through a fresh FacetsOperation and
 * turns each entry of the "docs" array into a new Document. createDocument reads those fields, so
 * they must be set before the transaction runs. Any failure inside, including a JSON error,
 * reaches the caller as a DataException.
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

public class ArchiveOperation implements RequestService.Operation {

	private DatabaseManager databaseManager;
	private User currentUser;

	/**
	 * Builds one document from its JSON and stores it. The row is inserted first; facets, contacts
	 * and tags are then bound to the inserted document.
	 */
	private void createDocument(JSONObject documentJson) throws JSONException {
		Document document = new Document(currentUser);
		document.initWithJson(documentJson);

		databaseManager.getDocumentDao().insert(document);

		// save "facets" data (category, type, date, tags, contacts)
		document.updateFacets(databaseManager, currentUser);
		// optJSONArray gives null when the key is absent or not an array, so a document without
		// contacts or tags passes null to the bind methods.
		document.bindContacts(documentJson.optJSONArray("contacts_uuid"), databaseManager, currentUser);
		document.bindTags(documentJson.optJSONArray("user_tags"), databaseManager, currentUser);
	}

	private void parseDocuments(JSONArray documentsJsonArray) throws JSONException {
		JSONObject jsonObject;
		int count = 0;
		for (int i = 0; i < documentsJsonArray.length(); i++) {
			jsonObject = documentsJsonArray.getJSONObject(i);
			if (jsonObject != null) {
				createDocument(jsonObject);
				count++;
			}
		}
		// The logged count covers only entries that reached createDocument.
		Utils.debug("archive documents: " + count);
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String json = OrganizeServer.responseToString(OrganizeServer.getApi().archive());

		databaseManager = DatabaseManager.getInstance();
		// current user
		currentUser = databaseManager.getCurrentUser();

		try {
			JSONObject jsonObject = new JSONObject(json);
			final JSONArray documentsJson = jsonObject.getJSONArray("docs");
			final JSONArray facetsJson = jsonObject.optJSONArray("facets");

			// Facets and documents share one transaction, so an exception on any entry rolls back
			// the whole archive import, facets included.
			databaseManager.getDao().callInTx(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					FacetsOperation facetsOperation = new FacetsOperation();
					// parse facets
					facetsOperation.parseFacetTypes(facetsJson);

					// parsing documents
					parseDocuments(documentsJson);
					return null;
				}
			});

		}
		catch (Exception e) {
			throw new DataException(e);
		}
		// No result bundle is returned; callers learn of failure only through the thrown
		// exceptions.
		return null;
	}

}
