/*
 * A plain tag record holding an id, a name and the owning userId, stored by TagDao, with a check
 * on names that marks system tags.
 */
package me.organize.android.model.dao;

/**
 * A tag of the user's documents.
 */
public class Tag {

    private Long id;
    private String name;
    private Long userId;

    /**
     * A null user leaves userId null.
     */
    public Tag(User user) {
        setUserId(user != null ? user.getId() : null);
    }

    public Tag(Long id, String name, Long userId) {
        this.id = id;
        this.name = name;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    /**
     * System tags are the server's own, named with the "ome:" prefix in any case. A null name is
     * not one.
     */
    public static boolean isSystemTag(String name) {
        // regionMatches with ignoreCase true compares the first four characters, so "OME:x" and
        // "ome:y" both match and a name shorter than four characters never does.
        return name != null && name.regionMatches(true, 0, "ome:", 0, 4);
    }
}
