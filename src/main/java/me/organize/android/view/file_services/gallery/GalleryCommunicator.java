/*
 * Presents the device image gallery as a two-level file service: the root path lists albums, and
 * an album path lists that album's images. Paths are answered from a per-path cache when possible;
 * otherwise a GalleryLoader (ID 1) runs through the delegate's LoaderManager and reports back to
 * onLoadFinished, which fills the cache. Uploads run the same way through a GalleryUploader (ID
 * 2). init must supply the context before getFileServiceName or onCreateLoader is used, and
 * without a delegate nothing is loaded or uploaded.
 */
package me.organize.android.view.file_services.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class GalleryCommunicator implements FileService.Communicator, LoaderManager.LoaderCallbacks<List<FileService.Entry>> {

	/**
	 * Makes the first loadCurrentPath wait 500 ms before starting the loader; every later call
	 * uses a 0 ms delay.
	 */
	private boolean firstLoad = true;
	private String currentPath = FileService.ROOT_PATH;
	private Context context;
	private FileService.Communicator.Delegate delegate;
	/**
	 * Maps a path to its entries: the root path to the album list, and each album's path to that
	 * album's image list, as filled by putToCache.
	 */
	private Map<String, List<FileService.Entry>> cache = new HashMap<>();
	/**
	 * Set in onCreateLoader and read again in onLoadFinished to decide whether the result should
	 * be unwrapped to the album's images.
	 */
	private FileService.GalleryAlbum albumToLoad;
	/**
	 * Kept here because onCreateLoader builds the uploader from it, not from an argument.
	 */
	private List<FileService.Entry> filesToUpload;

	@Override
	public boolean isRoot() {
		return FileService.ROOT_PATH.equals(currentPath);
	}

	@Override
	public void setDelegate(FileService.Communicator.Delegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getCurrentPath() {
		return currentPath;
	}

	@Override
	public boolean isAuthenticated() {
		// The gallery always reports itself authenticated, so authenticate has nothing to do.
		return true;
	}

	@Override
	public void init(Context context) {
		this.context = context;
	}

	@Override
	public void authenticate() {
	}

	@Override
	public String getFileServiceName() {
		return context.getString(R.string.gallery);
	}

	@Override
	public String getParentPath() {
		// Albums sit directly under the root, so the root is the parent of every album path.
		return FileService.ROOT_PATH;
	}

	@Override
	public void loadCurrentPath() {
		// With no delegate there is no LoaderManager, so nothing starts and firstLoad stays true.
		if (delegate != null) {
			delegate.onStartPathLoading();

			int delay = firstLoad ? 500 : 0;
			Utils.runWithDelay(delay, new Runnable() {
				@Override
				public void run() {
					LoaderManager lm = delegate.getSupportLoaderManager();
					// initLoader reuses an existing loader with the same ID, so it is destroyed
					// first to force a new GalleryLoader for the current path.
					lm.destroyLoader(GalleryLoader.ID);
					lm.initLoader(GalleryLoader.ID, null, GalleryCommunicator.this);
				}
			});
			// Cleared right away, before the delayed runnable has run.
			firstLoad = false;
		}
	}

	@Override
	public void moveToPath(String path) {
		this.currentPath = path;
		// A cache hit is answered synchronously; a miss starts a load whose result arrives later
		// in onLoadFinished.
		List<FileService.Entry> entries = cache.get(currentPath);
		if (entries == null) {
			loadCurrentPath();
			return;
		}

		if (delegate != null) {
			delegate.onPathChanged(currentPath, entries);
		}
	}

	@Override
	public Loader<List<FileService.Entry>> onCreateLoader(int id, Bundle bundle) {
		Loader<List<FileService.Entry>> loader = null;
		if (id == GalleryLoader.ID) {
			// At the root the loader queries every bucket; otherwise the album object is looked up
			// by path in the cached root list.
			albumToLoad = isRoot() ? null : getAlbumToLoad(currentPath);
			loader = new GalleryLoader(context, albumToLoad);
		} else if (id == GalleryUploader.ID) {
			loader = new GalleryUploader(context, filesToUpload, delegate);
		}
		return loader;
	}

	/**
	 * Linear search of the cached root list; returns null when no album has this path.
	 */
	private FileService.GalleryAlbum getAlbumToLoad(String path) {
		List<FileService.Entry> albums = cache.get(FileService.ROOT_PATH);
		for (FileService.Entry album : albums) {
			if (album instanceof FileService.GalleryAlbum && path.equals(album.path)) {
				return (FileService.GalleryAlbum) album;
			}
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List<FileService.Entry>> loader, List<FileService.Entry> data) {
		if (loader instanceof GalleryLoader) {
			GalleryLoader galleryLoader = (GalleryLoader) loader;
			// Results for a path that is no longer current are ignored and not cached. For
			// example, a load started for an album is dropped if the user has gone back to the
			// root.
			if (currentPath.equals(galleryLoader.getPath())) {
				if (delegate != null) {
					// Destroyed so that the next initLoader with this ID builds a fresh loader.
					delegate.getSupportLoaderManager().destroyLoader(loader.getId());
					delegate.onFinishPathLoading(null);
				}

				putToCache(data);

				if (delegate != null) {
					FileService.Entry firstEntry = Utils.getFirst(data);
					// When a single album is loaded and the list starts with that album, its image
					// list is shown in place of the album entry.
					if (isRoot() || albumToLoad == null || !albumToLoad.equals(firstEntry)) {
						delegate.onPathChanged(currentPath, data);
					} else {
						delegate.onPathChanged(currentPath, ((FileService.GalleryAlbum) firstEntry).images);
					}
				}
			}
		} else if (loader instanceof GalleryUploader) {
			GalleryUploader uploader = (GalleryUploader) loader;
			// emptyIfNull ensures the delegate never receives a null list.
			List<FileService.Entry> filesToUpload = Utils.emptyIfNull(uploader.getFilesToUpload());
			List<FileService.Entry> uploadedFiles = Utils.emptyIfNull(uploader.getUploadedFiles());
			if (delegate != null) {
				delegate.getSupportLoaderManager().destroyLoader(loader.getId());
				delegate.onFinishFilesUpload(filesToUpload, uploadedFiles);
			}
		}
	}

	/**
	 * Caching each album's images under its path lets moveToPath open an album after a root load
	 * without a new query.
	 */
	private void putToCache(List<FileService.Entry> entries) {
		cache.put(currentPath, entries);

		for (FileService.Entry entry : entries) {
			if (entry instanceof FileService.GalleryAlbum) {
				FileService.GalleryAlbum album = (FileService.GalleryAlbum) entry;
				cache.put(album.path, album.images);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<FileService.Entry>> loader) {
	}

	@Override
	public void uploadFiles(List<FileService.Entry> filesToUpload) {
		// Stored before initLoader because onCreateLoader reads this field.
		this.filesToUpload = filesToUpload;
		if (delegate != null) {
			LoaderManager lm = delegate.getSupportLoaderManager();
			lm.destroyLoader(GalleryUploader.ID);
			lm.initLoader(GalleryUploader.ID, null, this);

			// Reported after the loader is started.
			delegate.onStartFilesUpload();
		}
	}
}
