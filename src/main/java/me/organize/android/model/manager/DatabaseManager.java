/*
 * Lazily created singleton that opens the SQLite database through greenDAO, holds one DaoSession,
 * and serves the app's lookups, counts and deletes against it. Most reads are scoped to the
 * current user, which comes from the first stored Session row and stays cached in activeSession
 * until clearActiveSession resets it. Single-row lookups reuse queries compiled once in the
 * constructor; each call takes a per-thread copy and sets its parameters. Facet document lists and
 * the facets' stored counts come from one shared query builder, so updateCounters counts exactly
 * what getDocumentsLazyList shows.
 */
package me.organize.android.model.manager;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.query.LazyList;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.Collections;
import java.util.List;

import me.organize.android.TalledexApp;
import me.organize.android.model.dao.ApiInfo;
import me.organize.android.model.dao.ApiInfoDao;
import me.organize.android.model.dao.Category;
import me.organize.android.model.dao.CategoryDao;
import me.organize.android.model.dao.Contact;
import me.organize.android.model.dao.ContactDao;
import me.organize.android.model.dao.DaoMaster;
import me.organize.android.model.dao.DaoSession;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.DocumentContact;
import me.organize.android.model.dao.DocumentContactDao;
import me.organize.android.model.dao.DocumentDao;
import me.organize.android.model.dao.DocumentTag;
import me.organize.android.model.dao.DocumentTagDao;
import me.organize.android.model.dao.DocumentType;
import me.organize.android.model.dao.DocumentTypeDao;
import me.organize.android.model.dao.Facet;
import me.organize.android.model.dao.FacetDao;
import me.organize.android.model.dao.Session;
import me.organize.android.model.dao.SessionDao;
import me.organize.android.model.dao.Tag;
import me.organize.android.model.dao.TagDao;
import me.organize.android.model.dao.User;
import me.organize.android.model.dao.UserDao;
import me.organize.android.utils.Utils;
import me.organize.android.view.adapters.search.SearchKeyword;

public class DatabaseManager {
	/**
	 * Set once under the class lock in getInstance and never reset.
	 */
	private static DatabaseManager instance;
	private static final String DB_NAME = "talledex-db";

	private DaoMaster daoMaster;
	private DaoSession daoSession;
	private SQLiteDatabase db;
	/**
	 * Cached first Session row; null means it is not loaded yet or no row exists. Every read and
	 * write of it happens while holding this object's lock.
	 */
	private Session activeSession;
	/**
	 * Compiled once in the constructor. Callers go through forCurrentThread before setting
	 * parameters, because greenDAO binds a Query to the thread that built it.
	 */
	private Query<Document> documentReusableQuery;
	private Query<Contact> contactReusableQuery;
	private Query<Tag> tagReusableQuery;
	private Query<DocumentContact> documentContactsReusableQuery;
	private Query<DocumentTag> documentTagsReusableQuery;
	private Query<Category> categoryReusableQuery;
	private Query<DocumentType> documentTypeReusableQuery;
	private Query<Facet> facetReusableQuery;

	/**
	 * Opens a writable database right away, so the first getInstance call does disk work on
	 * whatever thread makes it. Each reusable query gets one parameter slot per condition,
	 * numbered from 0 in where order, and the getters below fill those slots.
	 */
	private DatabaseManager() {
		db = new DaoMaster.DevOpenHelper(TalledexApp.getContext(), DB_NAME, null).getWritableDatabase();
		daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
		documentReusableQuery = getDocumentDao().queryBuilder().where(DocumentDao.Properties.Uuid.eq("")).limit(1)
				.build();
		contactReusableQuery = getContactDao().queryBuilder().where(ContactDao.Properties.Uid.eq("")).limit(1).build();
		tagReusableQuery = getTagDao().queryBuilder().where(TagDao.Properties.Name.eq("")).limit(1).build();
		documentTagsReusableQuery = getDocumentTagDao().queryBuilder()
				.where(DocumentTagDao.Properties.DocumentId.eq(0)).build();
		documentContactsReusableQuery = getDocumentContactDao().queryBuilder()
				.where(DocumentContactDao.Properties.DocumentId.eq(0)).build();
		categoryReusableQuery = getCategoryDao().queryBuilder().where(CategoryDao.Properties.Uuid.eq("")).limit(1)
				.build();
		documentTypeReusableQuery = getDocumentTypeDao().queryBuilder()
				.where(DocumentTypeDao.Properties.Uuid.eq("")).limit(1).build();
		// Three slots: 0 is the user id, 1 the facet type and 2 the facet key, matching the order
		// getFacet sets them.
		facetReusableQuery = getFacetDao().queryBuilder()
				.where(FacetDao.Properties.UserId.eq(0), FacetDao.Properties.Type.eq(""), FacetDao.Properties.Key.eq("")).limit(1).build();
	}

	/**
	 * Requires a session with a user. Counts the current user's documents whose inbox column
	 * equals 0.
	 */
	private long getArchiveCount() {
		QueryBuilder<Document> qb = getDocumentDao().queryBuilder();
		qb.where(DocumentDao.Properties.UserId.eq(getCurrentUser().getId()));
		qb.where(DocumentDao.Properties.Inbox.eq(0));
		return qb.count();
	}

	private long getDocumentsCount(Facet facet) {
		// A null facet, or one whose type is user_tags in any letter case, counts as 0 without a
		// query. As a result, updateCounters deletes every user_tags facet.
		return facet == null || "user_tags".equalsIgnoreCase(facet.getType())  ? 0 : getDocumentsQueryBuilder(facet).count();
	}
	
	/**
	 * Scopes to the current user's documents with inbox column 0, then adds one condition chosen
	 * by the facet type, compared case-insensitively. Example: type document_year with key K adds
	 * Year = K. Results are ordered by newest creation date, with ties broken by newest created.
	 */
	private QueryBuilder<Document> getDocumentsQueryBuilder(Facet facet) {
		QueryBuilder<Document> qb = getDocumentDao().queryBuilder();
		qb.where(DocumentDao.Properties.UserId.eq(getCurrentUser().getId()));
		qb.where(DocumentDao.Properties.Inbox.eq(0));
		
		if (facet == null) {
			// A null facet, like an unknown type below, filters on id -1, so the result is empty
			// unless such a row exists.
			qb.where(DocumentDao.Properties.Id.eq(-1));
		} else {
			if (facet.getType().equalsIgnoreCase("base_categories")) {
				qb.where(DocumentDao.Properties.Base_category.eq(facet.getKey()));
			} else if (facet.getType().equalsIgnoreCase("contacts_uuid")) {
				// Contact facets match on the facet's contact id through the document-contact link
				// table, not on the facet key.
				qb.where(selectInSql(DocumentDao.Properties.Id.columnName,
						DocumentContactDao.Properties.DocumentId.columnName, DocumentContactDao.TABLENAME,
						DocumentContactDao.Properties.ContactId.columnName, facet.getContactId()));
			} else if (facet.getType().equalsIgnoreCase("type")) {
				qb.where(DocumentDao.Properties.Type.eq(facet.getKey()));
			} else if (facet.getType().equalsIgnoreCase("document_year")) {
				qb.where(DocumentDao.Properties.Year.eq(facet.getKey()));
			} else {
				qb.where(DocumentDao.Properties.Id.eq(-1));
			}
		}
		qb.orderDesc(DocumentDao.Properties.Creation_date, DocumentDao.Properties.Created);
		return qb;
	}

	private long getInboxCount() {
		return getInboxQueryBuilder().count();
	}

	/**
	 * Inbox documents of the current user, newest created first. The ascending creation date only
	 * orders rows whose created values tie.
	 */
	private QueryBuilder<Document> getInboxQueryBuilder() {
		QueryBuilder<Document> qb = getDocumentDao().queryBuilder();
		qb.where(DocumentDao.Properties.UserId.eq(getCurrentUser().getId()),
				DocumentDao.Properties.Inbox.eq(true));
		qb.orderDesc(DocumentDao.Properties.Created);
		qb.orderAsc(DocumentDao.Properties.Creation_date);
		return qb;
	}

	/**
	 * Takes the class lock on every call, so exactly one instance is built even when threads race
	 * on the first call.
	 */
	public static DatabaseManager getInstance() {
		synchronized (DatabaseManager.class) {
			if (instance == null) {
				instance = new DatabaseManager();
			}
			return instance;
		}
	}

	/**
	 * Builds raw SQL text. With value 42 it yields "<columnName> in (select <returnProperty> from
	 * <fromTable> where <selectionProperty> = 42)". The value is a long formatted with %d, so only
	 * digits and a sign are inserted.
	 */
	private WhereCondition selectInSql(String columnName, String returnProperty, String fromTable,
			String selectionProperty, long value) {
		return new WhereCondition.StringCondition(String.format(
				"%s in (select %s from %s where %s = %d)", columnName, returnProperty, fromTable,
				selectionProperty, value));
	}

	/**
	 * Drops the cached session and deletes every Session row. getCurrentUser then returns null
	 * until a new Session row is stored.
	 */
	public void clearActiveSession() {
		synchronized (this) {
			activeSession = null;
			getSessionDao().deleteAll();
		}
	}

	/**
	 * Removes the user's rows from eight tables and leaves the User, Session and ApiInfo rows.
	 * Entities already loaded are not detached from the DaoSession.
	 */
	public void clearUserData(User user) {
		Long userId = user.getId();
		getCategoryDao().queryBuilder().where(CategoryDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		getContactDao().queryBuilder().where(ContactDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		getDocumentDao().queryBuilder().where(DocumentDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		getDocumentContactDao().queryBuilder().where(DocumentContactDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		getDocumentTagDao().queryBuilder().where(DocumentTagDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
		getDocumentTypeDao().queryBuilder().where(DocumentTypeDao.Properties.UserId.eq(userId)).buildDelete()
		.executeDeleteWithoutDetachingEntities();
		getFacetDao().queryBuilder().where(FacetDao.Properties.UserId.eq(userId)).buildDelete()
		.executeDeleteWithoutDetachingEntities();
		getTagDao().queryBuilder().where(TagDao.Properties.UserId.eq(userId)).buildDelete()
				.executeDeleteWithoutDetachingEntities();
	}

	/**
	 * Deletes the tag and contact link rows before the document itself. An unknown uuid does
	 * nothing.
	 */
	public void deleteDocument(String uuid) {
		Document document = getDocument(uuid);
		if(document != null){
			for (DocumentTag dt : Utils.emptyIfNull(document.getDocumentTags())) {
				dt.delete();
			}
			for (DocumentContact dc : Utils.emptyIfNull(document.getDocumentContacts())) {
				dc.delete();
			}
			document.delete();
		}
	}

	/**
	 * True only when a Session row exists and reports itself active.
	 */
	public boolean existsActiveSession() {
		synchronized (this) {
			Session session = getActiveSession();
			return session != null && session.isActive();
		}
	}

	public Session getActiveSession() {
		synchronized (this) {
			// When no row is found the cache stays null, so each later call queries again until a
			// row appears.
			if (activeSession == null) {
				activeSession = Utils.getFirst(getSessionDao().queryBuilder().limit(1).list());
			}
			return activeSession;
		}
	}

	/**
	 * Returns the first ApiInfo row through Utils.getFirst, with no user filter.
	 */
	public ApiInfo getApiInfo() {
		return Utils.getFirst(getApiInfoDao().queryBuilder().limit(1).list());
	}

	public ApiInfoDao getApiInfoDao() {
		return daoSession.getApiInfoDao();
	}

	public List<Category> getCategories() {
		// With no current user, this returns the immutable Collections.emptyList, so callers must
		// not add to it.
		List<Category> categories = Collections.emptyList();
		User currentUser = getCurrentUser();
		if (currentUser != null) {
			categories = getCategoryDao().queryBuilder()
					.where(CategoryDao.Properties.UserId.eq(currentUser.getId())).list();
		}
		return categories;
	}

	public Category getCategory(String uuid) {
		// Looks up by uuid alone, with no user filter. The limit of 1 set in the constructor keeps
		// the result to one row.
		Query<Category> query = categoryReusableQuery.forCurrentThread();
		query.setParameter(0, uuid);
		return Utils.getFirst(query.list());
	}

	public CategoryDao getCategoryDao() {
		return daoSession.getCategoryDao();
	}

	/**
	 * Matches on uid only, across all users.
	 */
	public Contact getContact(String uid) {
		Query<Contact> query = contactReusableQuery.forCurrentThread();
		query.setParameter(0, uid);
		return Utils.getFirst(query.list());
	}

	public ContactDao getContactDao() {
		return daoSession.getContactDao();
	}

	/**
	 * Null when no session is stored. Methods such as updateCounters and the document queries call
	 * getId on this result, so they require a logged-in session.
	 */
	public User getCurrentUser() {
		Session session = getActiveSession();
		return session != null ? session.getUser() : null;
	}

	public DaoSession getDao() {
		return daoSession;
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Matches on uuid only, so the document found may belong to any stored user.
	 */
	public Document getDocument(String uuid) {
		Query<Document> query = documentReusableQuery.forCurrentThread();
		query.setParameter(0, uuid);
		return Utils.getFirst(query.list());
	}

	public DocumentContactDao getDocumentContactDao() {
		return daoSession.getDocumentContactDao();
	}

	/**
	 * The document must already have an id, because that id fills slot 0 of the link query.
	 */
	public List<DocumentContact> getDocumentContacts(Document document) {
		Query<DocumentContact> query = documentContactsReusableQuery.forCurrentThread();
		query.setParameter(0, document.getId());
		return Utils.emptyIfNull(query.list());
	}

	public DocumentDao getDocumentDao() {
		return daoSession.getDocumentDao();
	}

	public DocumentTagDao getDocumentTagDao() {
		return daoSession.getDocumentTagDao();
	}

	/**
	 * Same rule as getDocumentContacts: the document's id fills slot 0 of the link query.
	 */
	public List<DocumentTag> getDocumentTags(Document document) {
		Query<DocumentTag> query = documentTagsReusableQuery.forCurrentThread();
		query.setParameter(0, document.getId());
		return Utils.emptyIfNull(query.list());
	}

	public DocumentType getDocumentType(String uuid) {
		Query<DocumentType> query = documentTypeReusableQuery.forCurrentThread();
		query.setParameter(0, uuid);
		return Utils.getFirst(query.list());
	}

	public DocumentTypeDao getDocumentTypeDao() {
		return daoSession.getDocumentTypeDao();
	}
	
	/**
	 * Each keyword adds an ANDed condition, so two TAG keywords keep only documents linked to both
	 * tags. Unlike the facet query, inbox documents are not excluded. The returned LazyList keeps
	 * a database cursor open until it is closed.
	 */
	public LazyList<Document> getDocumentsBySearchCriteria(List<SearchKeyword> searchCriteria, String text) {
		QueryBuilder<Document> qb = getDocumentDao().queryBuilder();
		qb.where(DocumentDao.Properties.UserId.eq(getCurrentUser().getId()));
		for (SearchKeyword keyword : searchCriteria) {
			switch (keyword.type) {
			case CATEGORY:
				qb.where(DocumentDao.Properties.Base_category.eq(keyword.key));
				break;
			case YEAR:
				qb.where(DocumentDao.Properties.Year.eq(keyword.key));
				break;
			case TYPE:
				qb.where(DocumentDao.Properties.Type.eq(keyword.key));
				break;
			case TAG:
				// The tag key is bound as a ? argument rather than written into the SQL text.
				qb.where(new WhereCondition.StringCondition(new StringBuilder()
				.append(DocumentDao.Properties.Id.columnName)
				.append(" IN (SELECT ")
				.append(DocumentTagDao.Properties.DocumentId.columnName)
				.append(" FROM ").append(DocumentTagDao.TABLENAME)
				.append(" WHERE ").append(DocumentTagDao.Properties.TagId.columnName)
				.append(" = ?)")
				.toString(), keyword.key));
				break;
			}
		}
		if (Utils.notEmpty(text)) {
			// Wraps the input in % on both sides for a substring LIKE match.
			qb.where(DocumentDao.Properties.Text.like("%" + text + "%"));
		}
		qb.orderDesc(DocumentDao.Properties.Creation_date, DocumentDao.Properties.Created);
		return qb.listLazy();
	}

	public LazyList<Document> getDocumentsLazyList(Facet facet) {
		return getDocumentsQueryBuilder(facet).listLazy();
	}
	
	public Facet getFacet(User user, String type, String key) {
		// Finds at most one facet per user, type and key, which is what updateFacet relies on to
		// avoid creating duplicates.
		Query<Facet> query = facetReusableQuery.forCurrentThread();
		query.setParameter(0, user.getId());
		query.setParameter(1, type);
		query.setParameter(2, key);
		return Utils.getFirst(query.list());
	}
	
	public FacetDao getFacetDao() {
		return daoSession.getFacetDao();
	}
	
	public List<Facet> getFacets() {
		// Returns the immutable empty list when no user is logged in.
		List<Facet> facets = Collections.emptyList();
		User currentUser = getCurrentUser();
		if (currentUser != null) {
			facets = getFacetDao().queryBuilder()
					.where(FacetDao.Properties.UserId.eq(currentUser.getId())).list();
		}
		return facets;
	}
	
	public List<Facet> getFacets(String type) {
		List<Facet> facets = Collections.emptyList();
		User currentUser = getCurrentUser();
		if (currentUser != null) {
			facets = getFacetDao().queryBuilder()
					.where(FacetDao.Properties.UserId.eq(currentUser.getId()), FacetDao.Properties.Type.eq(type)).build().list();
		}
		return facets; 
	}

	public LazyList<Document> getInboxLazyList() {
		return getInboxQueryBuilder().listLazy();
	}

	public SessionDao getSessionDao() {
		return daoSession.getSessionDao();
	}

	/**
	 * Matches on name only, across all users.
	 */
	public Tag getTag(String name) {
		Query<Tag> query = tagReusableQuery.forCurrentThread();
		query.setParameter(0, name);
		return Utils.getFirst(query.list());
	}

	public TagDao getTagDao() {
		return daoSession.getTagDao();
	}

	public User getUserByUid(String uid) {
		return Utils.getFirst(getUserDao().queryBuilder().where(UserDao.Properties.Uid.eq(uid)).limit(1).list());
	}

	public UserDao getUserDao() {
		return daoSession.getUserDao();
	}

	/**
	 * Requires a current user. It stores archive and inbox totals on the user, then recounts each
	 * facet with the same builder the document list uses. A facet whose count reaches 0 is
	 * deleted. Example: a type facet with 3 archived documents gets documentsCount 3, and once its
	 * last document is removed, the facet disappears from getFacets.
	 */
	public void updateCounters() {
		User currentUser = getCurrentUser();
		currentUser.setArchiveCount(getArchiveCount());
		currentUser.setInboxCount(getInboxCount());
		currentUser.update();

		for (Facet facet : getFacets()) {
			long count = getDocumentsCount(facet);
			if (count > 0) {
				facet.setDocumentsCount(count);
				facet.update();
			} else {
				facet.delete();
			}
		}
	}

	/**
	 * Does nothing unless a user, a non-empty type and a non-empty key are all given. A missing
	 * facet is inserted first, so the later update has a stored row to write to. The contact is
	 * set only when the facet is created. With isNewFacet, newCount grows by one, for example from
	 * 2 to 3.
	 */
	public void updateFacet(boolean isNewFacet, User user, String type, String key, Contact contact) {
		if (user != null && Utils.notEmpty(type) && Utils.notEmpty(key)) {
			Facet f = getFacet(user, type, key);
			if (f == null) {
				f = new Facet(user);
				f.setType(type);
				f.setKey(key);
				f.setContact(contact);
				getFacetDao().insert(f);
			} 

			if (isNewFacet) {
				f.setNewCount(Utils.zeroIfNull(f.getNewCount()) + 1);
				f.update();
			}
		}
	}
}
