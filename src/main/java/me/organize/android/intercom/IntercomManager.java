/*
 * Reports user sessions and app events to the Intercom REST API. A lazily created singleton builds
 * a Retrofit adapter whose interceptor adds Basic authorization and a JSON content type to every
 * request, and keeps the created Api proxy in a static field. Event methods assemble a JSONObject
 * from the current user of OrganizeManager plus optional metadata and post it asynchronously,
 * while beginSession PUTs the user's profile. Nothing is sent when no user is logged in, and the
 * shared callback ignores every result.
 */
package me.organize.android.intercom;

import android.util.Base64;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Contact;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.DocumentContact;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.OrganizeManager;
import me.organize.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;

public class IntercomManager {
	
	/**
	 * These event names are sent as event_name by sendEvent.
	 */
	public static final String SAVED_DOCUMENT = "saved-document";
	
	public static final String DELETED_DOCUMENT = "deleted-document";
	
	public static final String ARCHIVED_DOCUMENT = "archived-document";
	
	public static final String GDRIVED_DOCUMENT = "gdrived-document";
	
	public static final String DROPBOXED_DOCUMENT = "dropboxed-document";
	
	public static final String SEARCHED_DOCUMENT = "searched-document";

	public static final String TAGGED_DOCUMENT = "tagged-document";
	
	public static final String SENT_DOCUMENT = "sent-document";
	
	public static final String SCAN_DOCUMENT = "scan-document";
	
	public static final String STARTED_PAY_INVOICE = "started-pay-invoice";
	
	public static final String DONE_PAY_INVOICE = "done-pay-invoice";
	
	private static final String GOOGLE_DRIVE_PACKAGE_NAME = "com.google.android.apps.docs";
	
	private static final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";

	private static final String INTERCOM_APP_ID = "YOUR_INTERCOM_APP_ID";
	private static final String INTERCOM_WEB_API_KEY = "YOUR_INTERCOM_API_KEY";
	private static final String INTERCOM_SERVER = "https://api.intercom.io" ;
			
	private static IntercomManager instance = null;
	
	/**
	 * Assigned by the constructor, so it is usable only once getInstance has run; the static entry
	 * point reaches it through getInstance.
	 */
	private static Api api;
	
	private IntercomManager() {
		RestAdapter restAdapter = new RestAdapter.Builder()
				.setServer(INTERCOM_SERVER)
				.setClient(OrganizeServer.getClientProvider())
				.setConverter(new OrganizeServer.OrganizeServerConverter())
				.setRequestInterceptor(new IntercomHeadersSetter())
				.setLog(new OrganizeServer.OrganizeServerLog())
				.setLogLevel(RestAdapter.LogLevel.NONE)
				.build();
		api = restAdapter.create(Api.class);
	}
	
	public static IntercomManager getInstance() {
		// Locking on the class keeps concurrent first calls from building two adapters.
		synchronized (IntercomManager.class) {
			if (instance == null) {
				instance = new IntercomManager();
			}
			return instance;
		}
	}
	
	/**
	 * Matches case-insensitively by substring, so a name such as com.dropbox.android.extra still
	 * counts as Dropbox; a null or empty name sends nothing.
	 */
	public static void onUploadDocumentFromApplication(String applicationPackageName) {
		if(Utils.notEmpty(applicationPackageName)) {
			if(applicationPackageName.toLowerCase().contains(
					GOOGLE_DRIVE_PACKAGE_NAME.toLowerCase()))
				getInstance().sendEvent(GDRIVED_DOCUMENT);
			if(applicationPackageName.toLowerCase().contains(
					DROPBOX_PACKAGE_NAME.toLowerCase()))
				getInstance().sendEvent(DROPBOXED_DOCUMENT);
		}
	}
	
	/**
	 * Leaves the field out when the value is null, an empty string or an empty JSON object, or
	 * when the name is empty; a JSONException from put is swallowed, which also just omits the
	 * field.
	 */
	private void putToJsonIfNotNull(JSONObject jsonObject, String name, Object value) {
		if(value instanceof String && ((String)value).length() == 0)
			return;
		if(value instanceof JSONObject && ((JSONObject)value).length() == 0)
			return;
		if(jsonObject != null && Utils.notEmpty(name) && value != null) {
			try {
				jsonObject.put(name, value);
			} catch (JSONException e) {
			}
		}
	}
	
	private void sendEvent(String name, JSONObject metadata) {
		User currentUser = OrganizeManager.getInstance().getCurrentUser();
		// Events need a logged-in user, since the payload identifies the user by uid, hash and
		// email.
		if(currentUser == null || !Utils.notEmpty(name))
			return;
		JSONObject eventObject = new JSONObject();
		putToJsonIfNotNull(eventObject, "event_name", name);
		putToJsonIfNotNull(eventObject, "created", Utils.getUnixTimeStamp(new Date()));
		putToJsonIfNotNull(eventObject, "user_id", currentUser.getUid());
		putToJsonIfNotNull(eventObject, "user_hash", currentUser.getIntercomHash());
		putToJsonIfNotNull(eventObject, "email", currentUser.getMail());
		putToJsonIfNotNull(eventObject, "metadata", metadata);
		// The call is asynchronous, and the shared callback ignores both success and failure, so
		// send errors never reach the caller.
		api.sendEvent(eventObject, new SimpleJsonCallback());
	}
	
	public void beginSession() {
		User currentUser = OrganizeManager.getInstance().getCurrentUser();
		if(currentUser == null)
			return;
		// Sent as a PUT to /v1/users with the user's profile; fields the user lacks are left out
		// by putToJsonIfNotNull.
		JSONObject userObject = new JSONObject();
		putToJsonIfNotNull(userObject, "name", currentUser.getName());
		putToJsonIfNotNull(userObject, "user_hash", currentUser.getIntercomHash());
		putToJsonIfNotNull(userObject, "created_at", currentUser.getCreated());
		putToJsonIfNotNull(userObject, "language", Locale.getDefault().getDisplayLanguage());
		putToJsonIfNotNull(userObject, "channels", currentUser.getActivityPlatforms());
		putToJsonIfNotNull(userObject, "current_channel", "Android");
		putToJsonIfNotNull(userObject, "email", currentUser.getMail());
		api.beginSession(userObject, new SimpleJsonCallback());
	}
	
	public void sendEvent(String name) {
		sendEvent(name, null);
	}
	
	public void sendSaveDocumentEvent(Document document) {
		if(document == null)
			return;
		JSONObject paramsObject = new JSONObject();
		putToJsonIfNotNull(paramsObject, "category", document.getBase_category());
		putToJsonIfNotNull(paramsObject, "type", document.getType());
		List<DocumentContact> contacts = document.getDocumentContacts();
		if(Utils.notEmpty(contacts)) {
			// Only the first linked contact is reported.
			Contact contact = contacts.get(0).getContact();
			if(contact != null) {
				putToJsonIfNotNull(paramsObject, "contact_id", contact.getUid());
			}
		}
		// The creation date goes out as a Unix timestamp under creation_date_at.
		if(document.getCreation_date() != null)
			putToJsonIfNotNull(paramsObject, "creation_date_at", Utils.getUnixTimeStamp(document.getCreation_date()));
		sendEvent(SAVED_DOCUMENT, paramsObject);
	}
	

	private class IntercomHeadersSetter implements RequestInterceptor {
		@Override
		public void intercept(RequestFacade request) {
			// Credentials are joined as appId:apiKey and Base64-encoded with NO_WRAP, so no line
			// break ends up in the header value.
			String credentials = String.format("%s:%s", INTERCOM_APP_ID, INTERCOM_WEB_API_KEY);
			request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
			request.addHeader("Content-Type", "application/json");
		}
	}
	
	private interface Api {
		
		@POST("/events")
		void sendEvent(@Body JSONObject paramsObject, Callback<JSONObject> callback);
		
		@PUT("/v1/users")
		void beginSession(@Body JSONObject paramsObject, Callback<JSONObject> callback);
	}
	
	/**
	 * Both outcomes are discarded, so callers get no result from any request.
	 */
	private class SimpleJsonCallback implements Callback<JSONObject> {

		@Override
		public void success(final JSONObject object, Response response) {
		}

		@Override
		public void failure(RetrofitError error) {
		}

	}

}
