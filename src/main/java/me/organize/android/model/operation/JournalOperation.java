/*
 * Applies server-side changes made since the user's last sync. execute fetches a document journal
 * and a category journal, both keyed on the stored synchronize date. In one transaction it replays
 * deleted, updated and inserted entries, documents first and categories second. handleJournal
 * walks an entry array and passes each "entity_uuid" to an EntityJournalOperation; document
 * updates reload details and adjust facet counts. The new sync date is saved and observers
 * notified only after every entry succeeds.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;
import java.util.concurrent.Callable;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.Contact;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.DocumentContact;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.model.manager.TalledexRequestFactory;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class JournalOperation implements RequestService.Operation {

	/**
	 * Removes a document listed as deleted from the local database.
	 */
	private class DocumentJournalDeleteOperation implements EntityJournalOperation {

		@Override
		public void execute(String documentUuid) {
			databaseManager.deleteDocument(documentUuid);
		}
	}

	/**
	 * Handles updated and inserted documents: it reloads details from the server, then adjusts
	 * facet counts. isInsert tells updateFacet whether the change is an insert or an update.
	 */
	private class DocumentJournalUpdateOperation implements EntityJournalOperation {

		private boolean isInsert;

		private DocumentJournalUpdateOperation(boolean isInsertOperation) {
			this.isInsert = isInsertOperation;
		}

		/**
		 * Passes each facet the document contributes to updateFacet: its category, type, year and
		 * one per linked contact. Links whose contact is null are skipped.
		 */
		private void updateFacets(Document document, boolean isInsertOperation) {
			// update categories
			databaseManager.updateFacet(isInsertOperation, currentUser, "base_categories", document.getBase_category(), null);
			// update types
			databaseManager.updateFacet(isInsertOperation, currentUser, "type", document.getType(), null);
			// update year
			databaseManager.updateFacet(isInsertOperation, currentUser, "document_year", document.getYear(), null);
			// update contacts
			List<DocumentContact> contacts = Utils.emptyIfNull(document.getDocumentContacts());
			Contact contact;
			for (DocumentContact dc : contacts) {
				contact = dc.getContact();
				if (contact != null) {
					databaseManager.updateFacet(isInsertOperation, currentUser, "contacts_uuid", contact.getUid(), contact);
				}
			}
		}

		@Override
		public void execute(String documentUuid) throws ConnectionException, DataException {
			// Reuses DocumentDetailsOperation with a request built for this uuid, so loading,
			// binding and observer notification follow the same path as a single-document refresh.
			Request request = TalledexRequestFactory.documentDetailsRequest(documentUuid);
			try {
				// load document details
				new DocumentDetailsOperation().execute(context, request);
			}
			catch (ConnectionException e) {
				// a document that no longer exists on the server is skipped
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
			// get document - local database may be updated (new category, contact, etc)
			Document doc = databaseManager.getDocument(documentUuid);
			// Inbox documents are left out of facet counts.
			if (doc != null && !doc.isInbox()) {
				updateFacets(doc, isInsert);
			}
		}
	}

	/**
	 * Deletes the local category if it exists; an unknown uuid is ignored.
	 */
	private class CategoryJournalDeleteOperation implements EntityJournalOperation {

		@Override
		public void execute(String categoryUuid) {
			Category category = databaseManager.getCategory(categoryUuid);
			if (category != null) {
				// delete category from db
				databaseManager.getCategoryDao().delete(category);
			}
		}
	}

	/**
	 * Fetches one category from the server and upserts it; it is used for both updated and
	 * inserted entries.
	 */
	private class CategoryJournalUpdateOperation implements EntityJournalOperation {

		@Override
		public void execute(String categoryUuid) throws ConnectionException, DataException {
			// get category details from server
			String json = OrganizeServer.getApi().category(categoryUuid);
			Utils.debug(json);
			try {
				JSONObject jsonObject = new JSONObject(json);
				// get category from local db or create new Category
				Category category = databaseManager.getCategory(categoryUuid);
				if (category == null) {
					category = new Category(currentUser);
				}
				// parse json data
				category.initWithJson(jsonObject);
				// save category
				databaseManager.getCategoryDao().insertOrReplace(category);
			}
			catch (JSONException e) {
				throw new DataException(e);
			}
		}
	}

	/**
	 * Action that handleJournal runs for each journal uuid; a thrown exception aborts the whole
	 * sync.
	 */
	private interface EntityJournalOperation {

		void execute(String entityUuid) throws ConnectionException, DataException;
	}

	private DatabaseManager databaseManager;
	private User currentUser;
	// true when at least one document/category was updated/deleted/inserted
	private boolean updated;
	/**
	 * Stored by execute so DocumentJournalUpdateOperation can pass it on to
	 * DocumentDetailsOperation.
	 */
	private Context context;

	public JournalOperation() {
		databaseManager = DatabaseManager.getInstance();
		currentUser = databaseManager.getCurrentUser();
	}

	/**
	 * A null array (key absent) is ignored, and so are entries that are not objects or have no
	 * entity_uuid. updated becomes true once any action returns, even if it found nothing to
	 * change.
	 */
	private void handleJournal(JSONArray entriesJson, EntityJournalOperation journalOperation) throws ConnectionException, DataException {
		if (entriesJson != null) {
			JSONObject entryData;
			String entityUuid;
			for (int i = 0; i < entriesJson.length(); i++) {
				entryData = entriesJson.optJSONObject(i);
				if (entryData != null) {
					entityUuid = entryData.optString("entity_uuid");
					if (Utils.notEmpty(entityUuid)) {
						// execute journal operation
						journalOperation.execute(entityUuid);
						updated = true;
					}
				}
			}
		}
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		this.context = context;

		// The previous sync time is sent to both journal endpoints so that only later changes are
		// returned.
		long synchronizationLastTime = currentUser.getSynchronize_date();
		Response response = OrganizeServer.getApi().documentsJournal(synchronizationLastTime);
		final String documentsJournal = OrganizeServer.responseToString(response);
		// save server date as synchronize new date with Unix format time
		final long newSyncTime = Utils.getUnixTimeStamp(OrganizeServer.getServerDate(response));

		// The category journal uses the same previous sync time; the date of this response is not
		// used.
		String categoriesJournal = OrganizeServer.getApi().categoriesJournal(synchronizationLastTime);
		try {
			final JSONObject djson = new JSONObject(documentsJournal);
			final JSONObject cjson = new JSONObject(categoriesJournal);

			// Within each journal, deletes run before updates and inserts. Any exception rolls
			// back every local change and skips saving the sync date, so the next run replays the
			// same journal.
			databaseManager.getDao().callInTx(new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// handle documents deleted
					handleJournal(djson.optJSONArray("deleted"), new DocumentJournalDeleteOperation());

					// handle documents updated
					handleJournal(djson.optJSONArray("updated"), new DocumentJournalUpdateOperation(false));

					// handle documents inserted
					handleJournal(djson.optJSONArray("inserted"), new DocumentJournalUpdateOperation(true));

					// handle categories deleted
					handleJournal(cjson.optJSONArray("deleted"), new CategoryJournalDeleteOperation());

					// handle categories updated
					handleJournal(cjson.optJSONArray("updated"), new CategoryJournalUpdateOperation());

					// handle categories inserted
					handleJournal(cjson.optJSONArray("inserted"), new CategoryJournalUpdateOperation());
					
					// save synchronize server time to current user
					currentUser.setSynchronize_date(newSyncTime);
					// The new sync time is saved as the last step inside the transaction, after
					// all entries were applied.
					currentUser.update();
					// notify observers if something (at least one document/category) was changed
					if (updated) {
						OrganizeManager.getInstance().notifyDocumentsChanges();
					}
					
					return null;
				}
			});

		}
		catch (ConnectionException e) {
			// Connection and data errors pass through unchanged; only other exceptions are wrapped
			// in DataException.
			throw e;
		}
		catch (DataException e) {
			throw e;
		}
		catch (Exception e) {
			throw new DataException(e);
		}
		// Callers read UPDATED_KEY to learn whether any journal entry was applied.
		Bundle result = new Bundle();
		result.putBoolean(OrganizeManager.UPDATED_KEY, updated);
		return result;
	}
}
