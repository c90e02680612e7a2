/*
 * A join row linking one document and one contact for a user, stored by DocumentContactDao. The
 * contact is resolved lazily: getContact loads it through the attached DaoSession and caches it
 * with the key it was loaded for. setContact replaces object, id and cached key at once. The
 * document side keeps only the document id.
 */
package me.organize.android.model.dao;

import de.greenrobot.dao.DaoException;

/**
 * Links a document with a contact.
 */
public class DocumentContact {

    private Long id;
    private Long documentId;
    private Long contactId;
    private Long userId;
    /**
     * The contactId the cached contact was loaded for, and null means nothing is cached.
     */
    private Long contact__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DocumentContactDao myDao;

    /**
     * Cached contact, valid only while contact__resolvedKey equals contactId.
     */
    private Contact contact;

    /**
     * A null user leaves userId null.
     */
    public DocumentContact(User user) {
        setUserId(user != null ? user.getId() : null);
    }

    public DocumentContact(Long id, Long documentId, Long contactId, Long userId) {
        this.id = id;
        this.documentId = documentId;
        this.contactId = contactId;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getDocumentContactDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(Long documentId) {
        this.documentId = documentId;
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
        // Reloads whenever contactId has changed since the last load. Example: after resolving
        // contact 5, setContactId(7) leaves the cached key at 5, so the next call loads 7. A null
        // key never counts as resolved, so with a null contactId each call goes to the DAO.
        if (contact__resolvedKey == null || !contact__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Contact contactNew = daoSession.getContactDao().load(__key);
            // The load happens outside the lock, and only the object and its key are swapped
            // together, so the cache never pairs a contact with another key.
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
            // A contact not yet inserted has a null id, so contactId becomes null and CONTACT_ID
            // will be saved as NULL.
            contactId = contact == null ? null : contact.getId();
            contact__resolvedKey = contactId;
        }
    }

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        // Only an entity attached by DocumentContactDao has myDao, so one built with a constructor
        // throws here.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Links this row to the document by the document's id. */
    public void setDocument(Document document) {
        // Only the id is copied and no Document is cached, so a document without an id leaves
        // documentId null.
        documentId = document == null ? null : document.getId();
    }
}
