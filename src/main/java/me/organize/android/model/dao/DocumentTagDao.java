/*
 * Maps DocumentTag rows to and from the DOCUMENT_TAG table, which has four INTEGER columns, using
 * the same positional layout in createTable, Properties, bindValues and readEntity. The DAO
 * attaches its DaoSession to the entities it manages, which lets them load their Tag and delete
 * themselves. It also answers the lookup of all link rows for one document id through a query that
 * is built once and then reused per thread.
 */
package me.organize.android.model.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/**
 * DAO for table DOCUMENT_TAG.
 */
public class DocumentTagDao extends AbstractDao<DocumentTag, Long> {

    public static final String TABLENAME = "DOCUMENT_TAG";

    /**
     * Properties of entity DocumentTag, in the order of its all-columns constructor.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DocumentId = new Property(1, Long.class, "documentId", false, "DOCUMENT_ID");
        public final static Property TagId = new Property(2, Long.class, "tagId", false, "TAG_ID");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
    };

    private DaoSession daoSession;

    /**
     * Built on first use in _queryDocument_DocumentTags and reused for every later call.
     */
    private Query<DocumentTag> document_DocumentTagsQuery;

    public DocumentTagDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // All four columns are INTEGER, because every field is a Long id.
        db.execSQL("CREATE TABLE " + constraint + "'DOCUMENT_TAG' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DOCUMENT_ID' INTEGER," + // 1: documentId
                "'TAG_ID' INTEGER," + // 2: tagId
                "'USER_ID' INTEGER);"); // 3: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOCUMENT_TAG'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DocumentTag entity) {
        // Null ids are skipped below, so clearing makes those parameters NULL rather than values
        // left from an earlier binding.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // Parameter index is ordinal + 1: id 1, documentId 2, tagId 3, userId 4.
            stmt.bindLong(1, id);
        }

        Long documentId = entity.getDocumentId();
        if (documentId != null) {
            stmt.bindLong(2, documentId);
        }

        Long tagId = entity.getTagId();
        if (tagId != null) {
            stmt.bindLong(3, tagId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
    }

    @Override
    protected void attachEntity(DocumentTag entity) {
        super.attachEntity(entity);
        // Gives the entity the session that its getTag and delete calls need.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DocumentTag readEntity(Cursor cursor, int offset) {
        // Columns offset+0 to offset+3 follow the Properties ordinals, and a NULL column becomes a
        // null Long.
        DocumentTag entity = new DocumentTag( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // documentId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // tagId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DocumentTag entity, int offset) {
        // Overwrites all four fields of an existing instance from the cursor, nulls included.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDocumentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setTagId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DocumentTag entity, long rowId) {
        // The row id assigned on insert becomes the entity's id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DocumentTag entity) {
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

    /** Internal query to resolve the "documentTags" to-many relationship of Document. */
    public List<DocumentTag> _queryDocument_DocumentTags(Long documentId) {
        // Locking on the DAO ensures that only one thread builds and stores the shared query. The
        // eq(null) is a placeholder for parameter 0, which is filled in below.
        synchronized (this) {
            if (document_DocumentTagsQuery == null) {
                QueryBuilder<DocumentTag> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.DocumentId.eq(null));
                document_DocumentTagsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter does not
        // disturb a concurrent caller using the same query.
        Query<DocumentTag> query = document_DocumentTagsQuery.forCurrentThread();
        // Parameter 0 is the single DOCUMENT_ID condition. A null documentId is passed through
        // unchanged.
        query.setParameter(0, documentId);
        // Runs the query and returns every matching link row, or an empty list when the document
        // has none.
        return query.list();
    }

}
