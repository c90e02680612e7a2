/*
 * Maps Facet rows to and from the FACET table for greenDAO's AbstractDao. createTable, the
 * Properties ordinals, the bindValues indexes (ordinal + 1) and the readEntity offsets all follow
 * one column order: _id, TYPE, KEY, QUERY, DOCUMENTS_COUNT, NEW_COUNT, CONTACT_ID, USER_ID. When
 * the base class attaches a loaded or inserted facet, this DAO hands it the DaoSession, which
 * getContact, update and delete on the entity depend on.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table FACET.
 */
public class FacetDao extends AbstractDao<Facet, Long> {

    public static final String TABLENAME = "FACET";

    /**
     * Properties of entity Facet, in the order of its all-columns constructor.
     */
    public static class Properties {
        /**
         * Ordinals give both the column position after the cursor offset and the argument position
         * in Facet's eight-argument constructor.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, String.class, "type", false, "TYPE");
        public final static Property Key = new Property(2, String.class, "key", false, "KEY");
        public final static Property Query = new Property(3, String.class, "query", false, "QUERY");
        public final static Property DocumentsCount = new Property(4, Long.class, "documentsCount", false, "DOCUMENTS_COUNT");
        public final static Property NewCount = new Property(5, Long.class, "newCount", false, "NEW_COUNT");
        public final static Property ContactId = new Property(6, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property UserId = new Property(7, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Kept so that attachEntity can pass the session to every Facet this DAO manages.
     */
    private DaoSession daoSession;

    public FacetDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Counts and ids are INTEGER, and type, key and query are TEXT. Reordering these columns
        // means changing the Properties, bindValues and readEntity together.
        db.execSQL("CREATE TABLE " + constraint + "'FACET' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'TYPE' TEXT," + // 1: type
                "'KEY' TEXT," + // 2: key
                "'QUERY' TEXT," + // 3: query
                "'DOCUMENTS_COUNT' INTEGER," + // 4: documentsCount
                "'NEW_COUNT' INTEGER," + // 5: newCount
                "'CONTACT_ID' INTEGER," + // 6: contactId
                "'USER_ID' INTEGER);"); // 7: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FACET'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Facet entity) {
        // Null fields are skipped below, so clearing is what binds them as NULL rather than values
        // from an earlier binding.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves the key NULL, so SQLite assigns one on insert and
            // updateKeyAfterInsert copies it back.
            stmt.bindLong(1, id);
        }

        String type = entity.getType();
        if (type != null) {
            stmt.bindString(2, type);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(3, key);
        }

        String query = entity.getQuery();
        if (query != null) {
            stmt.bindString(4, query);
        }

        Long documentsCount = entity.getDocumentsCount();
        if (documentsCount != null) {
            // A null count is stored as NULL, not 0, and reads back as null.
            stmt.bindLong(5, documentsCount);
        }

        Long newCount = entity.getNewCount();
        if (newCount != null) {
            stmt.bindLong(6, newCount);
        }

        Long contactId = entity.getContactId();
        if (contactId != null) {
            // Only the id is persisted; the Contact object is loaded again from this id by
            // Facet.getContact.
            stmt.bindLong(7, contactId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            // Index 8 is ordinal 7 plus one, because statement parameters start at 1.
            stmt.bindLong(8, userId);
        }
    }

    @Override
    protected void attachEntity(Facet entity) {
        super.attachEntity(entity);
        // The base class registers the entity first, then the session is set, which enables the
        // entity's contact lookup, update and delete.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the id from the first column of this entity's block, so joined cursors pass the
        // column count before it as offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public Facet readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+7 in ordinal order, turning SQL NULLs into null fields.
        Facet entity = new Facet( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // key
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // query
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // documentsCount
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // newCount
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // contactId
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Facet entity, int offset) {
        // Refreshes an existing Facet in place, replacing every field, nulls included. The cached
        // contact is reloaded on the next getContact only if contactId changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setKey(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setQuery(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDocumentsCount(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setNewCount(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setContactId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
    }

    @Override
    protected Long updateKeyAfterInsert(Facet entity, long rowId) {
        // The row id from insert becomes the facet's id, so update and delete later target that
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Facet entity) {
        if(entity != null) {
            // A null facet gives a null key rather than throwing.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits Facet.update to write through this DAO.
        return true;
    }

}
