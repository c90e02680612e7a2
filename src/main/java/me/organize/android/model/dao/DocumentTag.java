/*
 * Holds one row of the DOCUMENT_TAG join table: a document id, a tag id and an owning user id. The
 * Tag is loaded lazily through the DaoSession and cached until tagId changes. delete works only
 * after the DAO has attached a session through __setDaoSession.
 */
package me.organize.android.model.dao;

import de.greenrobot.dao.DaoException;

/**
 * Links a document with a tag.
 */
public class DocumentTag {

    private Long id;
    private Long documentId;
    private Long tagId;
    private Long userId;
    /**
     * The tagId for which tag was last loaded or set; null means nothing cached yet.
     */
    private Long tag__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DocumentTagDao myDao;

    private Tag tag;

    /**
     * A null user leaves userId null.
     */
    public DocumentTag(User user) {
        // Only the user's id is copied; id, documentId and tagId start out null.
        setUserId(user != null ? user.getId() : null);
    }

    public DocumentTag(Long id, Long documentId, Long tagId, Long userId) {
        this.id = id;
        this.documentId = documentId;
        this.tagId = tagId;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, which makes delete throw.
        myDao = daoSession != null ? daoSession.getDocumentTagDao() : null;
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

    public Long getTagId() {
        return tagId;
    }

    public void setTagId(Long tagId) {
        this.tagId = tagId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public Tag getTag() {
        Long __key = this.tagId;
        // Loads the Tag when none is cached or when tagId has changed since. For example, if tagId
        // is changed from 5 to 7, the next call loads tag 7. The cache is assigned under the lock.
        if (tag__resolvedKey == null || !tag__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Tag tagNew = daoSession.getTagDao().load(__key);
            synchronized (this) {
                tag = tagNew;
                tag__resolvedKey = __key;
            }
        }
        return tag;
    }

    public void setTag(Tag tag) {
        synchronized (this) {
            this.tag = tag;
            // tagId comes from the tag's id, and marking it resolved keeps getTag from reloading.
            // A null tag clears both.
            tagId = tag == null ? null : tag.getId();
            tag__resolvedKey = tagId;
        }
    }

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Links this row to the document by the document's id. */
    public void setDocument(Document document) {
        // Only the id is copied, so a document that has not been inserted yet leaves documentId
        // null.
        documentId = document == null ? null : document.getId();
    }
}
