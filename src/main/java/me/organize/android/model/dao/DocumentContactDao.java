/*
 * Maps DocumentContact join rows to the SQLite table DOCUMENT_CONTACT for greenDAO and attaches
 * its DaoSession to each entity, so getContact and delete work. It also serves the query Document
 * uses for its contact links. Columns follow the Properties ordinals id, documentId, contactId and
 * userId, bound at ordinal plus one and read at offset plus ordinal. The relation query is
 * compiled once, and each thread then runs its own copy with its own parameter.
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
 * DAO for table DOCUMENT_CONTACT.
 */
public class DocumentContactDao extends AbstractDao<DocumentContact, Long> {

    public static final String TABLENAME = "DOCUMENT_CONTACT";

    /**
     * Properties of entity DocumentContact, in the order of its all-columns constructor.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DocumentId = new Property(1, Long.class, "documentId", false, "DOCUMENT_ID");
        public final static Property ContactId = new Property(2, Long.class, "contactId", false, "CONTACT_ID");
        public final static Property UserId = new Property(3, Long.class, "userId", false, "USER_ID");
    };

    /**
     * Held so attachEntity can give the session to each entity.
     */
    private DaoSession daoSession;

    /**
     * Compiled on first use in _queryDocument_DocumentContacts and kept afterwards, and it is
     * guarded by this DAO's monitor.
     */
    private Query<DocumentContact> document_DocumentContactsQuery;

    public DocumentContactDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DOCUMENT_ID and CONTACT_ID are plain INTEGER columns with no index or uniqueness, so the
        // same document and contact pair can be stored twice.
        db.execSQL("CREATE TABLE " + constraint + "'DOCUMENT_CONTACT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DOCUMENT_ID' INTEGER," + // 1: documentId
                "'CONTACT_ID' INTEGER," + // 2: contactId
                "'USER_ID' INTEGER);"); // 3: userId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'DOCUMENT_CONTACT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DocumentContact entity) {
        // Without clearing, a null documentId or contactId would keep the previous entity's value
        // on the reused statement.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so SQLite assigns the rowid, which
            // updateKeyAfterInsert writes back.
            stmt.bindLong(1, id);
        }

        Long documentId = entity.getDocumentId();
        if (documentId != null) {
            stmt.bindLong(2, documentId);
        }

        Long contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindLong(3, contactId);
        }

        Long userId = entity.getUserId();
        if (userId != null) {
            stmt.bindLong(4, userId);
        }
    }

    @Override
    protected void attachEntity(DocumentContact entity) {
        // Attaching gives the entity its session, which getContact needs to load the contact and
        // delete needs to reach this DAO.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this entity's columns, and a NULL _id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DocumentContact readEntity(Cursor cursor, int offset) {
        // Arguments match the all-columns constructor order id, documentId, contactId and userId
        // at offsets 0 to 3, with NULL read as null.
        DocumentContact entity = new DocumentContact( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // documentId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // contactId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // userId
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DocumentContact entity, int offset) {
        // Refills an existing object in place with the same layout as the constructor-based
        // reader.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDocumentId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setContactId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setUserId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(DocumentContact entity, long rowId) {
        // Copies the rowid SQLite assigned into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DocumentContact entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true lets update calls rewrite an existing row by key.
        return true;
    }

    /** Internal query to resolve the "documentContacts" to-many relationship of Document. */
    public List<DocumentContact> _queryDocument_DocumentContacts(Long documentId) {
        synchronized (this) {
            // The check and the build share the lock, so concurrent first callers build the query
            // only once.
            if (document_DocumentContactsQuery == null) {
                QueryBuilder<DocumentContact> queryBuilder = queryBuilder();
                // null is only a placeholder that creates parameter 0, and the real document id is
                // set on each call below.
                queryBuilder.where(Properties.DocumentId.eq(null));
                document_DocumentContactsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance owned by the calling thread, so setting its
        // parameter cannot disturb the query on another thread.
        Query<DocumentContact> query = document_DocumentContactsQuery.forCurrentThread();
        query.setParameter(0, documentId);
        // Returns every link row whose DOCUMENT_ID equals documentId.
        return query.list();
    }

}
