/*
 * Represents one stored document and its links to an owning user, tags and contacts, loading each
 * related object from an attached DAO session the first time it is asked for. A DAO session must
 * be attached through __setDaoSession before any relation getter or delete, update or refresh is
 * called; otherwise those methods throw DaoException. initWithJson copies fields from a server
 * JSON object, and bindTags and bindContacts make the stored link rows match JSON arrays.
 * updateFacets adds any missing facet rows for the year, category and type. updateAndNotify saves
 * the document and broadcasts its id.
 */
package me.organize.android.model.dao;

import android.content.Intent;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.model.dao.base.BaseEntity;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Document implements BaseEntity{

    /**
     * Intent action broadcast by updateAndNotify; it is built from the fully qualified class name.
     */
    public static final String DOCUMENT_UPDATED_ACTION = Document.class.getName()+".DOCUMENT_UPDATED_ACTION";
    /**
     * Extra key under which updateAndNotify puts the document's Long id.
     */
    public static final String UPDATED_DOCUMENT_ID = Document.class.getName()+".UPDATED_DOCUMENT_ID";

    /**
     * Bit 0 of state (value 1); isAnalyzing reports false whenever it is set.
     */
    public static final int DATA_EXTRACTED = 0b1;
    /**
     * Bit 17 of state (value 131072); when it is set and bit 0 is not, isAnalyzing reports false.
     */
    public static final int DATA_ANALYZING_ABORTED = 1 << 17;
    private Long id;
    private String base_category;
    private String device;
    private Boolean details_loaded;
    private String file_path;
    private Boolean inbox;
    private String mimeType;
    private String user_notes;
    private String title;
    private String type;
    private String uuid;
    private java.util.Date changed;
    private java.util.Date created;
    private java.util.Date creation_date;
    private String year;
    /**
     * Bit flags tested by isAnalyzing; null counts as still analyzing.
     */
    private Integer state;
    private String text;
    /**
     * Foreign key of the owner; getOwner compares it with owner__resolvedKey to decide whether the
     * cached owner is stale.
     */
    private Long userId;
    /**
     * Holds the userId for which owner was last loaded or set; null means owner has never been
     * resolved.
     */
    private Long owner__resolvedKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient DocumentDao myDao;

    /**
     * Cached owner, valid only while owner__resolvedKey equals userId.
     */
    private User owner;
    /**
     * Lazily loaded link rows; null means not loaded yet, so the next getDocumentTags queries
     * again.
     */
    private List<DocumentTag> documentTags;
    private List<DocumentContact> documentContacts;


    public Document() {
    }

    public Document(Long id) {
        this.id = id;
    }

    /**
     * Starts a new document for the given user, with userId null when user is null and inbox
     * false, so isInbox returns false until changed.
     */
    public Document(User user) {
        setUserId(user != null ? user.getId() : null);
        setInbox(false);
    }

    /**
     * Full constructor; note that details_loaded comes before device in the parameters, unlike the
     * field order, so callers must pass them in this order.
     */
    public Document(Long id, String base_category, Boolean details_loaded, String device, String file_path, Boolean inbox, String mimeType, String user_notes, String title, String type, String uuid, java.util.Date changed, java.util.Date created, java.util.Date creation_date, String year, Integer state, String text, Long userId) {
        this.id = id;
        this.base_category = base_category;
        this.details_loaded = details_loaded;
        this.device = device;
        this.file_path = file_path;
        this.inbox = inbox;
        this.mimeType = mimeType;
        this.user_notes = user_notes;
        this.title = title;
        this.type = type;
        this.uuid = uuid;
        this.changed = changed;
        this.created = created;
        this.creation_date = creation_date;
        this.year = year;
        this.state = state;
        this.text = text;
        this.userId = userId;
    }

    /** Attaches this entity to a DAO session. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity; myDao then becomes null and delete, update and refresh
        // throw.
        myDao = daoSession != null ? daoSession.getDocumentDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBase_category() {
        return base_category;
    }

    public void setBase_category(String base_category) {
        this.base_category = base_category;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Boolean getDetails_loaded() {
        return details_loaded;
    }

    public void setDetails_loaded(Boolean details_loaded) {
        this.details_loaded = details_loaded;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Boolean getInbox() {
        return inbox;
    }

    public void setInbox(Boolean inbox) {
        this.inbox = inbox;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getUser_notes() {
        return user_notes;
    }

    public void setUser_notes(String user_notes) {
        this.user_notes = user_notes;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public java.util.Date getChanged() {
        return changed;
    }

    public void setChanged(java.util.Date changed) {
        this.changed = changed;
    }

    public java.util.Date getCreated() {
        return created;
    }

    public void setCreated(java.util.Date created) {
        this.created = created;
    }

    public java.util.Date getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(java.util.Date creation_date) {
        this.creation_date = creation_date;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /** To-one relationship, resolved on first access. */
    public User getOwner() {
        // Reloads whenever the key differs from the last resolved one, so changing userId through
        // setUserId makes the next call fetch the new owner.
        Long __key = this.userId;
        if (owner__resolvedKey == null || !owner__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            User ownerNew = daoSession.getUserDao().load(__key);
            // The load runs outside the lock, so two threads may both query; the lock only keeps
            // owner and its resolved key assigned as a pair.
            synchronized (this) {
                owner = ownerNew;
            	owner__resolvedKey = __key;
            }
        }
        return owner;
    }

    public void setOwner(User owner) {
        synchronized (this) {
            this.owner = owner;
            // Keeping userId and the resolved key in step means the next getOwner returns this
            // object without a query; a null owner clears userId.
            userId = owner == null ? null : owner.getId();
            owner__resolvedKey = userId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). */
    public List<DocumentTag> getDocumentTags() {
        // Check, then load outside the lock, then assign only if still null, so a list another
        // thread stored first is kept and the second result is discarded.
        if (documentTags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DocumentTag> documentTagsNew = daoSession.getDocumentTagDao()._queryDocument_DocumentTags(id);
            synchronized (this) {
                if(documentTags == null) {
                    documentTags = documentTagsNew;
                }
            }
        }
        return documentTags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDocumentTags() {
        // Called by bindTags after it inserts or deletes rows, so the cached list never hides
        // those changes.
        documentTags = null;
    }

    public List<DocumentContact> getDocumentContacts() {
        if (documentContacts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<DocumentContact> documentContactsNew = daoSession.getDocumentContactDao()._queryDocument_DocumentContacts(id);
            synchronized (this) {
                if(documentContacts == null) {
                    documentContacts = documentContactsNew;
                }
            }
        }
        return documentContacts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDocumentContacts() {
        // Called by bindContacts after reconciliation for the same reason.
        documentContacts = null;
    }

    /** Deletes this entity. Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Updates this entity. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * updates the document and notifies listeners
     */
    public void updateAndNotify() {
        // update runs first; if it throws DaoException because the entity is detached, no
        // broadcast is sent.
        update();

        Intent i = new Intent(DOCUMENT_UPDATED_ACTION);
        i.putExtra(UPDATED_DOCUMENT_ID, id);
        // Sent through the context returned by Utils.getContext, to any receiver registered for
        // DOCUMENT_UPDATED_ACTION.
        Utils.getContext().sendBroadcast(i);
    }

    /** Reloads this entity. Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void initWithJson(JSONObject document) throws JSONException {
        // uuid is the only required key: getString throws JSONException when it is missing, and no
        // field has been changed by then.
        setUuid(document.getString(DocumentDao.Properties.Uuid.name));

        // Dates are replaced only when the string is non-empty, so a partial JSON object leaves
        // earlier values in place.
        String created = document.optString(DocumentDao.Properties.Created.name);
        if (Utils.notEmpty(created)) setCreated(Utils.parseServerDate(created));

        String changed = document.optString(DocumentDao.Properties.Changed.name);
        if (Utils.notEmpty(changed)) setChanged(Utils.parseServerDate(changed));

        // Title and notes use a null fallback, so they are left unchanged when the key is absent,
        // yet may be set to an empty string when the key is present.
        String title = document.optString(DocumentDao.Properties.Title.name, null);
        if (title != null) setTitle(title);

        String user_notes = document.optString(DocumentDao.Properties.User_notes.name, null);
        if (user_notes != null) setUser_notes(user_notes);

        JSONObject data_fileinfo = document.optJSONObject("data_fileinfo");
        // optString without a fallback yields an empty string when "type" is missing, so mimeType
        // may become empty rather than staying unchanged.
        if (data_fileinfo != null)
            setMimeType(data_fileinfo.optString("type"));

        JSONArray flags = document.optJSONArray("flags");
        // inbox is touched only when a flags array is present; it becomes true only if that array
        // contains "inbox".
        if (flags != null)
            setInbox(Utils.jsonArrayContains(flags, "inbox"));

        JSONObject data_user_data = document.optJSONObject("data_user_data");
        if (data_user_data != null) {
            JSONObject dates = data_user_data.optJSONObject("dates");
            if (dates != null) {
                String creation_date = dates.optString(DocumentDao.Properties.Creation_date.name);
                // Whenever a dates object is present, creation_date is overwritten with whatever
                // parseServerDate returns, even for an empty string; year is derived only from a
                // non-null date and is otherwise left as it was.
                setCreation_date(Utils.parseServerDate(creation_date));
                if (getCreation_date() != null)
                    setYear(Utils.getYearDateFormat().format(getCreation_date()));
            }

            JSONObject base_categories = data_user_data.optJSONObject("base_categories");
            // Category and type are read from the "value" field of their objects and may become
            // empty strings, which the defaults below then replace.
            if (base_categories != null)
                setBase_category(base_categories.optString("value"));

            JSONObject type = data_user_data.optJSONObject("type");
            if (type != null)
                setType(type.optString("value"));
        }

        String state = document.optString("state");
        // state is set only for a non-empty string that Utils.stringIsNumber accepts; otherwise
        // the old state is kept.
        if (Utils.notEmpty(state) && Utils.stringIsNumber(state))
            setState(Integer.parseInt(state));

        if (Utils.notEmpty(document.optString("text")))
            setText(document.optString("text"));

        // Defaults are applied last, so they cover values absent from both the old entity and the
        // JSON; for example, with no base_categories object and no prior value, base_category
        // becomes "CAT_6".
        if (Utils.isEmpty(getBase_category()))
            setBase_category("CAT_6");

        if (Utils.isEmpty(getType()))
            setType("TYPE_SONSTIGE");
    }

    /**
     * Makes the document's tag links match the array of tag names: every existing link starts as a
     * delete candidate, and a name matched to an existing link moves that link to the keep list.
     * An unknown name creates a Tag for user, and any name without a link gets a new DocumentTag.
     * For example, with links to A and B and JSON ["B","C"] where C is unknown, B is kept, C is
     * created and linked, and A's link is deleted. A null array changes nothing; an empty array
     * deletes every link.
     */
    public void bindTags(JSONArray jsonTags, DatabaseManager dbManager, User user) {
        if (jsonTags == null) return;
        List<DocumentTag> documentTagsToDelete = dbManager.getDocumentTags(this);
        List<DocumentTag> documentTagsToKeep = null;
        for (int j = 0; j < jsonTags.length(); j++) {
            String jsonTag = jsonTags.optString(j);
            // Empty entries are skipped and neither create a tag nor keep a link.
            if (Utils.notEmpty(jsonTag)) {
                Tag tag = dbManager.getTag(jsonTag);
                DocumentTag documentTag = null;
                if (tag != null) {
                    // Only rows that were already loaded as candidates are searched, so a Tag that
                    // exists but has no link falls through to the insert below.
                    for (DocumentTag tmpDocumentTag : documentTagsToDelete) {
                        if (tag.equals(tmpDocumentTag.getTag())) {
                            documentTag = tmpDocumentTag;
                            if (documentTagsToKeep == null)
                                documentTagsToKeep = new ArrayList<>();
                            documentTagsToKeep.add(documentTag);
                            break;
                        }
                    }
                } else {
                    tag = new Tag(user);
                    tag.setName(jsonTag);
                    dbManager.getTagDao().insert(tag);
                }
                if (documentTag == null) { // a new connection between tag and document
                    documentTag = new DocumentTag(user);
                    documentTag.setDocument(this);
                    documentTag.setTag(tag);
                    dbManager.getDocumentTagDao().insert(documentTag);
                }
            }
        }
        // emptyIfNull covers the case where nothing was kept and the keep list was never created,
        // in which case every old link is deleted.
        documentTagsToDelete.removeAll(Utils.emptyIfNull(documentTagsToKeep));
        for (DocumentTag documentTag : documentTagsToDelete)
            documentTag.delete();
        // Clears the cached list so the next getDocumentTags returns the rows inserted above.
        resetDocumentTags();
    }

    /**
     * Uses the same steps as bindTags, but each entry is either a contact uuid string or an object
     * with "contact_uuid" and an optional embedded "contact" whose "label" becomes the contact's
     * name. New contacts are created for user with that uuid as their uid.
     */
    public void bindContacts(JSONArray jsonContacts, DatabaseManager dbManager, User user) {
        if (jsonContacts == null) return;
        List<DocumentContact> documentContactsToDelete = dbManager.getDocumentContacts(this);
        List<DocumentContact> documentContactsToKeep = null;
        for (int j = 0; j < jsonContacts.length(); j++) {
            String jsonContact = null;
            Object obj = jsonContacts.opt(j);
            // A string entry wins; entries that are neither string nor object, such as numbers,
            // leave jsonContact null and are skipped.
            if (obj instanceof String)
                jsonContact = (String) obj;
            JSONObject jsonObject = null;
            if (jsonContact == null && obj instanceof JSONObject) {
                jsonObject = (JSONObject) obj;
                jsonContact = jsonObject.optString("contact_uuid");
            }
            if (Utils.notEmpty(jsonContact)) {
                Contact contact = dbManager.getContact(jsonContact);
                DocumentContact documentContact = null;
                if (contact != null) {
                    for (DocumentContact tmpDocumentContact : documentContactsToDelete) {
                        if (contact.equals(tmpDocumentContact.getContact())) {
                            documentContact = tmpDocumentContact;
                            if (documentContactsToKeep == null)
                                documentContactsToKeep = new ArrayList<>();
                            documentContactsToKeep.add(documentContact);
                            break;
                        }
                    }
                } else {
                    // a new contact
                    contact = new Contact(user);
                    contact.setUid(jsonContact);
                    dbManager.getContactDao().insert(contact);
                }
                // When the entry is an object with an embedded contact, the name is overwritten
                // for existing and newly inserted contacts alike and saved at once.
                if (contact != null && jsonObject != null) {
                    JSONObject jsonEmbeddedContact = jsonObject.optJSONObject("contact");
                    if (jsonEmbeddedContact != null) {
                        contact.setName(jsonEmbeddedContact.optString("label"));
                        contact.update();
                    }
                }
                if (documentContact == null) { // a new connection between contact and document
                    documentContact = new DocumentContact(user);
                    documentContact.setDocument(this);
                    documentContact.setContact(contact);
                    dbManager.getDocumentContactDao().insert(documentContact);
                }
            }
        }
        // As in bindTags, the rows left as candidates are links no longer listed in the JSON, and
        // they are deleted.
        documentContactsToDelete.removeAll(Utils.emptyIfNull(documentContactsToKeep));
        for (DocumentContact documentContact : documentContactsToDelete)
            documentContact.delete();
        resetDocumentContacts();
    }

    public boolean isDetailsLoaded() {
        // A null details_loaded counts as false.
        return Utils.falseIfNull(details_loaded);
    }

    public boolean isInbox() {
        // A null inbox counts as false, matching isDetailsLoaded.
        return inbox != null && inbox;
    }

    /**
     * Inserts a facet for the year, base category and type when that value is non-empty and no
     * facet with the same type and key exists for user. Inbox documents add no facets at all.
     * Facets are only added here and never removed.
     */
    public void updateFacets(DatabaseManager dbManager, User user) {
        if (isInbox()) return; // don't take into account facets from inbox
        Facet facet;
        if (Utils.notEmpty(getYear()) && dbManager.getFacet(user, "document_year", getYear()) == null) {
            facet = new Facet(user);
            facet.setType("document_year");
            facet.setKey(getYear());
            dbManager.getFacetDao().insertOrReplace(facet);
        }
        if (Utils.notEmpty(getBase_category()) && dbManager.getFacet(user, "base_categories", getBase_category()) == null) {
            facet = new Facet(user);
            facet.setType("base_categories");
            facet.setKey(getBase_category());
            dbManager.getFacetDao().insertOrReplace(facet);
        }
        if (Utils.notEmpty(getType()) && dbManager.getFacet(user, "type", getType()) == null) {
            facet = new Facet(user);
            facet.setType("type");
            facet.setKey(getType());
            dbManager.getFacetDao().insertOrReplace(facet);
        }
    }

    /**
     * Joins the linked contacts' names with ", ", for example "A, B", and returns null when there
     * are none. The list is loaded first, so a detached entity throws DaoException.
     */
    public String getContactNames() {
        List<DocumentContact> documentContactList = getDocumentContacts();
        if (documentContactList != null && documentContactList.size() != 0) {
            StringBuilder contactsBuilder = new StringBuilder();
            for (DocumentContact documentContact : documentContactList) {
                if (contactsBuilder.length() > 0)
                    contactsBuilder.append(", ");
                // StringBuilder writes a null name as the text "null".
                contactsBuilder.append(documentContact.getContact().getName());
            }
            return contactsBuilder.toString();
        }
        return null;
    }

    /**
     * Returns true while analysis is still running. The extracted bit is tested before the aborted
     * bit: state null or 0 gives true, 1 gives false, 131072 gives false, and 131073 gives false.
     */
    public boolean isAnalyzing() {
        if (getState() == null) return true;
        boolean dataAnalyzed = (DATA_EXTRACTED & getState()) != 0;
        if (dataAnalyzed) return false;
        boolean dataAnalyzingAborted = (DATA_ANALYZING_ABORTED & getState()) != 0;
        return !dataAnalyzingAborted;
    }

    /**
     * Compares every field except state and text, including the session, DAO and cached relations.
     * As a result, the same row loaded in two sessions, or before and after its tags are loaded,
     * compares unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Document document = (Document) o;

        if (base_category != null ? !base_category.equals(document.base_category) : document.base_category != null)
            return false;
        if (changed != null ? !changed.equals(document.changed) : document.changed != null)
            return false;
        if (created != null ? !created.equals(document.created) : document.created != null)
            return false;
        if (creation_date != null ? !creation_date.equals(document.creation_date) : document.creation_date != null)
            return false;
        if (daoSession != null ? !daoSession.equals(document.daoSession) : document.daoSession != null)
            return false;
        if (details_loaded != null ? !details_loaded.equals(document.details_loaded) : document.details_loaded != null)
            return false;
        if (device != null ? !device.equals(document.device) : document.device != null)
            return false;
        if (documentContacts != null ? !documentContacts.equals(document.documentContacts) : document.documentContacts != null)
            return false;
        if (documentTags != null ? !documentTags.equals(document.documentTags) : document.documentTags != null)
            return false;
        if (file_path != null ? !file_path.equals(document.file_path) : document.file_path != null)
            return false;
        if (id != null ? !id.equals(document.id) : document.id != null)
            return false;
        if (inbox != null ? !inbox.equals(document.inbox) : document.inbox != null)
            return false;
        if (mimeType != null ? !mimeType.equals(document.mimeType) : document.mimeType != null)
            return false;
        if (myDao != null ? !myDao.equals(document.myDao) : document.myDao != null)
            return false;
        if (owner != null ? !owner.equals(document.owner) : document.owner != null)
            return false;
        if (owner__resolvedKey != null ? !owner__resolvedKey.equals(document.owner__resolvedKey) : document.owner__resolvedKey != null)
            return false;
        if (title != null ? !title.equals(document.title) : document.title != null)
            return false;
        if (type != null ? !type.equals(document.type) : document.type != null)
            return false;
        if (userId != null ? !userId.equals(document.userId) : document.userId != null)
            return false;
        if (user_notes != null ? !user_notes.equals(document.user_notes) : document.user_notes != null)
            return false;
        if (uuid != null ? !uuid.equals(document.uuid) : document.uuid != null)
            return false;
        if (year != null ? !year.equals(document.year) : document.year != null)
            return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal objects hash equally. Because the lazy caches are
     * included, the hash changes once relations load, so a document should not stay in a hash set
     * or map across such loads.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (base_category != null ? base_category.hashCode() : 0);
        result = 31 * result + (details_loaded != null ? details_loaded.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (file_path != null ? file_path.hashCode() : 0);
        result = 31 * result + (inbox != null ? inbox.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (user_notes != null ? user_notes.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (changed != null ? changed.hashCode() : 0);
        result = 31 * result + (created != null ? created.hashCode() : 0);
        result = 31 * result + (creation_date != null ? creation_date.hashCode() : 0);
        result = 31 * result + (year != null ? year.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (daoSession != null ? daoSession.hashCode() : 0);
        result = 31 * result + (myDao != null ? myDao.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (owner__resolvedKey != null ? owner__resolvedKey.hashCode() : 0);
        result = 31 * result + (documentTags != null ? documentTags.hashCode() : 0);
        result = 31 * result + (documentContacts != null ? documentContacts.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Lists only plain columns and skips state, text and every relation, so printing never
        // triggers a lazy query.
        return "Document{" +
                "id=" + id +
                ", base_category='" + base_category + '\'' +
                ", device='" + device + '\'' +
                ", details_loaded=" + details_loaded +
                ", file_path='" + file_path + '\'' +
                ", inbox=" + inbox +
                ", mimeType='" + mimeType + '\'' +
                ", user_notes='" + user_notes + '\'' +
                ", title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", uuid='" + uuid + '\'' +
                ", changed=" + changed +
                ", created=" + created +
                ", creation_date=" + creation_date +
                ", year='" + year + '\'' +
                ", userId=" + userId +
                '}';
    }
}
