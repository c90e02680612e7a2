/*
 * Builds one data access object per entity table from a shared map of table configurations and
 * lets callers get each of them from one object. The constructor clones every configuration, gives
 * the clone an identity scope of the requested type, builds the matching DAO from that clone, and
 * then registers each DAO under its entity class with the base session. The configuration fields
 * and the DAOs share these scopes: clear() empties them through the configurations, and the DAOs
 * look up entities in the same scopes. The getters return the instances built once in the
 * constructor.
 */
package me.organize.android.model.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * holds the daos of one session, each with its own identity scope
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session clones of the shared configurations; each one holds the identity scope that its
     * DAO and clear() both use.
     */
    private final DaoConfig sessionDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig contactDaoConfig;
    private final DaoConfig facetDaoConfig;
    private final DaoConfig documentDaoConfig;
    private final DaoConfig tagDaoConfig;
    private final DaoConfig categoryDaoConfig;
    private final DaoConfig apiInfoDaoConfig;
    private final DaoConfig documentTypeDaoConfig;
    private final DaoConfig documentTagDaoConfig;
    private final DaoConfig documentContactDaoConfig;

    /**
     * Built once in the constructor and never replaced, so every getter call returns the same
     * instance for the life of the session.
     */
    private final SessionDao sessionDao;
    private final UserDao userDao;
    private final ContactDao contactDao;
    private final FacetDao facetDao;
    private final DocumentDao documentDao;
    private final TagDao tagDao;
    private final CategoryDao categoryDao;
    private final ApiInfoDao apiInfoDao;
    private final DocumentTypeDao documentTypeDao;
    private final DocumentTagDao documentTagDao;
    private final DocumentContactDao documentContactDao;

    /**
     * The map must hold an entry for each of the eleven DAO classes; a missing key makes get
     * return null and the clone call throw NullPointerException, leaving no session.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?,
            ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope keeps the scope on this session's own configuration
        // object, so sessions built from the same map do not share one scope through that object.
        sessionDaoConfig = daoConfigMap.get(SessionDao.class).clone();
        sessionDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        contactDaoConfig = daoConfigMap.get(ContactDao.class).clone();
        contactDaoConfig.initIdentityScope(type);

        facetDaoConfig = daoConfigMap.get(FacetDao.class).clone();
        facetDaoConfig.initIdentityScope(type);

        documentDaoConfig = daoConfigMap.get(DocumentDao.class).clone();
        documentDaoConfig.initIdentityScope(type);

        tagDaoConfig = daoConfigMap.get(TagDao.class).clone();
        tagDaoConfig.initIdentityScope(type);

        categoryDaoConfig = daoConfigMap.get(CategoryDao.class).clone();
        categoryDaoConfig.initIdentityScope(type);

        apiInfoDaoConfig = daoConfigMap.get(ApiInfoDao.class).clone();
        apiInfoDaoConfig.initIdentityScope(type);

        documentTypeDaoConfig = daoConfigMap.get(DocumentTypeDao.class).clone();
        documentTypeDaoConfig.initIdentityScope(type);

        documentTagDaoConfig = daoConfigMap.get(DocumentTagDao.class).clone();
        documentTagDaoConfig.initIdentityScope(type);

        documentContactDaoConfig = daoConfigMap.get(DocumentContactDao.class).clone();
        documentContactDaoConfig.initIdentityScope(type);

        // Each DAO is built only after its configuration has its scope, since the configuration is
        // passed in here; passing this links each DAO back to the session.
        sessionDao = new SessionDao(sessionDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        contactDao = new ContactDao(contactDaoConfig, this);
        facetDao = new FacetDao(facetDaoConfig, this);
        documentDao = new DocumentDao(documentDaoConfig, this);
        tagDao = new TagDao(tagDaoConfig, this);
        categoryDao = new CategoryDao(categoryDaoConfig, this);
        apiInfoDao = new ApiInfoDao(apiInfoDaoConfig, this);
        documentTypeDao = new DocumentTypeDao(documentTypeDaoConfig, this);
        documentTagDao = new DocumentTagDao(documentTagDaoConfig, this);
        documentContactDao = new DocumentContactDao(documentContactDaoConfig, this);

        // Registering by entity class lets the base session's generic methods, which take an
        // entity or its class, find the DAO for it; these run only after every DAO exists.
        registerDao(Session.class, sessionDao);
        registerDao(User.class, userDao);
        registerDao(Contact.class, contactDao);
        registerDao(Facet.class, facetDao);
        registerDao(Document.class, documentDao);
        registerDao(Tag.class, tagDao);
        registerDao(Category.class, categoryDao);
        registerDao(ApiInfo.class, apiInfoDao);
        registerDao(DocumentType.class, documentTypeDao);
        registerDao(DocumentTag.class, documentTagDao);
        registerDao(DocumentContact.class, documentContactDao);
    }

    /**
     * Empties only the identity scopes and leaves the database alone, so the next loads read rows
     * again instead of returning objects already held in a scope.
     */
    public void clear() {
        sessionDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        contactDaoConfig.getIdentityScope().clear();
        facetDaoConfig.getIdentityScope().clear();
        documentDaoConfig.getIdentityScope().clear();
        tagDaoConfig.getIdentityScope().clear();
        categoryDaoConfig.getIdentityScope().clear();
        apiInfoDaoConfig.getIdentityScope().clear();
        documentTypeDaoConfig.getIdentityScope().clear();
        documentTagDaoConfig.getIdentityScope().clear();
        documentContactDaoConfig.getIdentityScope().clear();

    }

    /**
     * Every getter below returns the DAO stored in its field during construction, so repeated
     * calls return the same object.
     */
    public ApiInfoDao getApiInfoDao() {
        return apiInfoDao;
    }

    public CategoryDao getCategoryDao() {
        return categoryDao;
    }

    public ContactDao getContactDao() {
        return contactDao;
    }

    public DocumentContactDao getDocumentContactDao() {
        return documentContactDao;
    }

    public DocumentDao getDocumentDao() {
        return documentDao;
    }

    public DocumentTagDao getDocumentTagDao() {
        return documentTagDao;
    }

    public DocumentTypeDao getDocumentTypeDao() {
        return documentTypeDao;
    }

    public FacetDao getFacetDao() {
        return facetDao;
    }

    public SessionDao getSessionDao() {
        return sessionDao;
    }

    public TagDao getTagDao() {
        return tagDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }
}
