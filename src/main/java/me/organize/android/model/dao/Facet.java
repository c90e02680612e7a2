/*
 * Holds one archive facet row, which has a type, a key, a query, document and new counts, and an
 * optional link to a contact. The Contact is loaded lazily through the DaoSession and cached until
 * contactId changes. getTitle picks a display name according to the type, looking up a Category, a
 * string resource key or the contact, and compareTo sorts facets by that title. The update and
 * delete methods, and a contact lookup that is not yet cached, need the session that FacetDao
 * attaches.
 */
package me.organize.android.model.dao;

import de.greenrobot.dao.DaoException;

import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

/**
 * An archive bucket of the user's documents: a type ("base_categories", "type", "document_year",
 * "contacts_uuid", "user_tags") and a key within it, with its counts.
 */
public class Facet implements Comparable<Facet> {

    private Long id;
    private String type;
    private String key;
    private String query;
    private Long documentsCount;
    private Long newCount;
    private Long contactId;
    private Long userId;
    /**
     * The contactId for which contact was last loaded or set; null means nothing cached yet.
     */
    private Long contact__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient FacetDao myDao;

    private Contact contact;

    /**
     * A null user leaves userId null.
     */
    public Facet(User user) {
        // Only the user's id is copied; every other field starts out null.
        setUserId(user != null ? user.getId() : null);
    }

    public Facet(Long id, String type, String key, String query, Long documentsCount, Long newCount, Long contactId, Long userId) {
        this.id = id;
        this.type = type;
        this.key = key;
        this.query = query;
        this.documentsCount = documentsCount;
        this.newCount = newCount;
        this.contactId = contactId;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes update and delete throw.
        myDao = daoSession != null ? daoSession.getFacetDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Long getDocumentsCount() {
        return documentsCount;
    }

    public void setDocumentsCount(Long documentsCount) {
        this.documentsCount = documentsCount;
    }

    public Long getNewCount() {
        return newCount;
    }

    public void setNewCount(Long newCount) {
        this.newCount = newCount;
    }

    public Long getContactId() {
        return contactId;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public Contact getContact() {
        Long __key = this.contactId;
        // Reloads whenever nothing is cached or contactId differs from the cached key. A facet
        // that has no session and needs a load throws DaoException.
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Contact contactNew = daoSession.getContactDao().load(__key);
            synchronized (this) {
                contact = contactNew;
                contact__resolvedKey = __key;
            }
        }
        return contact;
    }

    public void setContact(Contact contact) {
        synchronized (this) {
            this.contact = contact;
            // Sets contactId from the contact's id and marks it resolved, so getContact returns
            // this object without a query.
            contactId = contact == null ? null : contact.getId();
            contact__resolvedKey = contactId;
        }
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        // Writes every field back through FacetDao; it throws if the facet was never attached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /**
     * The category's title for "base_categories", the key's string for "type" and the contact's
     * name for "contacts_uuid". Years and anything without a name show the key itself.
     */
    public String getTitle() {
        String title = null;
        // equalsIgnoreCase returns false for a null type, so an untyped facet falls through to the
        // key. An unknown category falls back to Utils.getString(key).
        if ("base_categories".equalsIgnoreCase(type)) {
            Category category = DatabaseManager.getInstance().getCategory(key);
            title = category != null ? category.getTitle() : Utils.getString(key);
        } else if ("type".equalsIgnoreCase(type)) {
            title = Utils.getString(key);
        } else if ("contacts_uuid".equalsIgnoreCase(type) && getContact() != null) {
            title = getContact().getName();
        }
        // Any title that Utils.notEmpty rejects is replaced by the raw key, so a year facet shows,
        // for example, "2021".
        return Utils.notEmpty(title) ? title : key;
    }

    /**
     * Orders by title, ignoring case, so year facets sort by year.
     */
    @Override
    public int compareTo(Facet another) {
        // Each comparison recomputes both titles, which may query the category or contact. Case is
        // ignored, so "bank" sorts before "Bills".
        return getTitle().compareToIgnoreCase(another.getTitle());
    }
}
