/*
 * A plain mutable bean for one row of the API_INFO table, built by ApiInfoDao through the
 * all-columns constructor or the setters. A null id marks a row not yet inserted and lets SQLite
 * assign one.
 */
package me.organize.android.model.dao;

/**
 * The server endpoint from /apiinfo (a single row).
 */
public class ApiInfo {

    private Long id;
    private String endpoint;
    private String version;

    public ApiInfo() {
    }

    public ApiInfo(Long id, String endpoint, String version) {
        this.id = id;
        this.endpoint = endpoint;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
