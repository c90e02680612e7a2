/*
 * Builds and runs a grouped SQLite query that suggests up to four keywords of one kind (category,
 * document type, year or tag), ranked by how many documents match; for free text it just returns
 * the typed text as one keyword. The constructor picks tables, selected columns and join
 * conditions for the kind and adds a current-user condition. loadKeywords then appends conditions
 * for already-chosen filters and the typed text, joins them with AND, and turns cursor rows into
 * SearchKeyword objects, dropping ones already chosen. The clause and argument lists live in the
 * instance and are only appended to, so conditions added by one loadKeywords call stay for later
 * calls on the same loader.
 */
package me.organize.android.view.adapters.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.organize.android.model.dao.CategoryDao;
import me.organize.android.model.dao.DocumentDao;
import me.organize.android.model.dao.DocumentTagDao;
import me.organize.android.model.dao.DocumentTypeDao;
import me.organize.android.model.dao.TagDao;
import me.organize.android.model.dao.User;
import me.organize.android.model.manager.DatabaseManager;
import me.organize.android.utils.Utils;

public class SearchKeywordsLoader {
    /**
     * These aliases are written into the SQL and also used to find the cursor columns, so the
     * query and the row mapping depend on the same strings.
     */
    private static final String COUNT_COLUMN = "COUNT_COLUMN";
    private static final String TITLE_COLUMN = "TITLE_COLUMN";
    private static final String KEY_COLUMN = "KEY_COLUMN";
    /**
     * Keeps only groups with at least one document.
     */
    private static final String HAVING = COUNT_COLUMN + " > 0";
    private static final String ORDER_BY = COUNT_COLUMN + " DESC";
    /**
     * Grouping on title and key makes each distinct category, type, year or tag one row, with
     * COUNT(*) giving its document count.
     */
    private static final String GROUP_BY = TITLE_COLUMN + ", " + KEY_COLUMN;
    /**
     * SQLiteQueryBuilder takes the limit as a string, so this is "4".
     */
    private static final String LIMIT = "" + 4;

    private List<String> columnsList;
    /**
     * Clauses and arguments are parallel: every "?" in a clause added here needs one argument
     * added to whereArgsList in the same order, or values bind to the wrong placeholders.
     */
    private List<String> whereClausesList;
    private List<String> whereArgsList;
    /**
     * The tables become a comma-separated FROM list, so they are cross-joined and the WHERE
     * clauses supply the join conditions; a set keeps a table from being listed twice.
     */
    private Set<String> tablesSet = new HashSet<>();
    private SearchKeyword.Type filterType;

    public SearchKeywordsLoader(SearchKeyword.Type filterType) {
        columnsList = new ArrayList<>();
        whereClausesList = new ArrayList<>();
        whereArgsList = new ArrayList<>();
        this.filterType = filterType;
        tablesSet.add("DOCUMENT");

        // SEARCH_TEXT has no case, leaving only DOCUMENT and no columns; loadKeywords never runs
        // the query for that kind.
        switch (filterType) {
            case CATEGORY:
                tablesSet.add("CATEGORY");
                columnsList.add("CATEGORY." + CategoryDao.Properties.Title.columnName + " AS " + TITLE_COLUMN);
                columnsList.add("DOCUMENT." + DocumentDao.Properties.Base_category.columnName + " AS " + KEY_COLUMN);
                columnsList.add("COUNT(*) AS " + COUNT_COLUMN);
                // Joins each document to its base category so the category title can be shown
                // while the document's category value serves as the key.
                whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Base_category.columnName + " = " +
                                     "CATEGORY." + CategoryDao.Properties.Uuid.columnName);
                break;

            case TYPE:
                tablesSet.add("DOCUMENT_TYPE");
                columnsList.add("DOCUMENT_TYPE." + DocumentTypeDao.Properties.Title.columnName + " AS " + TITLE_COLUMN);
                columnsList.add("DOCUMENT." + DocumentDao.Properties.Type.columnName + " AS " + KEY_COLUMN);
                columnsList.add("COUNT(*) AS " + COUNT_COLUMN);
                whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Type.columnName + " = " +
                                     "DOCUMENT_TYPE." + DocumentTypeDao.Properties.Uuid.columnName);

                break;

            case YEAR:
                // A year has no lookup table, so the year value is both the title and the key.
                columnsList.add("DOCUMENT." + DocumentDao.Properties.Year.columnName + " AS " + TITLE_COLUMN);
                columnsList.add("DOCUMENT." + DocumentDao.Properties.Year.columnName + " AS " + KEY_COLUMN);
                columnsList.add("COUNT(*) AS " + COUNT_COLUMN);
                // Without this, documents with no year would form a group with a null title and
                // key.
                whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Year.columnName + " IS NOT NULL");
                break;

            case TAG:
                tablesSet.add("DOCUMENT_TAG");
                tablesSet.add("TAG");
                columnsList.add("TAG." + TagDao.Properties.Name.columnName + " AS " + TITLE_COLUMN);
                // Tags reach documents through the DOCUMENT_TAG link table, so both tag and
                // link-table conditions are needed below.
                columnsList.add("DOCUMENT_TAG." + DocumentTagDao.Properties.TagId.columnName + " AS " + KEY_COLUMN);
                columnsList.add("COUNT(*) AS " + COUNT_COLUMN);
                whereClausesList.add("DOCUMENT_TAG." + DocumentTagDao.Properties.TagId.columnName + " = " +
                                     "TAG." + TagDao.Properties.Id.columnName);
                whereClausesList.add("DOCUMENT." + (DocumentDao.Properties.Id.columnName + " = " +
                                                    "DOCUMENT_TAG." + DocumentTagDao.Properties.DocumentId.columnName));
                //leave out tags whose title has the "ome:" prefix
                whereClausesList.add("UPPER(" + TITLE_COLUMN + ") NOT LIKE ?");
                // Gives the pattern "OME:%", matched against the upper-cased title, so the prefix
                // test ignores case.
                whereArgsList.add("ome:".toUpperCase() + "%");
                break;
        }

        // With no current user no user condition is added and documents of every user are counted.
        final User user = DatabaseManager.getInstance().getCurrentUser();
        if (user != null) {
            whereClausesList.add("DOCUMENT." + DocumentDao.Properties.UserId.columnName + " = ?");
            whereArgsList.add(String.valueOf(user.getId()));
        }
    }

    /**
     * Each already-chosen keyword narrows the set of documents counted, so suggestions only
     * reflect documents that match every existing filter. Keys are bound as arguments, never
     * pasted into the SQL.
     */
    private void addFilters(List<SearchKeyword> filters) {
        for (SearchKeyword keyword : Utils.emptyIfNull(filters)) {
            switch (keyword.type) {
                case CATEGORY:
                    whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Base_category.columnName + " = ?");
                    whereArgsList.add(keyword.key);
                    break;

                case TYPE:
                    whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Type.columnName + " = ?");
                    whereArgsList.add(keyword.key);
                    break;

                case YEAR:
                    whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Year.columnName + " = ?");
                    whereArgsList.add(keyword.key);
                    break;

                case TAG:
                    // A subquery rather than a join, so it works alongside the DOCUMENT_TAG join
                    // the TAG loader already uses for its own rows.
                    whereClausesList.add("DOCUMENT." + DocumentDao.Properties.Id.columnName + " IN (" +
                                         "SELECT " + "DOCUMENT_TAG." + DocumentTagDao.Properties.DocumentId.columnName +
                                         " FROM " + "DOCUMENT_TAG" +
                                         " WHERE " + "DOCUMENT_TAG." + DocumentTagDao.Properties.TagId.columnName +
                                         " = ?)");
                    whereArgsList.add(keyword.key);
                    break;

                // Typed text is applied through addSearchString, not as a filter.
                case SEARCH_TEXT:
                    break;
            }
        }
    }

    /**
     * Adds a case-insensitive substring match on the suggestion title, only when Utils.notEmpty
     * accepts the text; for example "tax" binds "%TAX%".
     */
    private void addSearchString(String s) {
        if (Utils.notEmpty(s)) {
            whereClausesList.add("UPPER(" + TITLE_COLUMN + ") LIKE ?");
            whereArgsList.add("%" + s.toUpperCase() + "%");
        }
    }

    /**
     * Puts the separator only between items: ["a", "b"] with " AND " gives "a AND b", one item
     * gives just that item, and an empty collection gives "".
     */
    private String collectionToString(Collection<String> strings, String separator) {
        final StringBuilder joined = new StringBuilder();
        for (String item : strings) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(item);
        }
        return joined.toString();
    }

    /**
     * Returns false when a chosen keyword has the same type and key; the title is not compared
     * here, unlike SearchKeyword.equals.
     */
    private boolean keywordUnused(List<SearchKeyword> alreadySelected, SearchKeyword keyword) {
        for (SearchKeyword k : Utils.emptyIfNull(alreadySelected)) {
            if (k.type.equals(keyword.type) &&
                k.key.equals(keyword.key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For example, a CATEGORY loader for user 7, with year 2020 already chosen and "tax" typed,
     * ends up with the category join, then "user = ?", "year = ?" and "UPPER(TITLE_COLUMN) LIKE
     * ?", bound to "7", "2020" and "%TAX%" in that order.
     */
    public List<SearchKeyword> loadKeywords(List<SearchKeyword> alreadySelected, String searchString) {
        List<SearchKeyword> list;

        if (filterType == SearchKeyword.Type.SEARCH_TEXT) {
            // Free text with nothing typed produces no suggestion.
            if (!Utils.notEmpty(searchString)) {
                return Collections.emptyList();
            }
            SearchKeyword keyword = new SearchKeyword();
            keyword.type = filterType;
            keyword.title = searchString;
            keyword.searchString = searchString;
            // The single free-text keyword has no key and a count of 0; Arrays.asList returns a
            // fixed-size list.
            list = Arrays.asList(keyword);
        } else {
            // Filters go before the search string so their arguments follow the constructor's
            // arguments in the same order as their clauses.
            addFilters(alreadySelected);
            addSearchString(searchString);

            final String[] columns = columnsList.toArray(new String[columnsList.size()]);
            final String clause = collectionToString(whereClausesList, " AND ");
            final String[] whereArgs = whereArgsList.toArray(new String[whereArgsList.size()]);
            // Logs the columns, the joined clause and the arguments.
            Utils.debug(columnsList + " " + clause + " " + whereArgsList);

            final SQLiteDatabase db = DatabaseManager.getInstance().getDb();
            SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
            qBuilder.setTables(collectionToString(tablesSet, ", "));
            Cursor cursor = qBuilder.query(
                    db,
                    columns,
                    clause,
                    whereArgs,
                    GROUP_BY,
                    HAVING,
                    ORDER_BY,
                    LIMIT);

            list = new ArrayList<>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column indexes are looked up once by alias, before the loop.
                    final int TITLE_COLUMN_INDEX = cursor.getColumnIndex(TITLE_COLUMN);
                    final int KEY_COLUMN_INDEX = cursor.getColumnIndex(KEY_COLUMN);
                    final int COUNT_COLUMN_INDEX = cursor.getColumnIndex(COUNT_COLUMN);
                    do {
                        SearchKeyword keyword = new SearchKeyword();
                        keyword.type = filterType;
                        keyword.title = cursor.getString(TITLE_COLUMN_INDEX);
                        keyword.key = cursor.getString(KEY_COLUMN_INDEX);
                        keyword.count = cursor.getLong(COUNT_COLUMN_INDEX);
                        keyword.searchString = searchString;
                        // LIMIT is applied in SQL before this check, so when some of the top four
                        // are already chosen the list holds fewer than four.
                        if (keywordUnused(alreadySelected, keyword)) {
                            list.add(keyword);
                        }
                    } while (cursor.moveToNext());
                }
                // Closed only when the query returned a cursor, after all rows are read.
                cursor.close();
            }
        }
        return list;
    }
}
