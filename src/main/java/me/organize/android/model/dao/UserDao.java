/*
 * Maps User to the SQLite table USER through the AbstractDao base. Ten columns, _id through
 * SYNCHRONIZE_DATE, take the same position in Properties, the CREATE TABLE text, bindValues
 * (ordinal plus one) and both readEntity methods, so a column that is added or moved must change
 * in all of them. Every column is nullable, and a null field is stored as NULL. attachEntity gives
 * each User the DaoSession, which User.update and User.refresh require.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table USER.
 */
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User, in the order of its all-columns constructor.
     */
    public static class Properties {
        /**
         * The names of these Properties are also the JSON keys that User.initWithJson reads, so
         * renaming one changes what is parsed.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uid = new Property(1, String.class, "uid", false, "UID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Mail = new Property(3, String.class, "mail", false, "MAIL");
        public final static Property Created = new Property(4, Long.class, "created", false, "CREATED");
        public final static Property IntercomHash = new Property(5, String.class, "intercomHash", false, "INTERCOM_HASH");
        public final static Property ActivityPlatforms = new Property(6, String.class, "activityPlatforms", false, "ACTIVITY_PLATFORMS");
        public final static Property ArchiveCount = new Property(7, Long.class, "archiveCount", false, "ARCHIVE_COUNT");
        public final static Property InboxCount = new Property(8, Long.class, "inboxCount", false, "INBOX_COUNT");
        /**
         * Ordinal 9 is the last slot; it binds at index 10 and is read at offset + 9.
         */
        public final static Property Synchronize_date = new Property(9, Long.class, "synchronize_date", false, "SYNCHRONIZE_DATE");
    };

    /**
     * Kept only so attachEntity can pass it on to each User.
     */
    private DaoSession daoSession;

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is kept instead of the statement failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // "_id INTEGER PRIMARY KEY" makes the id the rowid; the Long fields are stored as INTEGER
        // columns and the String fields as TEXT.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'UID' TEXT," + // 1: uid
                "'NAME' TEXT," + // 2: name
                "'MAIL' TEXT," + // 3: mail
                "'CREATED' INTEGER," + // 4: created
                "'INTERCOM_HASH' TEXT," + // 5: intercomHash
                "'ACTIVITY_PLATFORMS' TEXT," + // 6: activityPlatforms
                "'ARCHIVE_COUNT' INTEGER," + // 7: archiveCount
                "'INBOX_COUNT' INTEGER," + // 8: inboxCount
                "'SYNCHRONIZE_DATE' INTEGER);"); // 9: synchronize_date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused, and null fields are skipped below; clearing first makes each
        // skipped slot SQL NULL instead of the previous user's value.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Each bind index is the Property ordinal plus one, so _id is index 1.
            stmt.bindLong(1, id);
        }

        String uid = entity.getUid();
        if (uid != null) {
            stmt.bindString(2, uid);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String mail = entity.getMail();
        if (mail != null) {
            stmt.bindString(4, mail);
        }

        Long created = entity.getCreated();
        if (created != null) {
            // A null created, such as one from a reply without that key, is left unbound and
            // stored as NULL.
            stmt.bindLong(5, created);
        }

        String intercomHash = entity.getIntercomHash();
        if (intercomHash != null) {
            stmt.bindString(6, intercomHash);
        }

        String activityPlatforms = entity.getActivityPlatforms();
        if (activityPlatforms != null) {
            stmt.bindString(7, activityPlatforms);
        }

        // The counters and the synchronize date are written like any other column, even though
        // initWithJson never sets them.
        Long archiveCount = entity.getArchiveCount();
        if (archiveCount != null) {
            stmt.bindLong(8, archiveCount);
        }

        Long inboxCount = entity.getInboxCount();
        if (inboxCount != null) {
            stmt.bindLong(9, inboxCount);
        }

        Long synchronize_date = entity.getSynchronize_date();
        if (synchronize_date != null) {
            stmt.bindLong(10, synchronize_date);
        }
    }

    @Override
    protected void attachEntity(User entity) {
        // The base class runs first, then the entity receives the DaoSession, so Users returned by
        // this DAO can call update and refresh.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is at offset + 0, the start of this entity's columns in the row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        // isNull checks keep SQL NULL as Java null, so a User without a stored created or count
        // reads back null rather than 0.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mail
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // created
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // intercomHash
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // activityPlatforms
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // archiveCount
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // inboxCount
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // synchronize_date
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Fills an existing instance in place, in the same column order as the constructor call
        // above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMail(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCreated(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setIntercomHash(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setActivityPlatforms(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setArchiveCount(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setInboxCount(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setSynchronize_date(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Writes the new rowid back so the entity carries its key after an insert.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of throwing.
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
