/*
 * Fetches facet groups and upserts each value as a Facet row for the current user. The response
 * holds an array of groups, each with a "name", used as the facet type, and a "values" array.
 * parseFacetTypes walks the groups, and parseFacets writes each value immediately with
 * insertOrReplace. parseFacetTypes is public so other operations can pass it an array they already
 * fetched, as the archive import does. The current user is read at construction.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Facet;
import me.organize.android.model.dao.FacetDao;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacetsOperation implements RequestService.Operation {

	private final DatabaseManager databaseManager = DatabaseManager.getInstance();
	// current user
	private User currentUser;

	public FacetsOperation() {
		currentUser = databaseManager.getCurrentUser();
	}

	/**
	 * Each value is matched to an existing facet by user, type and key; a match is overwritten in
	 * place, otherwise a new facet is created. Rows are written one by one, so unless the caller
	 * wraps this in a transaction, values saved before a failure stay saved.
	 */
	private void parseFacets(String type, JSONArray valuesArray, List<Facet> facetsList) throws JSONException {
		JSONObject jsonObject;
		for (int i = 0; i < valuesArray.length(); i++) {
			jsonObject = valuesArray.getJSONObject(i);
			String key = jsonObject.getString(FacetDao.Properties.Key.name);
			Facet facet = databaseManager.getFacet(currentUser, type, key);
			if (facet == null) {
				facet = new Facet(currentUser);
				// Only new facets of type "contacts_uuid" are linked to a Contact, found by using
				// the key as the contact uuid; existing facets keep their current link.
				if ("contacts_uuid".equalsIgnoreCase(type) && Utils.notEmpty(key)) {
					// set relationship with Contact
					facet.setContact(databaseManager.getContact(key));
				}
			}
			facet.setKey(key);
			facet.setQuery(jsonObject.optString(FacetDao.Properties.Query.name));
			// The document count is read from the "quality" field; a missing field gives 0.
			facet.setDocumentsCount(jsonObject.optLong("quality"));
			facet.setType(type);
			databaseManager.getFacetDao().insertOrReplace(facet);
			facetsList.add(facet);
		}
	}

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String json = OrganizeServer.responseToString(OrganizeServer.getApi().facets());
		try {
			JSONObject jsonObject = new JSONObject(json);
			
			JSONArray facetsArray = jsonObject.getJSONArray("facets");
			parseFacetTypes(facetsArray);
		}
		catch (JSONException e) {
			throw new DataException(e);
		}
		return null;
	}

	/**
	 * Returns every facet written, across all groups, in input order. getString and getJSONArray
	 * throw JSONException when a group lacks "name" or "values".
	 */
	public List<Facet> parseFacetTypes(JSONArray typesArray) throws JSONException {
		List<Facet> facets = new ArrayList<Facet>();
		
		for (int i = 0; i < typesArray.length(); i++) {
			JSONObject jsonObject = typesArray.getJSONObject(i);
			String type = jsonObject.getString("name");
			parseFacets(type, jsonObject.getJSONArray("values"), facets);
		}
		
		return facets;
	}
}
