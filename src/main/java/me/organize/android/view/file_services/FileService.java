/*
 * Defines the common contract for file sources (Dropbox, the device gallery and a local content
 * picker), a factory that picks one by an integer constant, and the entry types describing the
 * files and folders they list and upload. A caller gets a Communicator from getCommunicator, gives
 * it a Delegate, and receives path-loading and upload progress through the delegate callbacks.
 * Each entry stores the numeric source constant, so equality and hashing tell the same path in
 * different sources apart. isAllowedFile checks a path's extension against the set IconsHelper
 * supplies.
 */
package me.organize.android.view.file_services;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.LoaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.organize.android.utils.IconsHelper;
import me.organize.android.utils.NSPathUtilities;
import me.organize.android.view.file_services.content_intent.LocalFilesCommunicator;
import me.organize.android.view.file_services.dropbox.DropboxCommunicator;
import me.organize.android.view.file_services.gallery.GalleryCommunicator;

public class FileService {
    /**
     * These values both select a communicator in getCommunicator and are stored in
     * Entry.fileService.
     */
    public static final int DROPBOX = 1;
    public static final int GALLERY = 0;
    public static final int LOCAL_FILE = 2;
    public static final String ROOT_PATH = "/";

    public interface Communicator {


        /**
         * Callbacks the communicator makes to its owner while loading paths and uploading files;
         * it also supplies the LoaderManager.
         */
        interface Delegate {
            void onStartPathLoading();

            void onFinishPathLoading(Exception e);

            void onPathChanged(String newPath, List<Entry> content);

            void onStartFilesUpload();

            /*
            Called when we've begun uploading specific file.
             */
            void onBeginFileUpload(Entry entry, int fileNumber, int totalNumber);

            void onFinishFilesUpload(List<Entry> entries, List<Entry> uploadedFiles);

            void onError(Exception e);

            void forceLogout();

            LoaderManager getSupportLoaderManager();
        }

        String getCurrentPath();

        void moveToPath(String path);

        void uploadFiles(List<Entry> entries);

        void loadCurrentPath();

        void setDelegate(Delegate delegate);

        boolean isAuthenticated();

        void authenticate();

        void init(Context context);

        boolean isRoot();

        String getParentPath();

        String getFileServiceName();
    }

    /**
     * Any value other than the three constants returns null, so callers must check the result.
     */
    public static Communicator getCommunicator(int fileService) {
        switch (fileService) {
            case DROPBOX:
                return new DropboxCommunicator();
            case GALLERY:
                return new GalleryCommunicator();
            case LOCAL_FILE:
                return new LocalFilesCommunicator();
            default:
                return null;
        }
    }

    public static class Entry {
        public int fileService;
        public boolean isDir;
        public String path;
        public String mimeType;

        public Entry(int fileService, boolean isDir, String path, String mimeType) {
            this.fileService = fileService;
            this.isDir = isDir;
            this.path = path;
            this.mimeType = mimeType;
        }

        /**
         * Compares source, directory flag and path; mimeType plays no part, so the same path with
         * a different MIME type is still equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Entry entry = (Entry) o;

            if (fileService != entry.fileService) return false;
            if (isDir != entry.isDir) return false;
            return path != null ? path.equals(entry.path) : entry.path == null;

        }

        /**
         * Takes the last component of the path as the displayed name; GalleryAlbum overrides this.
         */
        public String fileName() {
            return NSPathUtilities.lastPathComponent(path);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal entries hash alike.
            int result = fileService;
            result = 31 * result + (path != null ? path.hashCode() : 0);
            result = 31 * result + (isDir ? 1 : 0);
            return result;
        }
    }

    public static class DropboxEntry extends Entry {
        public DropboxEntry(boolean isDir, String path, String mimeType) {
            super(FileService.DROPBOX, isDir, path, mimeType);
        }
    }

    public static class LocalEntry extends Entry {
        public Uri uri;

        public LocalEntry(Uri uri, String mimeType) {
            // A local entry has no path and is never a directory, so the inherited equality sees
            // equal null paths and the uri decides.
            super(FileService.LOCAL_FILE, false, null, mimeType);
            this.uri = uri;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            LocalEntry that = (LocalEntry) o;

            return uri.equals(that.uri);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + uri.hashCode();
            return result;
        }
    }

    /**
     * An album is always a gallery directory; its images are kept in a list that starts empty.
     * Equality is inherited and path-based, so id and displayedName are ignored.
     */
    public static class GalleryAlbum extends Entry {
        public String id;
        private final String displayedName;
        public List<Entry> images = new ArrayList<>();

        public GalleryAlbum() {
            // Leaves path, id and displayed name all null.
            this(null, null, null);
        }

        public GalleryAlbum(String path, String id, String displayedName) {
            super(FileService.GALLERY, true, path, null);
            this.id = id;
            this.displayedName = displayedName;
        }

        @Override
        public String fileName() {
            return displayedName;
        }
    }

    public static class GalleryImage extends Entry {
        public String id;
        public String thumbnail;
        public String dateTaken;

        public GalleryImage(String path, String id, String dateTaken) {
            // The thumbnail is not set here and stays null until assigned.
            super(FileService.GALLERY, false, path, null);
            this.dateTaken = dateTaken;
            this.id = id;
        }
    }

    public static boolean isAllowedFile(String path) {
        // The extension is lower-cased first, so a path ending in ".PDF" is checked as "pdf".
        String extension = NSPathUtilities.pathExtension(path).toLowerCase();
        return getAllowedFileTypes().contains(extension);
    }

    public static Set<String> getAllowedFileTypes() {
        return IconsHelper.getExtensions();
    }
}
