/*
 * Collects edits to one Document into a JSON request body and, for each edit, queues a Runnable
 * that makes the same change locally. Setters are called first, then buildUpdateJson produces the
 * body. The queued changes run only in onDocumentUpdateSuccess, in the order they were added,
 * before the document is saved and one analytics event is sent. Nothing changes the local document
 * before that success call.
 */
package me.organize.android.model.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.organize.android.intercom.IntercomManager;
import me.organize.android.model.dao.Document;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentUpdater {
	private Document document;
	private JSONObject mainJson;
	private JSONObject dataUserDataJson;
	private boolean tagged;
	private boolean archived;
	private boolean isTypeSet;
	private boolean isCategorySet;
	/**
	 * The Runnables reach the document through the outer field at run time, so a document passed
	 * to setDocument later is the one they change.
	 */
	private List<Runnable> actionsOnSuccess = new ArrayList<Runnable>();

	public DocumentUpdater(Document document) {
		mainJson = new JSONObject();
		dataUserDataJson = new JSONObject();
		this.document = document;
	}
	
	/**
	 * Call after all setters. For a document still being analyzed, an unset category or type falls
	 * back to the OrganizeManager default, and success marks the analysis as aborted. Category,
	 * type and dates are nested under data_user_data, which is left out when empty.
	 */
	public JSONObject buildUpdateJson() {
		if (document.isAnalyzing()) {
			if (!isCategorySet) {
				setCategory(OrganizeManager.DEFAULT_CATEGORY);
			}
			if (!isTypeSet) {
				setType(OrganizeManager.DEFAULT_TYPE);
			}
			actionsOnSuccess.add(new Runnable(){
				public void run() {
					document.setState(Document.DATA_ANALYZING_ABORTED);
				}
			});
		}
		
		if (dataUserDataJson.length() > 0) {
			Utils.putToJsonObject(mainJson, "data_user_data", dataUserDataJson);
		}
		return mainJson;
	}

	public Document getDocument() {
		return document;
	}

	public void onDocumentUpdateSuccess() {
		for (Runnable actionOnSuccess : actionsOnSuccess) {
			actionOnSuccess.run();
		}
		document.updateAndNotify();

		// Only one event is sent: tagging takes priority over archiving, which takes priority over
		// a plain save.
		if (tagged) {
			IntercomManager.getInstance().sendEvent("tagged-document");
		} else if (archived) {
			IntercomManager.getInstance().sendEvent("archived-document");
		} else {
			IntercomManager.getInstance().sendSaveDocumentEvent(document);
		}
	}

	public void setArchived() {
		// Sends an empty flags array, and on success the document leaves the inbox.
		Utils.putToJsonObject(mainJson, "flags", new JSONArray());
		this.archived = true;
		actionsOnSuccess.add(new Runnable(){
			public void run() {
				document.setInbox(false);
			}
		});
	}

	public void setCategory(final String category) {
		JSONObject categoryJson = new JSONObject();

		Utils.putToJsonObject(categoryJson, "value", category);
		Utils.putToJsonObject(dataUserDataJson, "base_categories", categoryJson);
		this.isCategorySet = true;
		actionsOnSuccess.add(new Runnable(){
			public void run() {
				document.setBase_category(category);
			}
		});
	}

	public void setCreationDate(final Date date) {
		JSONObject datesJson = new JSONObject();
		Utils.putToJsonObject(datesJson, "creation_date",
				Utils.getUpdateCreationDateFormat().format(date));

		Utils.putToJsonObject(dataUserDataJson, "dates", datesJson);
		actionsOnSuccess.add(new Runnable(){
			public void run() {
				document.setCreation_date(date);
				document.setYear(date != null ? Utils.getYearDateFormat().format(date) : null);
			}
		});
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public void setTags(List<String> tags) {
		// The same array goes into the body and, on success, to bindTags along with the user who
		// is current at that moment.
		final JSONArray tagsJsonArray = new JSONArray(tags);
		Utils.putToJsonObject(mainJson, "user_tags", tagsJsonArray);
		this.tagged = true;
		actionsOnSuccess.add(new Runnable(){
			public void run() {
				final DatabaseManager dbManager = DatabaseManager
						.getInstance();
				document.bindTags(tagsJsonArray, dbManager,
						dbManager.getCurrentUser());
			}
		});
	}

	public void setType(final String type) {
		JSONObject typeJson = new JSONObject();

		Utils.putToJsonObject(typeJson, "value", type);
		Utils.putToJsonObject(dataUserDataJson, "type", typeJson);
		this.isTypeSet = true;
		actionsOnSuccess.add(new Runnable(){
			public void run() {
				document.setType(type);
			}
		});
	}
}
