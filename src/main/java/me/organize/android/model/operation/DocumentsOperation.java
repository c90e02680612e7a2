/*
 * Downloads all documents and stores them through a streaming parser instead of reading the whole
 * body into a string. execute opens the response stream and, inside one transaction, runs
 * DocumentsJsonParser with this object as listener. Each documentParsed callback fills defaults,
 * inserts the document and binds facets, contacts and tags. The fields databaseManager,
 * currentUser and parsedCount are shared between execute and the callback. After parsing, the
 * number of inserted documents must equal the parser's own count, or the whole transaction fails
 * with a DataException.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.json.DocumentsJsonParser;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class DocumentsOperation implements RequestService.Operation, DocumentsJsonParser.Listener {

	private DatabaseManager databaseManager;
	private User currentUser;
	/**
	 * Number of documents inserted by documentParsed; execute compares it with the parser's count.
	 */
	private int parsedCount;

	@Override
	public void documentParsed(Document document, List<JSONObject> contacts, List<String> tags) {
		if (document != null) {
			// With no current user the document is stored with a null user id.
			document.setUserId(currentUser != null ? currentUser.getId() : null);

			// An empty category or type is replaced with the manager's default before insert.
			if (Utils.isEmpty(document.getBase_category())) {
				document.setBase_category(OrganizeManager.DEFAULT_CATEGORY);
			}
			if (Utils.isEmpty(document.getType())) {
				document.setType(OrganizeManager.DEFAULT_TYPE);
			}

			databaseManager.getDocumentDao().insert(document);
			parsedCount++;

			document.updateFacets(databaseManager, currentUser);
			// Contacts and tags arrive as Java lists; wrapping them in JSONArray reuses the same
			// bind methods as the JSON-based operations.
			if (Utils.notEmpty(contacts)) {
				document.bindContacts(new JSONArray(contacts), databaseManager, currentUser);
			}

			if (Utils.notEmpty(tags)) {
				document.bindTags(new JSONArray(tags), databaseManager, currentUser);
			}
		}
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		final Response response = OrganizeServer.getApi().allDocuments();
		try {
			TypedInput body = response.getBody();
			// A response without a body or stream counts as no documents: nothing is written and
			// no error is raised.
			if (body != null) {
				final InputStream inputStream = body.in();
				if (inputStream != null) {
					databaseManager = DatabaseManager.getInstance();
					// current user
					currentUser = databaseManager.getCurrentUser();

					databaseManager.getDao().callInTx(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// create json parser with our listener
							DocumentsJsonParser jsonParser = new DocumentsJsonParser(inputStream, DocumentsOperation.this);
							jsonParser.parseDocuments();
							// check parsed documents count
							if (parsedCount != jsonParser.getDocumentsCount()) {
								// something went wrong
								throw new Exception(Utils.getString(R.string.data_error_message));
							}
							return null;
						}
					});

				}
			}
		}
		catch (Exception e) {
			throw new DataException(e);
		}
		return null;
	}

}
