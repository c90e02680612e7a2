/*
 * Holds a document type: a uuid key, a display title and the owning user's id, as stored by
 * DocumentTypeDao. It has no session or relations.
 */
package me.organize.android.model.dao;

/**
 * A document type (uuid is the TYPE_ key) with its title.
 */
public class DocumentType {

    private Long id;
    private String uuid;
    private String title;
    private Long userId;

    /**
     * A null user leaves userId null.
     */
    public DocumentType(User user) {
        // Only the user's id is copied; id, uuid and title start out null.
        setUserId(user != null ? user.getId() : null);
    }

    public DocumentType(Long id, String uuid, String title, Long userId) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
