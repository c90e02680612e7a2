/*
 * Fetches the user's contacts and upserts them locally. The response is a JSON object that maps
 * each contact uuid to a name. The server date from the response is kept in a field before any
 * parsing, so getServerDate reports it even when the body is empty. Contacts are built outside the
 * transaction, reusing stored ones by uuid, and are then written together with insertOrReplace.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Contact;
import me.organize.android.model.dao.ContactDao;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.client.Response;

public class ContactsOperation implements RequestService.Operation {

	/**
	 * Set on every execute from the response, before the empty-body check.
	 */
	private Date serverDate;

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		Response response = OrganizeServer.getApi().contacts();
		String json = OrganizeServer.responseToString(response);

		// save server date
		serverDate = OrganizeServer.getServerDate(response);

		// An empty body or an empty array "[]" means there are no contacts. Returning here also
		// avoids new JSONObject, which throws on an array.
		if (Utils.isEmpty(json) || json.trim().equals("[]")) {
			return null;
		}

		try {
			final JSONObject jsonObject = new JSONObject(json);

			Iterator<?> keys = jsonObject.keys();
			String name;
			Contact contact;
			String contactUuid;
			final ArrayList<Contact> contacts = new ArrayList<Contact>();

			final DatabaseManager databaseManager = DatabaseManager.getInstance();
			User currentUser = databaseManager.getCurrentUser();

			while (keys.hasNext()) {
				// Each key of the object is a contact uuid; its value is the display name.
				contactUuid = (String) keys.next();
				// check if contact exists
				contact = databaseManager.getContact(contactUuid);
				if (contact == null) {
					// create new contact
					contact = new Contact(currentUser);
					contact.setUid(contactUuid);
				}
				// The server name replaces any stored name, e.g. {"a1": "Ann"} sets contact a1's
				// name to Ann.
				name = jsonObject.getString(contactUuid);
				contact.setName(name);

				contacts.add(contact);
			}

			// insert/update contacts in local database
			databaseManager.getDao().runInTx(new Runnable() {

				@Override
				public void run() {
					ContactDao dao = databaseManager.getContactDao();
					for (Contact contact : contacts) {
						dao.insertOrReplace(contact);
					}
				}
			});
		}
		catch (JSONException e) {
			throw new DataException(e);
		}
		return null;
	}

	/**
	 * Returns the date captured by the most recent execute, or null before the first one.
	 */
	public Date getServerDate() {
		return serverDate;
	}
}
