/*
 * Fetches the direct children of one Dropbox folder in the background and turns them into
 * DropboxEntry values. The path is fixed at construction, so DropboxCommunicator destroys and
 * recreates this loader for every listing and compares getPath with its current path when the
 * result arrives.
 */
package me.organize.android.view.file_services.dropbox;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

import me.organize.android.view.file_services.FileService;

public class DropboxLoader extends AsyncTaskLoader<List<FileService.Entry>> {

    public static final int ID = 1;

    private DropboxAPI dropboxAPI;
    private Exception error;
    private String path;

    public DropboxLoader(Context context, DropboxAPI dropboxAPI, String path) {
        super(context);

        this.dropboxAPI = dropboxAPI;
        this.path = path;

        // Marks the content as changed so that the first start forces a load.
        onContentChanged();
    }

    public Exception getError() {
        return this.error;
    }

    public String getPath() {
        return this.path;
    }

    @Override
    public List<FileService.Entry> loadInBackground() {
        List<FileService.Entry> entryList = new ArrayList<>();

        try {
            // The true argument asks for the folder's contents; a path that is a file, not a
            // folder, yields an empty list.
            DropboxAPI.Entry metadata = dropboxAPI.metadata(path, 0, null, true, null);

            if (metadata.isDir) {
                for (DropboxAPI.Entry entry : metadata.contents) {
                    entryList.add(new FileService.DropboxEntry(entry.isDir, entry.path, entry.mimeType));
                }
            }
        } catch (DropboxException e) {
            // On failure the error is kept for getError and an empty list is still returned, so
            // callers must check getError to tell a failure from an empty folder.
            error = e;
        }

        return entryList;
    }

    @Override
    protected void onStartLoading() {
        if (takeContentChanged())
            forceLoad();
    }
}
