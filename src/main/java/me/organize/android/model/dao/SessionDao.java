/*
 * Maps Session to the SQLite table SESSION through the AbstractDao base. Column positions are
 * fixed in four places that must agree: the Properties ordinals, the CREATE TABLE order, the bind
 * indices in bindValues (ordinal plus one) and the cursor offsets in both readEntity methods.
 * Adding or moving a column means changing all four. attachEntity passes the DaoSession to each
 * Session this DAO hands out, which is what lets Session.getUser and Session.update work.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table SESSION.
 */
public class SessionDao extends AbstractDao<Session, Long> {

    public static final String TABLENAME = "SESSION";

    /**
     * Properties of entity Session, in the order of its all-columns constructor.
     */
    public static class Properties {
        /**
         * The name of each Property is also the JSON key that Session.initWithJson reads for
         * Sessid and Token, so renaming a property changes what is parsed.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sessid = new Property(1, String.class, "sessid", false, "SESSID");
        public final static Property Cookie = new Property(2, String.class, "cookie", false, "COOKIE");
        public final static Property Token = new Property(3, String.class, "token", false, "TOKEN");
        public final static Property DropboxKey = new Property(4, String.class, "dropboxKey", false, "DROPBOX_KEY");
        public final static Property DropboxSecret = new Property(5, String.class, "dropboxSecret", false, "DROPBOX_SECRET");
        public final static Property UserId = new Property(6, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Kept only so attachEntity can pass it on to entities.
     */
    private DaoSession daoSession;

    public SessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of the statement
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the id the SQLite rowid, so an insert with a null id
        // gets a fresh key, which updateKeyAfterInsert writes back.
        db.execSQL("CREATE TABLE " + constraint + "'SESSION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SESSID' TEXT," + // 1: sessid
                "'COOKIE' TEXT," + // 2: cookie
                "'TOKEN' TEXT," + // 3: token
                "'DROPBOX_KEY' TEXT," + // 4: dropboxKey
                "'DROPBOX_SECRET' TEXT," + // 5: dropboxSecret
                "'USER_ID' INTEGER);"); // 6: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SESSION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Session entity) {
        // The statement is reused between entities, and null fields are skipped below; without
        // this clear a skipped slot would keep the previous entity's value instead of becoming SQL
        // NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Index 1 is column _id; each bind index is the Property ordinal plus one.
            stmt.bindLong(1, id);
        }

        String sessid = entity.getSessid();
        if (sessid != null) {
            stmt.bindString(2, sessid);
        }

        String cookie = entity.getCookie();
        if (cookie != null) {
            stmt.bindString(3, cookie);
        }

        String token = entity.getToken();
        if (token != null) {
            stmt.bindString(4, token);
        }

        String dropboxKey = entity.getDropboxKey();
        if (dropboxKey != null) {
            stmt.bindString(5, dropboxKey);
        }

        String dropboxSecret = entity.getDropboxSecret();
        if (dropboxSecret != null) {
            stmt.bindString(6, dropboxSecret);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(7, userId);
        }
    }

    @Override
    protected void attachEntity(Session entity) {
        // The base class runs first, then the entity gets the DaoSession, so Sessions returned by
        // this DAO can resolve getUser and call update.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and the key sits at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Session readEntity(Cursor cursor, int offset) {
        // Each isNull check turns SQL NULL into Java null rather than 0 or an empty string.
        Session entity = new Session( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sessid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // cookie
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // token
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dropboxKey
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // dropboxSecret
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Session entity, int offset) {
        // Overwrites every field of an existing instance in place; the cached user is left alone,
        // but getUser compares keys and reloads if userId changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setSessid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCookie(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setToken(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDropboxKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDropboxSecret(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setUserId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
    }

    @Override
    protected Long updateKeyAfterInsert(Session entity, long rowId) {
        // Writes the new rowid back so the caller's entity carries its key after an insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Session entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

}
