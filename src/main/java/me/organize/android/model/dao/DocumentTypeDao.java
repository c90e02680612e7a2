/*
 * Maps DocumentType rows to and from the DOCUMENT_TYPE table with the shared column order (_id,
 * UUID, TITLE, USER_ID) in createTable, Properties, bindValues and readEntity. Unlike the other
 * DAOs, it keeps no DaoSession and does not override attachEntity, because the entity has no
 * relations to resolve.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table DOCUMENT_TYPE.
 */
public class DocumentTypeDao extends AbstractDao<DocumentType, Long> {

    public static final String TABLENAME = "DOCUMENT_TYPE";

    /**
     * Properties of entity DocumentType, in the order of its all-columns constructor.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
    };

    public DocumentTypeDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; nothing here stores it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UUID and TITLE are TEXT, while the id and user id are INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'DOCUMENT_TYPE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'UUID' TEXT," + // 1: uuid
                "'TITLE' TEXT," + // 2: title
                "'USER_ID' INTEGER);"); // 3: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOCUMENT_TYPE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DocumentType entity) {
        // Null fields are skipped below, so clearing leaves their parameters as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id lets SQLite assign the primary key on insert.
            stmt.bindLong(1, id);
        }

        String uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuid);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column of this entity's block, starting at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DocumentType readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+3 in ordinal order, so a NULL column becomes a null
        // field.
        DocumentType entity = new DocumentType( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // uuid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DocumentType entity, int offset) {
        // Overwrites every field of an existing instance, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DocumentType entity, long rowId) {
        // Stores the inserted row id back on the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DocumentType entity) {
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
