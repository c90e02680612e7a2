/*
 * An entity for one CATEGORY row, persisted by CategoryDao. It is filled either from the database
 * through the all-columns constructor or from server JSON through initWithJson. Construction from
 * a User records only the owner's id, and uuid, title and style are set later from JSON.
 */
package me.organize.android.model.dao;

import me.organize.android.model.dao.base.BaseEntity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A folder (base category) of documents, keyed by uuid.
 */
public class Category implements BaseEntity {

    private Long id;
    private String uuid;
    private String title;
    private String style;
    private Long userId;

    /**
     * A null user leaves userId null.
     */
    public Category(User user) {
        setUserId(user != null ? user.getId() : null);
    }

    public Category(Long id, String uuid, String title, String style, Long userId) {
        this.id = id;
        this.uuid = uuid;
        this.title = title;
        this.style = style;
        this.userId = userId;
    }

    @Override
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

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * Fills uuid, title and style from a category object of the server, whose keys are the
     * property names. The uuid is required.
     */
    @Override
    public void initWithJson(JSONObject json) throws JSONException {
        // getString throws JSONException when uuid is missing, so a category without one is
        // rejected, while optString for title and style never throws. The id and userId are left
        // untouched, so refilling an existing entity keeps its row and its owner.
        setUuid(json.getString(CategoryDao.Properties.Uuid.name));
        setTitle(json.optString(CategoryDao.Properties.Title.name));
        setStyle(json.optString(CategoryDao.Properties.Style.name));
    }
}
