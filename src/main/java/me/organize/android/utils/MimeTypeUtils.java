/*
 * Maps lower-case file extensions to MIME types with one static table. The table is used both to
 * find the type of a file from its name and to check whether a MIME type is one of its values.
 */
package me.organize.android.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * MIME types of the files the app uploads, by lower-case extension.
 */
public final class MimeTypeUtils {

    /**
     * Its keys match the extensions in IconsHelper; an extension added to one table must also be
     * added to the other for icons and types to agree.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("tif", "image/tiff");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("rtf", "application/rtf");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("odt", "application/vnd.oasis.opendocument.text");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("ods", "application/vnd.oasis.opendocument.spreadsheet");
        MIME_TYPES.put("csv", "text/csv");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("odp", "application/vnd.oasis.opendocument.presentation");
    }

    private MimeTypeUtils() {
    }

    /**
     * From the file's extension; null when the type is not one the app uploads.
     */
    public static String getMimeType(File file) {
        // Only the name is read, not the content; "Scan.PDF" gives application/pdf, and a name
        // without an extension looks up "" and gives null.
        return MIME_TYPES.get(NSPathUtilities.pathExtension(file.getName()).toLowerCase());
    }

    public static boolean mimeTypeSupported(String mimeType) {
        // The argument is lower-cased, so "Image/PNG" matches image/png; containsValue scans every
        // value in the table.
        return mimeType != null && MIME_TYPES.containsValue(mimeType.toLowerCase());
    }
}
