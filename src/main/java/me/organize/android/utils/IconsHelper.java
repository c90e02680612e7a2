/*
 * Maps the lower-case extension of a file name to an icon kind, then looks up, by name, the
 * drawable for that kind and a requested size.
 */
package me.organize.android.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * File icons by extension: the document_icon_{kind}_{size} drawables.
 */
public final class IconsHelper {

    /**
     * Keys are lower-case extensions without the dot; values are the {kind} part of the drawable
     * name.
     */
    private static final Map<String, String> ICON_KINDS = new HashMap<String, String>();

    static {
        ICON_KINDS.put("pdf", "pdf");
        ICON_KINDS.put("jpg", "photo");
        ICON_KINDS.put("jpeg", "photo");
        ICON_KINDS.put("png", "photo");
        ICON_KINDS.put("gif", "photo");
        ICON_KINDS.put("bmp", "photo");
        ICON_KINDS.put("tif", "photo");
        ICON_KINDS.put("tiff", "photo");
        ICON_KINDS.put("txt", "doc");
        ICON_KINDS.put("rtf", "doc");
        ICON_KINDS.put("doc", "doc");
        ICON_KINDS.put("docx", "doc");
        ICON_KINDS.put("odt", "doc");
        ICON_KINDS.put("xls", "table");
        ICON_KINDS.put("xlsx", "table");
        ICON_KINDS.put("ods", "table");
        ICON_KINDS.put("csv", "table");
        ICON_KINDS.put("ppt", "chart");
        ICON_KINDS.put("pptx", "chart");
        ICON_KINDS.put("odp", "chart");
    }

    private IconsHelper() {
    }

    /**
     * size is "small", "medium", "big" or "huge". Names with no known extension get the doc icon.
     */
    public static int getIcon(String fileName, String size) {
        // The extension is lower-cased before the lookup, so "SCAN.JPG" gives photo; a name with
        // no extension looks up "" and finds no kind.
        String kind = fileName != null ? ICON_KINDS.get(NSPathUtilities.pathExtension(fileName).toLowerCase()) : null;
        if (kind == null) {
            kind = "doc";
        }
        // For example, "a.pdf" with "small" looks up document_icon_pdf_small; the result is 0 when
        // that drawable does not exist.
        return Utils.getDrawableId("document_icon_" + kind + "_" + size, 0);
    }

    /**
     * The lower-case extensions that have an icon, which are the ones the app uploads.
     */
    public static Set<String> getExtensions() {
        // This is a view of the map's keys, not a copy.
        return ICON_KINDS.keySet();
    }
}
