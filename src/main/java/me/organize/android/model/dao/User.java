/*
 * Holds one account row, written by UserDao and filled from the server's user JSON by
 * initWithJson. UserDao attaches a DaoSession, which update and refresh need; on a detached User
 * both throw DaoException. initWithJson sets only the fields it reads, so the counters and
 * synchronize date kept locally survive a new login reply. Session.getUser loads a User by this
 * id.
 */
package me.organize.android.model.dao;

import de.greenrobot.dao.DaoException;

import me.organize.android.model.dao.base.BaseEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in account, one row per uid. The counters and the synchronize date are kept locally.
 */
public class User implements BaseEntity {

    private Long id;
    private String uid;
    private String name;
    private String mail;
    private Long created;
    private String intercomHash;
    private String activityPlatforms;
    private Long archiveCount;
    private Long inboxCount;
    private Long synchronize_date;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient UserDao myDao;

    public User() {
    }

    /**
     * Argument order matches the cursor offsets 0 to 9 that UserDao.readEntity passes in.
     */
    public User(Long id, String uid, String name, String mail, Long created, String intercomHash, String activityPlatforms, Long archiveCount, Long inboxCount, Long synchronize_date) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.mail = mail;
        this.created = created;
        this.intercomHash = intercomHash;
        this.activityPlatforms = activityPlatforms;
        this.archiveCount = archiveCount;
        this.inboxCount = inboxCount;
        this.synchronize_date = synchronize_date;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so update and refresh throw afterwards.
        myDao = daoSession != null ? daoSession.getUserDao() : null;
    }

    @Override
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

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public String getIntercomHash() {
        return intercomHash;
    }

    public void setIntercomHash(String intercomHash) {
        this.intercomHash = intercomHash;
    }

    public String getActivityPlatforms() {
        return activityPlatforms;
    }

    public void setActivityPlatforms(String activityPlatforms) {
        this.activityPlatforms = activityPlatforms;
    }

    public Long getArchiveCount() {
        return archiveCount;
    }

    public void setArchiveCount(Long archiveCount) {
        this.archiveCount = archiveCount;
    }

    public Long getInboxCount() {
        return inboxCount;
    }

    public void setInboxCount(Long inboxCount) {
        this.inboxCount = inboxCount;
    }

    public Long getSynchronize_date() {
        return synchronize_date;
    }

    public void setSynchronize_date(Long synchronize_date) {
        this.synchronize_date = synchronize_date;
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Reloads this entity. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        // Overwrites this instance's fields with the stored row, discarding changes that were not
        // yet saved.
        myDao.refresh(this);
    }

    /**
     * Fills the account from the login reply's "user" object, whose keys are the property names.
     * The counters and the synchronize date stay as they are, and a missing "created" gives null.
     */
    @Override
    public void initWithJson(JSONObject json) throws JSONException {
        // getString throws JSONException when uid is absent, so a reply without uid fails the
        // whole fill, with the fields before it unset; the other strings fall back to empty
        // through optString.
        setUid(json.getString(UserDao.Properties.Uid.name));
        setName(json.optString(UserDao.Properties.Name.name));
        setMail(json.optString(UserDao.Properties.Mail.name));
        // has is checked first because optLong would give 0 for a missing key; here a missing key
        // becomes null. Example: {"created": 1400} gives 1400, and no "created" key gives null.
        setCreated(json.has(UserDao.Properties.Created.name) ? json.optLong(UserDao.Properties.Created.name) : null);
        setIntercomHash(json.optString(UserDao.Properties.IntercomHash.name));
        setActivityPlatforms(json.optString(UserDao.Properties.ActivityPlatforms.name));
    }
}
