/*
 * Streams a server response of documents from an InputStream with the Android JsonReader, handing
 * each document to a Listener as soon as its object closes instead of building the whole tree.
 * Three JsonObjectParser instances share one reader: responseParser reads the top-level N count
 * and the docs array, documentParser fills a fresh Document for each array element, and
 * contactParser turns contact_instances entries into JSONObjects. Their callbacks communicate
 * through the currentDocument, documentContacts, documentTags and currentContact fields, which are
 * reset after each document. parseDocuments closes the reader when it finishes, and
 * getDocumentsCount reflects N only after parsing.
 */
package me.organize.android.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import me.organize.android.json.JsonObjectParser.Callback;
import me.organize.android.model.dao.Document;
import me.organize.android.utils.Utils;

import org.json.JSONObject;

public class DocumentsJsonParser {
	
	public interface Listener {
		void documentParsed(Document document, List<JSONObject> documentContacts, List<String> tags);
	}
	
	private JsonReader reader;
	
	/**
	 * Non-null only while documentParser is inside a docs element; field callbacks check it, so
	 * values outside a document are left unread.
	 */
	private Document currentDocument;
	
	/**
	 * Stays null for a document with no non-empty contacts, and is passed to the listener as it
	 * is.
	 */
	private List<JSONObject> documentContacts;
	
	private JSONObject currentContact;
	
	private List<String> documentTags;
	
	/**
	 * Remains 0 when N is absent or not a number.
	 */
	private int documentsCount;
	
	private JsonObjectParser responseParser;
	
	private JsonObjectParser documentParser;
	
	private JsonObjectParser contactParser;
	
	private Listener listener;
	
	/**
	 * Decodes the stream as UTF-8 and wires the parsers here, so they are ready before
	 * parseDocuments can run.
	 */
	public DocumentsJsonParser(InputStream inputStream, Listener listener) throws IOException {
		reader = new JsonReader(new BufferedReader(new InputStreamReader(inputStream, "UTF-8")));
		this.listener = listener;
		setupParsers();
	}
	
	private void setupParsers() {
		// There is no listener here, since the outer object only needs its N and docs fields
		// handled.
		responseParser = new JsonObjectParser(reader, null);
		responseParser.addFieldCallback("N",
				new JsonObjectParser.Callback() {

					@Override
					public boolean onField(JsonObjectParser parser,
							JsonReader reader, JsonToken jsonToken)
							throws IOException {
						// Each callback returns true only after it has consumed the value with the
						// reader; on an unexpected token it reads nothing and returns false.
						if (jsonToken == JsonToken.NUMBER) {
							documentsCount = reader.nextInt();
							return true;
						} else
							return false;
					}
				});
		responseParser.addFieldCallback("docs",
				new JsonObjectParser.Callback() {

					@Override
					public boolean onField(JsonObjectParser parser,
							JsonReader reader, JsonToken jsonToken)
							throws IOException {
						if (jsonToken == JsonToken.BEGIN_ARRAY) {
							// documentParser is read when the callback runs, not when it is
							// created, so it is already assigned by the time the docs array is
							// reached.
							parser.parseJsonArray(documentParser);
							return true;
						} else
							return false;
					}
				});
		documentParser = new JsonObjectParser(reader, new JsonObjectParser.Listener() {
			
			@Override
			public void onBeginObject(JsonObjectParser parser, JsonReader reader)
					throws IOException {
				currentDocument = new Document();
			}
			
			@Override
			public void onEndObject(JsonObjectParser parser, JsonReader reader)
					throws IOException {
				// Hands over the document with its contacts and tags, either of which may be null,
				// then clears all three fields so the next element starts empty.
				if(currentDocument != null && listener != null)
					listener.documentParsed(currentDocument, documentContacts, documentTags);
				currentDocument = null;
				documentContacts = null;
				documentTags = null;
			}
		});
		documentParser.addFieldCallback("uuid", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setUuid(reader.nextString());
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("created", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setCreated(
							Utils.parseServerDate(reader.nextString()));
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("changed", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setChanged(Utils.parseServerDate(reader.nextString()));
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("title", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setTitle(reader.nextString());
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("user_notes",
				new Callback() {

					@Override
					public boolean onField(JsonObjectParser parser,
							JsonReader reader, JsonToken jsonToken)
							throws IOException {
						if (currentDocument != null
								&& jsonToken == JsonToken.STRING) {
							currentDocument.setUser_notes(reader.nextString());
							return true;
						} else
							return false;
					}
				});
		documentParser.addFieldCallback("text",
				new Callback() {

					@Override
					public boolean onField(JsonObjectParser parser,
							JsonReader reader, JsonToken jsonToken)
							throws IOException {
						if (currentDocument != null
								&& jsonToken == JsonToken.STRING) {
							currentDocument.setText(reader.nextString());
							return true;
						} else
							return false;
					}
				});
		documentParser.addFieldCallback("flags", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.BEGIN_ARRAY) {
					List<String> flags = parser.readStringArray(reader);
					// inbox is true only when the flags array contains the string inbox; an empty
					// array sets it to false.
					currentDocument.setInbox(flags != null && flags.contains("inbox"));
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("state", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& (jsonToken == JsonToken.STRING
								|| jsonToken == JsonToken.NUMBER)) {
					// nextString also reads a NUMBER token as text, so 3 and "3" both set state 3,
					// while a non-numeric string leaves state unchanged.
					String stateText = reader.nextString();
					if(Utils.notEmpty(stateText) && Utils.stringIsNumber(stateText))
						currentDocument.setState(Integer.parseInt(stateText));
					return true;
				} else
					return false;
			}
		});
		// Registered for the key sequence data_fileinfo then type, which keeps it apart from the
		// type reached through data_user_data below.
		documentParser.addFieldCallback(Arrays.asList(new String[] {"data_fileinfo", "type"}), new Callback() {
			
			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setMimeType(reader.nextString());
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback(Arrays.asList(new String[] {"data_user_data", "dates", "creation_date"}), new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					Date creationDate = Utils.parseServerDate(reader.nextString());
					// An unparseable date leaves both creation_date and year unset.
					if(creationDate != null) {
						currentDocument.setCreation_date(creationDate);
						// The year is stored as text, formatted by Utils.getYearDateFormat from
						// the same date.
						currentDocument.setYear(Utils.getYearDateFormat().format(creationDate));
					}
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback(Arrays.asList(new String[] {"data_user_data", "base_categories", "value"}), new Callback() {
			
			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					String category = reader.nextString();
					currentDocument.setBase_category(category);
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback(Arrays.asList(new String[] {"data_user_data", "type", "value"}), new Callback() {
			
			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.STRING) {
					currentDocument.setType(reader.nextString());
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("user_tags", new Callback() {
			
			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.BEGIN_ARRAY) {
					// If user_tags appears twice, the later array replaces the tags read earlier
					// for this document.
					documentTags = parser.readStringArray(reader);
					return true;
				} else
					return false;
			}
		});
		documentParser.addFieldCallback("contact_instances", new Callback() {
			
			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentDocument != null
						&& jsonToken == JsonToken.BEGIN_ARRAY) {
					// As with docs, contactParser is looked up when this runs, after setupParsers
					// has assigned it.
					parser.parseJsonArray(contactParser);
					return true;
				} else
					return false;
			}
		});
		contactParser = new JsonObjectParser(reader, new JsonObjectParser.Listener() {
			
			@Override
			public void onBeginObject(JsonObjectParser parser, JsonReader reader)
					throws IOException {
				currentContact = new JSONObject();
			}
			
			@Override
			public void onEndObject(JsonObjectParser parser, JsonReader reader)
					throws IOException {
				// Contacts with no recognized fields are dropped, and the list is created only
				// when the first contact is kept.
				if(currentContact != null && currentContact.length() > 0) {
					if(documentContacts == null)
						documentContacts = new ArrayList<JSONObject>();
					documentContacts.add(currentContact);
				}
				currentContact = null;
			}
		});
		contactParser.addFieldCallback("contact_uuid", new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentContact != null
						&& jsonToken == JsonToken.STRING) {
					Utils.putToJsonObject(currentContact, "contact_uuid", reader.nextString());
					return true;
				} else
					return false;
			}
		});
		contactParser.addFieldCallback(Arrays.asList(new String[] {"contact", "label"}), new Callback() {

			@Override
			public boolean onField(JsonObjectParser parser, JsonReader reader,
					JsonToken jsonToken) throws IOException {
				if (currentContact != null
						&& jsonToken == JsonToken.STRING) {
					// Only the label is kept, nested as {"contact": {"label": ...}} inside the
					// contact entry.
					JSONObject contactJsonObject = new JSONObject();
					Utils.putToJsonObject(contactJsonObject, "label", reader.nextString());
					Utils.putToJsonObject(currentContact, "contact", contactJsonObject);
					return true;
				} else
					return false;
			}
		});
	}
	
	/**
	 * Returns the N value from the parse, and 0 before parseDocuments or when N was missing.
	 */
	public int getDocumentsCount() {
		return documentsCount;
	}
	
	public void parseDocuments() throws IOException {
		try {
			// A response that is not a JSON object is not read at all, leaving the count at 0 and
			// the listener uncalled.
			if(reader.peek() == JsonToken.BEGIN_OBJECT)
				responseParser.parseJsonObject();
		} finally {
			// Closing in finally releases the reader, and with it the input stream, even when
			// parsing throws.
			reader.close();
		}
	}
	
}
