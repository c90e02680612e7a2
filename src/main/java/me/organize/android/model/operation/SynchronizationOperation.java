/*
 * Rebuilds the current user's local data from the server. The user's stored data is cleared first,
 * then contacts, documents and categories are fetched in that order. Default categories and
 * document types are then added or retitled and the counters are recomputed. The server date
 * reported by the contacts fetch becomes the user's synchronize date, saved only after every
 * earlier step has finished.
 */
package me.organize.android.model.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.DocumentType;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.CategoriesHelper;
import me.organize.android.utils.Utils;

public class SynchronizationOperation implements RequestService.Operation {
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        DatabaseManager manager = DatabaseManager.getInstance();
        User user = manager.getCurrentUser();
        // Everything below refills from empty. If a later fetch throws, the data stays cleared and
        // the synchronize date is not updated.
        manager.clearUserData(user);
        ContactsOperation contOp = new ContactsOperation();
        contOp.execute(context, null);
        // The date comes from the contacts call, taken before documents and categories are
        // fetched.
        long serverDate = Utils.getUnixTimeStamp(contOp.getServerDate());
        new DocumentsOperation().execute(context, null);
        new CategoriesOperation().execute(context, null);
        // Defaults run after the category fetch, so a fetched category with a default uuid is kept
        // and only its title is reset.
        addDefaults();
        manager.updateCounters();
        user.setSynchronize_date(serverDate);
        user.update();
        return null;
    }

    /**
     * For each default uuid this keeps the existing category or type, or creates one owned by the
     * current user, and always sets the title to Utils.getString of the uuid. A new category's
     * style is "folder_style_global_" plus the uuid, lowercased; for example, uuid "Home" gives
     * "folder_style_global_home".
     */
    private void addDefaults() {
        DatabaseManager manager = DatabaseManager.getInstance();
        User user = manager.getCurrentUser();
        for (String uuid : CategoriesHelper.DEFAULT_CATEGORIES) {
            Category cat = manager.getCategory(uuid);
            if (cat == null) {
                cat = new Category(user);
                cat.setUuid(uuid);
                cat.setStyle(String.format("folder_style_global_%s", uuid).toLowerCase());
            }
            cat.setTitle(Utils.getString(uuid));
            manager.getCategoryDao().insertOrReplace(cat);
        }

        for (String uuid : CategoriesHelper.DEFAULT_TYPES) {
            DocumentType type = manager.getDocumentType(uuid);
            if (type == null) {
                type = new DocumentType(user);
                type.setUuid(uuid);
            }
            type.setTitle(Utils.getString(uuid));
            manager.getDocumentTypeDao().insertOrReplace(type);
        }
    }
}
