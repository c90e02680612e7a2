/*
 * Maps Document entities to and from the DOCUMENT table for greenDAO's AbstractDao, which calls
 * these hooks on insert, load and update. bindValues writes an entity's 18 fields into a statement
 * by position, and the two readEntity methods read them back from a cursor starting at a given
 * column offset. The column order is shared by createTable, the Properties ordinals, the bind
 * indexes (ordinal + 1) and the cursor offsets, so all four must change together. Booleans are
 * stored as 1/0 integers and dates as epoch milliseconds. Loaded entities are handed the
 * DaoSession so they can resolve their relations.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DOCUMENT.
 */
public class DocumentDao extends AbstractDao<Document, Long> {

    public static final String TABLENAME = "DOCUMENT";

    /**
     * Properties of entity Document, in the order of its all-columns constructor.
     */
    public static class Properties {
        /**
         * Each ordinal is both the cursor column relative to the offset and the constructor
         * argument position; "_id" is the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Base_category = new Property(1, String.class, "base_category", false, "BASE_CATEGORY");
        public final static Property Details_loaded = new Property(2, Boolean.class, "details_loaded", false, "DETAILS_LOADED");
        public final static Property Device = new Property(3, String.class, "device", false, "DEVICE");
        public final static Property File_path = new Property(4, String.class, "file_path", false, "FILE_PATH");
        public final static Property Inbox = new Property(5, Boolean.class, "inbox", false, "INBOX");
        public final static Property MimeType = new Property(6, String.class, "mimeType", false, "MIME_TYPE");
        public final static Property User_notes = new Property(7, String.class, "user_notes", false, "USER_NOTES");
        public final static Property Title = new Property(8, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(9, String.class, "type", false, "TYPE");
        public final static Property Uuid = new Property(10, String.class, "uuid", false, "UUID");
        public final static Property Changed = new Property(11, java.util.Date.class, "changed", false, "CHANGED");
        public final static Property Created = new Property(12, java.util.Date.class, "created", false, "CREATED");
        public final static Property Creation_date = new Property(13, java.util.Date.class, "creation_date", false, "CREATION_DATE");
        public final static Property Year = new Property(14, String.class, "year", false, "YEAR");
        public final static Property State = new Property(15, Integer.class, "state", false, "STATE");
        public final static Property Text = new Property(16, String.class, "text", false, "TEXT");
        public final static Property UserId = new Property(17, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Kept so that attachEntity can hand the same session to every entity this DAO loads or
     * inserts.
     */
    private DaoSession daoSession;

    public DocumentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DETAILS_LOADED and INBOX are INTEGER because bindValues stores Booleans as 1/0, and the
        // three date columns are INTEGER because they hold Date.getTime() milliseconds.
        db.execSQL("CREATE TABLE " + constraint + "'DOCUMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'BASE_CATEGORY' TEXT," + // 1: base_category
                "'DETAILS_LOADED' INTEGER," + // 2: details_loaded
                "'DEVICE' TEXT," + // 3: device
                "'FILE_PATH' TEXT," + // 4: file_path
                "'INBOX' INTEGER," + // 5: inbox
                "'MIME_TYPE' TEXT," + // 6: mimeType
                "'USER_NOTES' TEXT," + // 7: user_notes
                "'TITLE' TEXT," + // 8: title
                "'TYPE' TEXT," + // 9: type
                "'UUID' TEXT," + // 10: uuid
                "'CHANGED' INTEGER," + // 11: changed
                "'CREATED' INTEGER," + // 12: created
                "'CREATION_DATE' INTEGER," + // 13: creation_date
                "'YEAR' TEXT," + // 14: year
                "'STATE' INTEGER," + // 15: state
                "'TEXT' TEXT," + // 16: text
                "'USER_ID' INTEGER);"); // 17: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOCUMENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Document entity) {
        // Fields that are null are skipped below, so clearing first is what leaves their
        // parameters as NULL instead of values left over from an earlier binding of this
        // statement.
        stmt.clearBindings();

        // A null id leaves "_id" as NULL, so on insert SQLite assigns the INTEGER PRIMARY KEY
        // itself, and updateKeyAfterInsert copies it back.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String base_category = entity.getBase_category();
        if (base_category != null) {
            stmt.bindString(2, base_category);
        }

        Boolean details_loaded = entity.getDetails_loaded();
        if (details_loaded != null) {
            // true is stored as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(3, details_loaded ? 1l: 0l);
        }

        String device = entity.getDevice();
        if (device != null) {
            stmt.bindString(4, device);
        }

        String file_path = entity.getFile_path();
        if (file_path != null) {
            stmt.bindString(5, file_path);
        }

        Boolean inbox = entity.getInbox();
        if (inbox != null) {
            stmt.bindLong(6, inbox ? 1l: 0l);
        }

        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(7, mimeType);
        }

        String user_notes = entity.getUser_notes();
        if (user_notes != null) {
            stmt.bindString(8, user_notes);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(10, type);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(11, uuid);
        }

        java.util.Date changed = entity.getChanged();
        if (changed != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date with new
            // Date(long), so the value round-trips exactly.
            stmt.bindLong(12, changed.getTime());
        }

        java.util.Date created = entity.getCreated();
        if (created != null) {
            stmt.bindLong(13, created.getTime());
        }

        java.util.Date creation_date = entity.getCreation_date();
        if (creation_date != null) {
            stmt.bindLong(14, creation_date.getTime());
        }

        String year = entity.getYear();
        if (year != null) {
            stmt.bindString(15, year);
        }

        Integer state = entity.getState();
        if (state != null) {
            // The Integer is widened to long for binding; readEntity reads it back with getInt.
            stmt.bindLong(16, state);
        }

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(17, text);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            // Index 18 is ordinal 17 plus one, because statement parameters count from 1 while
            // Property ordinals count from 0.
            stmt.bindLong(18, userId);
        }
    }

    @Override
    protected void attachEntity(Document entity) {
        // The base class registers the entity first, then the session is set so that the entity's
        // relation getters can load through it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of this entity's block, so a cursor that carries other
        // columns first passes their count as offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Document readEntity(Cursor cursor, int offset) {
        // Each argument reads column offset + ordinal, and a SQL NULL becomes a Java null. For
        // example, DETAILS_LOADED holding 1 gives true and 0 gives false.
        Document entity = new Document( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // base_category
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // details_loaded
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // device
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // file_path
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // inbox
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // mimeType
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // user_notes
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // title
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // type
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // uuid
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // changed
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // created
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // creation_date
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // year
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // state
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // text
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Document entity, int offset) {
        // Refreshes an existing instance in place with the same column mapping as the constructor
        // path, overwriting every field, including with nulls.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBase_category(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDetails_loaded(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setDevice(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFile_path(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setInbox(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setMimeType(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUser_notes(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setType(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setUuid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setChanged(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setCreated(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setCreation_date(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setYear(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setState(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setText(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setUserId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
    }

    @Override
    protected Long updateKeyAfterInsert(Document entity, long rowId) {
        // The row id SQLite assigned on insert becomes the entity's id, so a later update or
        // delete targets the same row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Document entity) {
        // A null entity yields a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits update calls for this entity.
        return true;
    }

}
