/*
 * An entity for one CONTACT row, which ContactDao attaches to a DaoSession when it handles the
 * object. Attaching sets myDao, which update needs. An object made with either constructor stays
 * detached until the DAO attaches it. The user constructor records only the owner's id.
 */
package me.organize.android.model.dao;

import de.greenrobot.dao.DaoException;

/**
 * A correspondent found on documents: uid is the contact uuid, name its label.
 */
public class Contact {

    private Long id;
    private String uid;
    private String name;
    private Long userId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContactDao myDao;

    /**
     * A null user leaves userId null.
     */
    public Contact(User user) {
        setUserId(user != null ? user.getId() : null);
    }

    public Contact(Long id, String uid, String name, Long userId) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which update throws.
        myDao = daoSession != null ? daoSession.getContactDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        // Example: a Contact just created from a User has a null myDao, so update throws here
        // until ContactDao has attached it.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Writes all columns of this object to the row with its id.
        myDao.update(this);
    }
}
