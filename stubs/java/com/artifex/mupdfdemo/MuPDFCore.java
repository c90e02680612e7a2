// Stand-in for MuPDF's MuPDFCore (com.artifex.mupdfdemo, not served by any registry; the real one
// renders through the native libmupdf): opens the file, refuses one that is not a PDF, and counts
// its page objects (/Type /Page, not /Pages).
package com.artifex.mupdfdemo;

import android.content.Context;

import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    /**
     * This regex misses page objects kept in compressed object streams and counts stale copies
     * left by incremental updates, whereas libmupdf counts pages from the page tree.
     */
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?!s)");

    private final int pageCount;

    public MuPDFCore(Context context, String filename) throws Exception {
        RandomAccessFile file = new RandomAccessFile(filename, "r");
        byte[] data = new byte[(int) file.length()];
        try {
            file.readFully(data);
        } finally {
            file.close();
        }
        String content = new String(data, "ISO-8859-1");
        if (!content.startsWith("%PDF")) {
            throw new Exception("Cannot open document: " + filename);
        }
        int count = 0;
        Matcher matcher = PAGE_OBJECT.matcher(content);
        while (matcher.find()) {
            count++;
        }
        pageCount = count;
    }

    public int countPages() {
        return pageCount;
    }

    /** The real one frees the native document; the stand-in holds none. */
    public void onDestroy() {
    }
}
