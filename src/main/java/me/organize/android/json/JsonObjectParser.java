package me.organize.android.json;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of the json objects, using {@link JsonReader}.
 */
public class JsonObjectParser {

	/**
	 * Shared by this parser and every nested parser created from it.
	 */
	private JsonReader reader;
	private Listener listener;
	/**
	 * Keyed by field name. A later registration for the same name replaces the earlier one.
	 */
	private Map<String, Callback> fieldsCallbacks;
	/**
	 * Each nested parser handles the object value of the field named by its key.
	 */
	private Map<String, JsonObjectParser> objectsParsers;

	public interface Callback {

		/**
		 * This callback is called when action is needed with the next value on the
		 * reader stream.
		 * 
		 * @param reader
		 *            JsonReader to read the data from.
		 * @return True if field was processed. Otherwise parser will skip current
		 *         field value.
		 */
		boolean onField(JsonObjectParser parser, JsonReader reader, JsonToken token) throws IOException;

	}

	public interface Listener {

		/**
		 * Called when "}" token occurs in the reader stream.
		 * 
		 * @param parser
		 *            current parser.
		 * @param reader
		 *            JsonReader to be parsed.
		 */
		void onEndObject(JsonObjectParser parser, JsonReader reader) throws IOException;

		/**
		 * Called when "{" token occurs in the reader stream.
		 * 
		 * @param parser
		 *            current parser.
		 * @param reader
		 *            JsonReader to be parsed.
		 */
		void onBeginObject(JsonObjectParser parser, JsonReader reader) throws IOException;

	}

	/**
	 * Constructor. Creates new instance for given reader.
	 * 
	 * @param reader
	 *            reader to be parsed.
	 * @param listener
	 *            object to respond when "{" or "}" token occurs in the stream.
	 */
	public JsonObjectParser(JsonReader reader, Listener listener) {
		this.reader = reader;
		this.listener = listener;
		this.fieldsCallbacks = new HashMap<String, JsonObjectParser.Callback>();
		this.objectsParsers = new HashMap<String, JsonObjectParser>();
	}

	/**
	 * Advances by exactly one token. Begin and end tokens only enter or leave the container, so
	 * the caller keeps walking through its contents; anything else is skipped whole.
	 */
	private void consume(JsonReader reader, JsonToken token) throws IOException {
		switch (token) {
		case BEGIN_ARRAY:
			reader.beginArray();
			break;
		case BEGIN_OBJECT:
			reader.beginObject();
			break;
		case END_ARRAY:
			reader.endArray();
			break;
		case END_OBJECT:
			reader.endObject();
			break;
		default:
			reader.skipValue();
			break;
		}
	}

	/**
	 * Finds first array with the appropriate name. The method skips all
	 * mismatch tokens and finds next JsonToken.BEGIN_ARRAY one.
	 * 
	 * @param reader
	 *            JsonReader to be parsed.
	 * @param name
	 *            array name to find.
	 * @return True if token was found. False otherwise.
	 */
	private boolean findArray(JsonReader reader, String name) throws IOException {
		// The name can match at any depth, because consume steps into containers. A matching name
		// whose value is not an array is passed over, and the next search consumes its value.
		do {
			if (!findNextTokenType(reader, JsonToken.NAME)) {
				break;
			}
			String fieldName = reader.nextName();
			if (fieldName.equals(name) && reader.peek() == JsonToken.BEGIN_ARRAY) {
				return true;
			}
		} while (true);
		return false;
	}

	/**
	 * Finds next token of specified type.
	 * 
	 * @param reader
	 *            JsonReader to be parsed.
	 * @param type
	 *            token type to find.
	 * @return True if token was found, false - otherwise.
	 */
	private boolean findNextTokenType(JsonReader reader, JsonToken type) throws IOException {
		// Stops with the matching token still unconsumed, so the caller reads it. Reaching
		// END_DOCUMENT returns false with the whole stream consumed.
		for (JsonToken token = reader.peek(); token != JsonToken.END_DOCUMENT; token = reader.peek()) {
			if (token == type) {
				return true;
			}
			consume(reader, token);
		}
		return false;
	}

	/**
	 * Reads one name/value pair. A callback for the name takes precedence over a nested parser. A
	 * callback returning true must have consumed the value itself.
	 */
	private void parseJsonField(JsonReader reader) throws IOException {
		String name = reader.nextName();
		JsonToken token = reader.peek();
		boolean fieldProcessed = false;
		Callback fieldCallback = fieldsCallbacks.get(name);
		if (fieldCallback != null) {
			// we got callback for field name. Call it and maybe it will process
			// the
			// field value.
			fieldProcessed = fieldCallback.onField(this, reader, token);
		} else if (token == JsonToken.BEGIN_OBJECT) {
			// no callback exists for this field. If field's value is an object it
			// could be processed inside another json object parser.
			JsonObjectParser parser = objectsParsers.get(name);
			if (parser != null) {
				parser.parseJsonObject();
				fieldProcessed = true;
			}
		}
		if (!fieldProcessed) {
			// Containers are skipped whole here. Calling consume would only enter them and leave
			// the reader inside.
			if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY) {
				reader.skipValue();
			} else {
				consume(reader, token);
			}
		}
	}

	/**
	 * Adds new json object named callback to this parser. When parser finds {
	 * json json path element }:{ callback } it will call callback.onField with
	 * parameter values.
	 * 
	 * @param jsonPath
	 *            array of json object names to specify the path to desired
	 *            elements.
	 *            For example, 'object1.object2.value' means that you want to
	 *            process json:
	 *            { 'object1':{
	 *                     'object2': {
	 *                            'value' : { callback will be called for this field}
	 *                             }
	 *                       }
	 *             }
	 * @param callback
	 *            callback which will be called when json object is found.
	 */
	public void addFieldCallback(List<String> jsonPath, Callback callback) {
		// A null or empty path registers nothing. Every element but the last selects a nested
		// parser, created once and then reused. For example, a.b.c and a.b.d share one parser for
		// b.
		if (jsonPath != null && jsonPath.size() > 0) {
			String tag = jsonPath.get(0);
			if (jsonPath.size() == 1) {
				addFieldCallback(tag, callback);
			} else {
				JsonObjectParser parser = objectsParsers.get(tag);
				if (parser == null) {
					// Null listener, so begin and end events fire only for objects parsed by the
					// parser given one.
					parser = new JsonObjectParser(reader, null);
					objectsParsers.put(tag, parser);
				}
				parser.addFieldCallback(jsonPath.subList(1, jsonPath.size()), callback);

			}
		}
	}

	/**
	 * Adds new json object named callback to this parser. When parser finds {
	 * json json path element }:{ callback } it will call callback.onField with
	 * parameter values.
	 * 
	 * @param tag
	 *            name of json object (tag) to be used to find the value which
	 *            should be
	 *            proceeded by the callback.
	 * @param callback
	 *            callback which will be called when json object is found/
	 */
	public void addFieldCallback(String tag, Callback callback) {
		fieldsCallbacks.put(tag, callback);
	}

	/**
	 * Parses json array.
	 * Usual json array has following form: json_array_name : [json_array_body]
	 * 
	 * @param name
	 *            the array name.
	 * @param parser
	 *            parser for the array elements.
	 */
	public void parseJsonArray(String name, JsonObjectParser parser) throws IOException {
		// Searches forward from the current position. With no match, the stream ends up at
		// END_DOCUMENT.
		if (findArray(reader, name)) {
			parseJsonArray(parser);
		}
	}

	/**
	 * Parses json array at the current stream position.
	 * Usual json array has following form: json_array_name : [json_array_body]
	 * The method requires array name to be already consumed from the stream or
	 * to be at the array position.
	 * 
	 * @param parser
	 *            parser for the array elements.
	 */
	public void parseJsonArray(JsonObjectParser parser) throws IOException {
		// Does nothing unless the reader is at '['. Object elements go to the given parser; other
		// elements, nested arrays included, are skipped whole.
		JsonToken token = reader.peek();
		if (token == JsonToken.BEGIN_ARRAY) {
			reader.beginArray();
			for (token = reader.peek(); token != JsonToken.END_ARRAY; token = reader.peek()) {
				if (token == JsonToken.BEGIN_OBJECT) {
					parser.parseJsonObject();
				} else {
					reader.skipValue();
				}
			}
			if (token == JsonToken.END_ARRAY) {
				reader.endArray();
			}
		}
	}

	/**
	 * Parses json object(stream part between { and }). When json object is
	 * parsed callback will be called for every json:
	 * parameter_name : parameter_value.
	 */
	public void parseJsonObject() throws IOException {
		// Does nothing unless the reader is at '{'. onBeginObject runs after the brace is consumed
		// and before any field; onEndObject runs after the closing brace.
		JsonToken token = reader.peek();
		if (token == JsonToken.BEGIN_OBJECT) {
			reader.beginObject();
			if (listener != null) {
				listener.onBeginObject(this, reader);
			}
			while (reader.hasNext()) {
				parseJsonField(reader);
			}
			// hasNext turns false at the closing brace, so this normally finds it at once.
			if (findNextTokenType(reader, JsonToken.END_OBJECT)) {
				reader.endObject();
				if (listener != null) {
					listener.onEndObject(this, reader);
				}
			}
		}
	}

	/**
	 * Reads array of string tokens from {@link JsonReader}.
	 * 
	 * @param reader
	 *            JsonReader to be read.
	 * @return String array which was read from the stream. Null if the array
	 *         is empty.
	 */
	public List<String> readStringArray(JsonReader reader) throws IOException {
		// An empty array yields null, not an empty list. The reader must be at '[' and every
		// element must be readable by nextString.
		List<String> result = null;
		reader.beginArray();
		while (reader.hasNext()) {
			if (result == null) {
				result = new ArrayList<String>();
			}
			result.add(reader.nextString());
		}
		reader.endArray();
		return result;
	}

}
