package me.organize.android.mediacache;

import android.widget.ImageView;

import java.security.InvalidParameterException;

/**
 * Both methods declare InvalidParameterException, which is unchecked, so callers are not forced to
 * catch it. A true result means a downloader or decoder task started, not that the image is ready.
 */
public interface MediaCacheInterface
{
	/**
	 * Puts widget which would display image, to the cache manager queue
	 *
	 * @param fileName - file name of the image to preload
	 * @param requiredType - type of the image
	 * @param imageView - widget which will display image (ImageView)
	 * @exception InvalidParameterException if this exception occur, don't call
	 *             the method again
	 * @return true if async task (downloader or decoder) start its work
	 */
	boolean getImage(String fileName, MediaInfo.Type requiredType, ImageView imageView) throws InvalidParameterException;

	/**
	 * Preloads image
	 * Method loads image and puts it to the cache without binding to the
	 * a special widget.
	 *
	 * @param fileName - file name of the image to preload
	 * @param putToFront - if this parameter is true, the image is put to the
	 *            quee middle(front) of the queue
	 * @exception InvalidParameterException if this exception occur, don't call
	 *             the method again
	 * @return true if async task (downloader or decoder) start its work
	 */
	boolean preloadImage(String fileName, boolean putToFront) throws InvalidParameterException;
}
