/*
 * Turns the result messages of background download and decode tasks into status changes on the
 * shared cache records. Each message carries the media URI in obj and a result code in what.
 * handleMessage maps the URI to a cache key, looks up that record and acts only if the record is
 * still in the matching downloading or decoding state. A failure either restarts the download or,
 * once its retry limit is reached, sets the error bits and refreshes the widgets. The handler then
 * passes every message on to an optional listener, which it holds weakly.
 */
package me.organize.android.mediacache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;

public class MediaCacheHandler extends Handler
{
	// Download task has finished with success
	public final static byte DOWNLOADED = 1;
	// Download task has finished with error
	public final static byte DOWNLOAD_ERROR = 0;
	// Decode task has finished with success
	public final static byte DECODED = 3;
	// Decode task has finished with error
	public final static byte DECODE_ERROR = 2;

	// Maximum decode attempts
	private final static byte REDECODE_ATTEMPTS = 2;
	// Maximum download attempts
	private final static byte REDOWNLOAD_ATTEMPTS = 3;

	/**
	 * onHandleMessage is called for every message, after the handler has applied it to the cache
	 * record.
	 */
	public interface Listener
	{
		void onStartLoading(
				MediaCacheHandler mediaCacheHandler);

		void onHandleMessage(
				MediaCacheHandler mediaCacheHandler,
				Message msg);
	}

	private final static String TAG = MediaCacheHandler.class.getSimpleName();
	/**
	 * Always true, so each finished download and each decode error is logged.
	 */
	private final static boolean DEBUG = true;

	/**
	 * Held weakly so the handler does not keep the listener alive; null when no listener is set.
	 */
	private WeakReference<Listener> listenerWeakReference;

	/**
	 * Returns null if no listener was set or the listener has been collected.
	 */
	public Listener getListener()
	{
		Listener l = null;
		if (listenerWeakReference != null)
		{
			l = listenerWeakReference.get();
		}
		return l;
	}

	@Override
	public void handleMessage(
			Message msg)
	{
		MediaCacheManager mediaCacheManager = MediaCacheManager.getInstance();

		Bitmap bm = null;
		Bundle msgBundle = null;
		// The message must carry the URI in obj; the key starts as its text and is replaced by the
		// cache key of the parsed URI.
		String key = msg.obj.toString();
		URI uri;
		try
		{
			uri = new URI(key);
			key = MediaCacheManager.cacheKey(uri);
		}
		catch (URISyntaxException e)
		{
			// An unparsable URI is rethrown as an unchecked exception, so it leaves handleMessage
			// on the handler's thread.
			throw new InvalidParameterException();
		}

		// A record must already exist for the key; a null here fails at the status read.
		MediaInfo mediaInfo = mediaCacheManager.getCacheRecord(key);
		int status = mediaInfo.getStatus();

		switch (msg.what)
		{
		case DOWNLOAD_ERROR:
			if ((status & MediaInfo.STATUS_DOWNLOADING) == MediaInfo.STATUS_DOWNLOADING)
			{
				final int downloadErrorsCount = mediaInfo.increaseDownloadErrorCounter();
				// The counter starts at zero, so the first and second errors restart the download
				// and the third sets the error bits.
				if (downloadErrorsCount < REDOWNLOAD_ATTEMPTS)
				{
					mediaCacheManager.startDownloadTask(uri);
				}
				else
				{
					mediaInfo.setStatus(status | MediaInfo.STATUS_DOWNLOAD_ERROR);
					mediaCacheManager.updateWidgets(key);
				}
			}
			break;
		case DOWNLOADED:
			if (DEBUG)
			{
				Log.d(TAG, "Finished downloading " + key
						+ ", status = " + mediaInfo.getStatus());
			}
			if ((status & MediaInfo.STATUS_DOWNLOADING) == MediaInfo.STATUS_DOWNLOADING)
			{
				mediaInfo.setStatus((status & ~MediaInfo.STATUS_DOWNLOADING)
						| MediaInfo.STATUS_DOWNLOADED);
				if (mediaInfo.getType() == MediaInfo.Type.PDF)
				{
					mediaCacheManager.updateContainers(key);
				}
				else
				{
					// Every type other than PDF goes on to decoding; a PDF is used as downloaded.
					mediaCacheManager.startDecodeTask(key);
				}
			}
			break;
		case DECODED:
			if ((status & MediaInfo.STATUS_DECODING) == MediaInfo.STATUS_DECODING)
			{
				// For example, a status of 0b0110 becomes (0b0110 & ~0b0100) | 0b1000 = 0b1010.
				mediaInfo.setStatus((status & ~MediaInfo.STATUS_DECODING)
						| MediaInfo.STATUS_READY);
				msgBundle = msg.getData();
				// The decoded bitmap is read from the message data under the key "bitmap".
				bm = msgBundle.getParcelable("bitmap");
				mediaCacheManager.updateCacheRecord(key, bm);
				mediaInfo.setSize(bm.getWidth(), bm.getHeight());
				mediaCacheManager.updateWidgets(key);
			}
			break;
		case DECODE_ERROR:
			if (DEBUG)
			{
				Log.d(TAG,
						"Error while decoding " + key);
			}
			if ((status & MediaInfo.STATUS_DECODING) == MediaInfo.STATUS_DECODING)
			{
				final int decodeErrorsCount = mediaInfo.increaseDecodeErrorCounter();
				// With a limit of 2, the first error sets the status back to downloading and
				// downloads the file again; the second marks the record failed.
				if (decodeErrorsCount < REDECODE_ATTEMPTS)
				{
					// This replaces the whole status, where the other branches only add or clear
					// bits.
					mediaInfo.setStatus(MediaInfo.STATUS_DOWNLOADING);
					mediaCacheManager.startDownloadTask(uri);
				}
				else
				{
					mediaInfo.setStatus(status | MediaInfo.STATUS_DECODE_ERROR);
					mediaCacheManager.updateWidgets(key);
				}
			}
			break;
		}
		// The listener is told even when the record's status did not match and nothing changed.
		final Listener l = getListener();
		if (l != null)
		{
			l.onHandleMessage(this, msg);
		}
	}

	/**
	 * Passing null clears the listener.
	 */
	public void setListener(
			final Listener listener)
	{
		WeakReference<Listener> weakReference = null;
		if (listener != null)
		{
			weakReference = new WeakReference<Listener>(listener);
		}
		listenerWeakReference = weakReference;
	}

}
