/*
 * Holds one login session row: the server session id, the cookie and token taken from the login
 * reply, a stored Dropbox key and secret, and a link to its User through userId. SessionDao reads
 * and writes the fields and hands over the DaoSession, which getUser and update both need; on a
 * detached Session they throw DaoException. initWithJson fills sessid, token and cookie from a
 * JSON reply. isActive and getDropboxAccessTokenPair derive their answers from the stored strings
 * alone.
 */
package me.organize.android.model.dao;

import com.dropbox.client2.session.AccessTokenPair;

import de.greenrobot.dao.DaoException;

import me.organize.android.model.dao.base.BaseEntity;
import me.organize.android.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored login session. Its cookie and token go with every request to the server.
 */
public class Session implements BaseEntity {

    private Long id;
    private String sessid;
    private String cookie;
    private String token;
    private String dropboxKey;
    private String dropboxSecret;
    private Long userId;
    /**
     * The userId for which user was last loaded; getUser reloads whenever it differs from userId,
     * so a later setUserId makes the next getUser query again.
     */
    private Long user__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient SessionDao myDao;

    /**
     * Cached User, valid only while user__resolvedKey equals userId.
     */
    private User user;

    public Session() {
    }

    /**
     * Argument order matches the cursor offsets 0 to 6 that SessionDao.readEntity passes in.
     */
    public Session(Long id, String sessid, String cookie, String token, String dropboxKey, String dropboxSecret, Long userId) {
        this.id = id;
        this.sessid = sessid;
        this.cookie = cookie;
        this.token = token;
        this.dropboxKey = dropboxKey;
        this.dropboxSecret = dropboxSecret;
        this.userId = userId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so update throws afterwards.
        myDao = daoSession != null ? daoSession.getSessionDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSessid() {
        return sessid;
    }

    public void setSessid(String sessid) {
        this.sessid = sessid;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDropboxKey() {
        return dropboxKey;
    }

    public void setDropboxKey(String dropboxKey) {
        this.dropboxKey = dropboxKey;
    }

    public String getDropboxSecret() {
        return dropboxSecret;
    }

    public void setDropboxSecret(String dropboxSecret) {
        this.dropboxSecret = dropboxSecret;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public User getUser() {
        Long __key = this.userId;
        // Example: with userId 5 and resolved key 5 the cache is returned without a query; after
        // setUserId(7) the keys differ and User 7 is loaded. A null resolved key always takes this
        // path.
        if (user__resolvedKey == null || !user__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            User userNew = daoSession.getUserDao().load(__key);
            // The lock covers only the paired assignment, so user and user__resolvedKey change
            // together; the load itself runs outside it.
            synchronized (this) {
                user = userNew;
                user__resolvedKey = __key;
            }
        }
        return user;
    }

    public void setUser(User user) {
        synchronized (this) {
            this.user = user;
            // Keeps userId, the cached user and the resolved key in step, so the next getUser
            // returns this user without a query.
            userId = user == null ? null : user.getId();
            user__resolvedKey = userId;
        }
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Takes sessid and token from the login reply and builds the cookie as "session_name=sessid",
     * the value sent in the Cookie header. Without a session name or id the cookie stays null.
     */
    @Override
    public void initWithJson(JSONObject json) throws JSONException {
        // optString stores an empty string, not null, when the key is absent.
        setSessid(json.optString(SessionDao.Properties.Sessid.name));
        setToken(json.optString(SessionDao.Properties.Token.name));
        String sessionName = json.optString("session_name");
        // Example: session_name "S" and sessid "a1" give cookie "S=a1"; if either is empty the
        // cookie is null and isActive returns false.
        setCookie(Utils.notEmpty(sessionName) && Utils.notEmpty(sessid) ? sessionName + "=" + sessid : null);
    }

    /**
     * A session is active while it has a session id and a cookie to send.
     */
    public boolean isActive() {
        return Utils.notEmpty(sessid) && Utils.notEmpty(cookie);
    }

    /**
     * Null until both the Dropbox key and secret are stored.
     */
    public AccessTokenPair getDropboxAccessTokenPair() {
        return Utils.notEmpty(dropboxKey) && Utils.notEmpty(dropboxSecret) ? new AccessTokenPair(dropboxKey, dropboxSecret) : null;
    }
}
