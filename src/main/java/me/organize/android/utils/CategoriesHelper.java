/*
 * Holds the keys of the default categories and document types, and maps a category key to its icon
 * drawable by its position in the category list.
 */
package me.organize.android.utils;

import java.util.Arrays;
import java.util.List;

/**
 * The default categories and document types every user has. Their keys name the string
 * resources with their titles.
 */
public final class CategoriesHelper {

    /**
     * Order matters here: position i matches CATEGORY_ICONS[i], so the two lists must change
     * together.
     */
    public static final List<String> DEFAULT_CATEGORIES = Arrays.asList("CAT_0", "CAT_1", "CAT_2",
            "CAT_3", "CAT_4", "CAT_5", "CAT_6", "CAT_7");

    public static final List<String> DEFAULT_TYPES = Arrays.asList("TYPE_ANGEBOT", "TYPE_LOHN",
            "TYPE_KONTOAUSZUG", "TYPE_MAHNUNG", "TYPE_RECHNUNG", "TYPE_QUITTUNG", "TYPE_KUENDIGUNG",
            "TYPE_VERTRAG", "TYPE_FORMULAR", "TYPE_ANTRAG", "TYPE_BESCHEID", "TYPE_LIEFERSCHEIN",
            "TYPE_SONSTIGE");

    /**
     * The category_icon_* drawable of each default category, in the order of DEFAULT_CATEGORIES.
     * CAT_6 is the "other" category new documents get.
     */
    private static final String[] CATEGORY_ICONS = {"autho", "finance", "health", "household", "job",
            "leisure", "other", "mobile"};

    private CategoriesHelper() {
    }

    /**
     * The icon of a default category; other categories, and none, get the "other" icon.
     */
    public static int getCategoryIcon(String categoryUuid) {
        // indexOf compares with equals, so a null or unknown uuid gives -1; for example, CAT_1
        // gives index 1 and so category_icon_finance.
        int index = DEFAULT_CATEGORIES.indexOf(categoryUuid);
        String icon = index >= 0 ? CATEGORY_ICONS[index] : "other";
        // Gives 0 when no drawable has the built name.
        return Utils.getDrawableId("category_icon_" + icon, 0);
    }
}
