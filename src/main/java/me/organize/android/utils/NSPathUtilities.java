/*
 * String helpers for slash-separated paths that split off the last component, the extension or the
 * parent; each works on the path after its trailing slashes are removed.
 */
package me.organize.android.utils;

/**
 * Path string helpers that behave like the NSString path methods of the same names.
 */
public final class NSPathUtilities {

    private NSPathUtilities() {
    }

    /**
     * Drops trailing slashes, but keeps a lone "/".
     */
    private static String trimTrailingSlashes(String path) {
        int end = path.length();
        // Stopping at end > 1 turns "///" into "/" and leaves "" unchanged.
        while (end > 1 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * "/a/b.pdf" gives "b.pdf", "/a/" gives "a", "/" gives "/".
     */
    public static String lastPathComponent(String path) {
        String trimmed = trimTrailingSlashes(path);
        if ("/".equals(trimmed)) {
            return trimmed;
        }
        // With no slash, lastIndexOf gives -1, so the whole name comes back.
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /**
     * "/a/b.PDF" gives "PDF"; "" when there is no extension.
     */
    public static String pathExtension(String path) {
        String name = lastPathComponent(path);
        int dot = name.lastIndexOf('.');
        // The test is dot > 0 rather than dot >= 0, so a leading dot is not an extension:
        // ".profile" gives "".
        return dot > 0 ? name.substring(dot + 1) : "";
    }

    public static String stringByAppendingPathExtension(String path, String extension) {
        // For example, "/a/b/" with "pdf" gives "/a/b.pdf".
        return trimTrailingSlashes(path) + "." + extension;
    }

    /**
     * "/a/b.pdf" gives "/a", "/a" and "/" give "/", "b.pdf" gives "".
     */
    public static String stringByDeletingLastPathComponent(String path) {
        String trimmed = trimTrailingSlashes(path);
        int slash = trimmed.lastIndexOf('/');
        if (slash < 0) {
            return "";
        }
        // A slash at index 0 is the root, so the parent stays "/" rather than becoming empty.
        return slash == 0 ? "/" : trimmed.substring(0, slash);
    }
}
