/*
 * Supplies the image loader with preview images fetched through the Organize API rather than a
 * plain HTTP request. When the loader's extra object is a PreviewInfo, its uuid and size go to
 * previewImage, and the response body stream is wrapped in a buffer of the base class's
 * BUFFER_SIZE and then in a ContentLengthInputStream that reports the body length. Any other
 * extra, a missing body or stream, or a ConnectionException yields null.
 */
package me.organize.android.api.images;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import me.organize.android.api.OrganizeServer;

import retrofit.client.Response;

public class OrganizeImageDownloader extends BaseImageDownloader {
	/**
	 * Timeouts are in milliseconds, so 4 s to connect and 5 s to read, and both are handed to the
	 * base class by the constructor.
	 */
	private static final int CONNECT_TIMEOUT = 4 * 1000;
	private static final int READ_TIMEOUT = 5 * 1000;

	public OrganizeImageDownloader(Context context) {
		super(context, CONNECT_TIMEOUT, READ_TIMEOUT);
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra)
			throws IOException {
		if (extra instanceof PreviewInfo) {
			PreviewInfo info = (PreviewInfo) extra;
			try {
				Response response = OrganizeServer.getApi().previewImage(info.uuid, info.size);
				if (response != null && response.getBody() != null) {
					InputStream inputStream = response.getBody().in();
					if (inputStream != null) {
						long imageLength = response.getBody().length();
						return new ContentLengthInputStream(
								new BufferedInputStream(inputStream, BUFFER_SIZE),
								imageLength);
					} else
						return null;
				} else
					return null;
			} catch (ConnectionException e) {
				return null;
			}
		} else
			return null;
	}

}
