/*
 * Queries the external MediaStore image table, either for every bucket or for a single album's
 * bucket, and groups the rows into albums. Each album is keyed by the folder part of its images'
 * file paths and collects its GalleryImage entries. The constructor marks the content as changed,
 * so the first onStartLoading forces one background load. getPath tells the communicator which
 * path a finished result belongs to.
 */
package me.organize.android.view.file_services.gallery;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.organize.android.utils.NSPathUtilities;
import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class GalleryLoader extends AsyncTaskLoader<List<FileService.Entry>> {

	public static final int ID = 1;

	private FileService.GalleryAlbum albumToLoad;
	/**
	 * Returned unchanged when the query yields a null cursor or no rows.
	 */
	private List<FileService.Entry> albums = Collections.emptyList();
	/**
	 * A reusable probe: only its path is set before indexOf, so no album is built per row just to
	 * search.
	 */
	private FileService.GalleryAlbum albumForSearching = new FileService.GalleryAlbum();

	public GalleryLoader(Context context, FileService.GalleryAlbum albumToLoad) {
		super(context);
		this.albumToLoad = albumToLoad;

		onContentChanged();
	}

	@Override
	public List<FileService.Entry> loadInBackground() {

		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[]{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DATE_TAKEN
		};
		// A null selection returns images from every bucket; otherwise rows are limited to the
		// album's bucket id.
		String selection = albumToLoad != null ? MediaStore.Images.Media.BUCKET_ID + " = " + albumToLoad.id : null;
		// Sorting by _ID keeps the images inside each album in ID order.
		String sort = MediaStore.Images.Media._ID;

		Cursor cursor = getContext().getContentResolver().query(images, projection, selection, null, sort);
		if (cursor != null) {
			parseGallery(cursor);
		}

		return albums;
	}

	private void parseGallery(Cursor cursor) {
		if (cursor.moveToFirst()) {
			albums = new ArrayList<>();

			try {
				int bucketIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
				int bucketNameColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int imageIdColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
				int imagePathColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				int imageDateColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				do {
					String bucketId = cursor.getString(bucketIdColumnIndex);
					String imageId = cursor.getString(imageIdColumnIndex);
					// Rows without a bucket or image ID are skipped; continue in a do-while still
					// runs moveToNext.
					if (!Utils.notEmpty(bucketId) || !Utils.notEmpty(imageId)) {
						continue;
					}

					String imagePath = cursor.getString(imagePathColumnIndex);
					// Albums are grouped by this path derived from the image file path, not by
					// bucket ID.
					String albumPath = NSPathUtilities.stringByDeletingLastPathComponent(imagePath);
					FileService.GalleryAlbum album = (FileService.GalleryAlbum) searchAlbum(albumPath);

					// The first row seen for a folder creates the album, taking that row's bucket
					// ID and display name.
					if (album == null) {
						String title = cursor.getString(bucketNameColumnIndex);
						album = new FileService.GalleryAlbum(albumPath, bucketId, title);
						albums.add(album);
					}
					FileService.GalleryImage image = new FileService.GalleryImage(imagePath, imageId, cursor.getString(imageDateColumnIndex));
					album.images.add(image);

				} while (cursor.moveToNext());
			} finally {
				// The cursor is closed even if parsing throws.
				cursor.close();
			}
		} else {
			cursor.close();
		}
	}

	private FileService.Entry searchAlbum(String path) {
		albumForSearching.path = path;
		// indexOf scans the whole album list, so the cost per row grows with the number of albums.
		int index = albums.indexOf(albumForSearching);
		return index >= 0 ? albums.get(index) : null;
	}

	@Override
	protected void onStartLoading() {
		// forceLoad runs only when the content-changed flag from the constructor is still set.
		if (takeContentChanged()) {
			forceLoad();
		}
	}

	public String getPath() {
		// Returns ROOT_PATH for the all-albums load so the result matches the communicator's
		// currentPath at the root.
		return albumToLoad != null ? albumToLoad.path : FileService.ROOT_PATH;
	}
}
