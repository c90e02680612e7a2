/*
 * Holds one search suggestion or chosen filter: its kind, the key used in queries, the display
 * title, a document count and the text typed when it was made. Equality and hashing use only kind,
 * title and key, so count and searchString never affect whether two keywords match.
 */
package me.organize.android.view.adapters.search;

public class SearchKeyword {
    public String key;
    public Type type;
    public long count;
    public String title;
    public String searchString;


    public enum Type {
        SEARCH_TEXT,
        CATEGORY,
        TYPE,
        YEAR,
        TAG
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchKeyword that = (SearchKeyword) o;

        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return type == that.type;

    }

    @Override
    public int hashCode() {
        // Combines exactly the three fields equals compares, so equal keywords get equal hashes in
        // sets and maps.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }
}
