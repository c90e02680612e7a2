/*
 * Holds the state of one cached media item: a status built from bit flags, its type, the size of
 * its decoded bitmap, error counters for retries and a reference count. The handler reads and sets
 * the status and counters as download and decode results arrive. Static fields hold the settings
 * for the bitmap config and the width limit of each type, shared by all instances.
 */
package me.organize.android.mediacache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.Serializable;

public class MediaInfo implements Serializable
{
	private static final long serialVersionUID = 9074185119385246489L;

	/**
	 * STATUS_DOWNLOAD_ERROR is the downloading and downloaded bits together, and
	 * STATUS_DECODE_ERROR is the decoding and ready bits together.
	 */
	public static final int STATUS_EMPTY = 0;
	public static final int STATUS_DOWNLOADING = 0b0001;
	public static final int STATUS_DOWNLOADED = 0b0010;
	public static final int STATUS_DOWNLOAD_ERROR = 0b0011;
	public static final int STATUS_DECODING = 0b0100;
	public static final int STATUS_DECODE_ERROR = 0b1100;
	public static final int STATUS_READY = 0b1000;

	public enum Type
	{
		PREVIEW,
		FULL,
		AVATAR,
		PDF,
		ERROR_PREVIEW,
		ERROR_FULL
	}

	/**
	 * Shared by every record; each limit stays 0 until setWidthLimit sets it.
	 */
	private static float sPreviewWidthLimit = 0f;
	private static float sFullWidthLimit = 0f;
	private static float sAvatarWidthLimit = 0f;
	private static Bitmap.Config sConfig;

	/**
	 * A new record starts as downloading; the constructor starts the two error types as already
	 * downloaded.
	 */
	private int mStatus = STATUS_DOWNLOADING;
	private Type mType;
	// Rect is not serializable; the size is of the decoded bitmap, which is not saved either.
	private transient Rect mSize;
	private int mDownloadErrorsCount = 0;
	private int mDecodeErrorsCount = 0;
	private int mRefsCount = 0;

	public MediaInfo(
			final Type type)
	{
		mType = type;
		if (mType == Type.ERROR_PREVIEW || mType == Type.ERROR_FULL)
		{
			mStatus = STATUS_DOWNLOADED;
		}
	}

	public static Bitmap.Config getConfig()
	{
		return sConfig;
	}

	/**
	 * PDF and both error types always get 0.
	 */
	public static float getWidthLimit(
			final Type type)
	{
		float result = 0;
		if (type == Type.PREVIEW)
		{
			result = sPreviewWidthLimit;
		}
		else if (type == Type.FULL)
		{
			result = sFullWidthLimit;
		}
		else if (type == Type.AVATAR)
		{
			result = sAvatarWidthLimit;
		}
		return result;
	}

	public static void setConfig(
			final Bitmap.Config config)
	{
		sConfig = config;
	}

	/**
	 * Calls for types other than PREVIEW, FULL and AVATAR have no effect.
	 */
	public static void setWidthLimit(
			final Type type,
			final float widthLimit)
	{
		if (type == Type.PREVIEW)
		{
			sPreviewWidthLimit = widthLimit;
		}
		else if (type == Type.FULL)
		{
			sFullWidthLimit = widthLimit;
		}
		else if (type == Type.AVATAR)
		{
			sAvatarWidthLimit = widthLimit;
		}
	}

	public void clearDecodeErrorCounter()
	{
		mDecodeErrorsCount = 0;
	}

	public void clearDownloadErrorCounter()
	{
		mDownloadErrorsCount = 0;
	}

	public int decreaseRefsCounter()
	{
		--mRefsCount;
		return mRefsCount;
	}

	public int getDecodeErrorsCount()
	{
		return mDecodeErrorsCount;
	}

	public int getDownloadErrorsCount()
	{
		return mDownloadErrorsCount;
	}

	public int getRefsCount()
	{
		return mRefsCount;
	}

	public Rect getSize()
	{
		return mSize;
	}

	public int getStatus()
	{
		return mStatus;
	}

	public Type getType()
	{
		return mType;
	}

	public int increaseDecodeErrorCounter()
	{
		++mDecodeErrorsCount;
		return mDecodeErrorsCount;
	}

	public int increaseDownloadErrorCounter()
	{
		++mDownloadErrorsCount;
		return mDownloadErrorsCount;
	}

	public int increaseRefsCounter()
	{
		++mRefsCount;
		return mRefsCount;
	}

	public void setSize(
			final int width,
			final int height)
	{
		mSize = new Rect(0, 0, width, height);
	}

	public void setStatus(
			int status)
	{
		mStatus = status;
	}
}
