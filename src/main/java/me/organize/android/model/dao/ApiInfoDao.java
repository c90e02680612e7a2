/*
 * Maps ApiInfo objects to the SQLite table API_INFO for greenDAO. Each column's position is shared
 * by several places: the Properties ordinal, the 1-based bind index in bindValues (ordinal plus
 * one), and offset plus ordinal in readKey and readEntity. Adding or reordering a column therefore
 * means changing all of them together with createTable. After an insert, updateKeyAfterInsert
 * copies the row id SQLite returned back into the entity.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table API_INFO.
 */
public class ApiInfoDao extends AbstractDao<ApiInfo, Long> {

    public static final String TABLENAME = "API_INFO";

    /**
     * Properties of entity ApiInfo, in the order of its all-columns constructor.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Endpoint = new Property(1, String.class, "endpoint", false, "ENDPOINT");
        public final static Property Version = new Property(2, String.class, "version", false, "VERSION");
    };

    public ApiInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists is a no-op instead of an SQL
        // error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'API_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'ENDPOINT' TEXT," + // 1: endpoint
                "'VERSION' TEXT);"); // 2: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'API_INFO'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ApiInfo entity) {
        // The statement is reused, so clearing first matters. A null field is skipped below and
        // must not keep the value bound for the previous entity, and an unbound parameter is
        // written as SQL NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String endpoint = entity.getEndpoint();
        if (endpoint != null) {
            stmt.bindString(2, endpoint);
        }

        String version = entity.getVersion();
        if (version != null) {
            stmt.bindString(3, version);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's columns, read at the offset where they
        // start, and a NULL _id yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ApiInfo readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor order id, endpoint, version at offsets 0 to 2, and each
        // column is checked with isNull so NULL comes back as null.
        ApiInfo entity = new ApiInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // endpoint
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // version
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ApiInfo entity, int offset) {
        // Refills an existing object in place with the same column layout as the constructor-based
        // reader.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setEndpoint(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setVersion(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
    }

    @Override
    protected Long updateKeyAfterInsert(ApiInfo entity, long rowId) {
        // A null id left _id unbound, so SQLite chose the rowid of the INTEGER PRIMARY KEY.
        // Writing it back lets later updates and deletes find the row by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ApiInfo entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite an existing row by its key.
        return true;
    }

}
