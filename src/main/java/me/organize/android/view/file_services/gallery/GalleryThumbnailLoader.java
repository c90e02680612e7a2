/*
 * Shows a gallery image's thumbnail in an ImageView through the shared Universal Image Loader
 * instance. If the image already has a thumbnail value it is shown at once; otherwise a
 * CursorLoader, whose ID is the image's ID, queries MediaStore for the MINI_KIND thumbnail row.
 * The result is stored on the image itself, so later calls skip the query. One instance tracks a
 * single image and view at a time, and lookups need a FragmentActivity context to obtain a
 * LoaderManager.
 */
package me.organize.android.view.file_services.gallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import me.organize.android.utils.Utils;
import me.organize.android.view.file_services.FileService;

public class GalleryThumbnailLoader implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Static, so every instance shares the same in-memory caching option.
	 */
	private static DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();

	private Context context;
	private ImageLoader imageLoader;
	private LoaderManager loaderManager;

	private FileService.GalleryImage image;
	private ImageView imageView;
	private int thumbId;

	public GalleryThumbnailLoader(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance();

		if (context instanceof FragmentActivity) {
			loaderManager = ((FragmentActivity) context).getSupportLoaderManager();
		}
	}

	public void loadThumbnail(FileService.GalleryImage image, ImageView imageView) {
		this.image = image;
		this.imageView = imageView;
		// The numeric image ID doubles as the loader ID, giving each image its own loader.
		thumbId = Integer.valueOf(image.id);
		// Cleared first so that a reused view does not keep showing its previous picture while the
		// lookup runs.
		imageView.setImageDrawable(null);

		if (image.thumbnail != null) {
			showThumbnail();
		} else if (loaderManager != null) {
			// Without a LoaderManager no lookup happens and the view stays empty.
			loaderManager.initLoader(thumbId, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id + " AND " + MediaStore.Images.Thumbnails.KIND + " = " + MediaStore.Images.Thumbnails.MINI_KIND;
		return new CursorLoader(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Results for any loader other than the current image's are not shown, but that loader is
		// still destroyed below.
		if (cursorLoader.getId() == thumbId) {
			if (cursor != null && cursor.moveToFirst()) {
				image.thumbnail = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
			}

			if (image.thumbnail == null) {
				// An empty string marks a finished lookup that found nothing; it is not null, so
				// loadThumbnail goes straight to showThumbnail next time.
				image.thumbnail = "";
			}

			showThumbnail();
		}

		if (loaderManager != null) {
			loaderManager.destroyLoader(cursorLoader.getId());
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}

	private void showThumbnail() {
		String path = "file://" + (Utils.notEmpty(image.thumbnail) ? image.thumbnail : image.path);
		imageLoader.displayImage(path, imageView, options);
	}
}
