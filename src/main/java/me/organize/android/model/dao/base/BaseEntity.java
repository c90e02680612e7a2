/*
 * Contract for entities filled from JSON and keyed by a Long id.
 */
package me.organize.android.model.dao.base;

import org.json.JSONException;
import org.json.JSONObject;

public interface BaseEntity {

	public void initWithJson(JSONObject json) throws JSONException;
	
	public Long getId();
}
