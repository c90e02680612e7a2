/*
 * Fetches the category list from the server and upserts it into the local database for the current
 * user. Parsing runs first, outside any transaction, and collects Category objects that are either
 * loaded by uuid or newly created. The collected list is then written in one runInTx batch with
 * insertOrReplace. A missing "list" array writes nothing, and JSON parse errors become
 * DataException.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;

import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.CategoryDao;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesOperation implements RequestService.Operation {

	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		String json = OrganizeServer.getApi().categories();
		try {
			JSONObject jsonObject = new JSONObject(json);
			final ArrayList<Category> categories = new ArrayList<Category>();

			final DatabaseManager databaseManager = DatabaseManager.getInstance();
			User currentUser = databaseManager.getCurrentUser();
			JSONArray categoriesJson = jsonObject.optJSONArray("list");
			JSONObject categoryJson;

			if (categoriesJson != null) {
				for (int i = 0; i < categoriesJson.length(); ++i) {
					// optJSONObject returns null for elements that are not objects, and those
					// elements are skipped.
					categoryJson = categoriesJson.optJSONObject(i);
					if (categoryJson != null) {
						// check if category exists
						String uuid = categoryJson.optString("uuid");
						// Reusing the stored category lets insertOrReplace below overwrite that
						// row instead of adding a second one for the same uuid.
						Category category = databaseManager.getCategory(uuid);
						if (category == null) {
							// create new category
							category = new Category(currentUser);
						}
						// fill category with data
						category.initWithJson(categoryJson);
						categories.add(category);
					}
				}
			}
			// insert/update categories in local database
			databaseManager.getDao().runInTx(new Runnable() {

				@Override
				public void run() {
					// All collected categories are written inside one transaction, so they are
					// stored as a single batch.
					CategoryDao dao = databaseManager.getCategoryDao();
					for (Category category : categories) {
						dao.insertOrReplace(category);
					}
				}
			});
			// The logged count is the number of categories parsed and written.
			Utils.debug("categories: " + categories.size());
		}
		catch (JSONException e) {
			throw new DataException(e);
		}
		return null;
	}

}
