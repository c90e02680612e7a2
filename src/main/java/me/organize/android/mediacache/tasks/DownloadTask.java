/*
 * Downloads a URI into a local file on the calling thread and reports to the handler as DOWNLOADED
 * or DOWNLOAD_ERROR, with the URI string as the message object. The GET gets connect and read
 * timeouts, is signed and runs through the shared server client. Any status other than 200 is an
 * error, and 403 also sends the invalid-session notification. The body is copied in 1 KB chunks,
 * then streams are closed and the entity consumed.
 */
package me.organize.android.mediacache.tasks;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import me.organize.android.api.APIRequest;
import me.organize.android.api.OrganizeServer;
import me.organize.android.mediacache.MediaCacheHandler;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadTask extends MediaTask implements Runnable {

	/**
	 * Both timeouts are in milliseconds, as HttpConnectionParams expects.
	 */
	private static final int CONNECTION_TIMEOUT = 4000;
	private static final int DATA_AWAIT_TIMEOUT = 5000;
	
	private static final String TAG = DownloadTask.class.getSimpleName();
	private static boolean DEBUG = false;
	
	private URI mFrom;
	private File mTo;
	
	public DownloadTask(URI from, File to, Handler handler) {
		super(handler);
		
		mFrom = from;
		mTo = to;
	}
	
	@SuppressWarnings("resource")
	@Override
	public void run() {
		InputStream in = null;
		OutputStream out = null;
		
		if (mFrom == null || mTo == null){
			Log.d("Debug", "hello");
			// String.valueOf lets a null URI still be reported, as the text "null".
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, String.valueOf(mFrom)));
			return;
		}		
		
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, DATA_AWAIT_TIMEOUT);
		HttpClient client = OrganizeServer.getHttpClient(params);
		HttpGet request = new HttpGet(mFrom);
		APIRequest.signRequest(request);
		
		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, mFrom.toString()));
			return;
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, mFrom.toString()));
			return;
		}
		
		// Errors return before the file is opened, so the target file is left untouched.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){
				OrganizeServer.sendInvalidSessionNotification();
			}
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, mFrom.toString()));
			return;
		}
		
		byte data[] = new byte[1024];
		int count;
		HttpEntity entity = null;
		try{
			entity = response.getEntity();
			in = new BufferedInputStream(entity.getContent());
			out = new BufferedOutputStream(new FileOutputStream(mTo));
			// read returns -1 at end of stream and may fill fewer than 1024 bytes, so only count
			// bytes are written.
			while ((count = in.read(data, 0, 1024)) != -1){
				out.write(data, 0, count);
			}
			// Flushed before reporting, so the handler never reads a file missing its last bytes.
			out.flush();
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOADED, mFrom.toString()));
		} catch (IOException e){
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, mFrom.toString()));
		} finally {
			// Cleanup runs only when both streams were opened; a failure while opening either
			// skips it.
			if (in != null && out != null){
				try {
					out.close();
					in.close();
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
					// A close or consume failure posts DOWNLOAD_ERROR even after DOWNLOADED was
					// already sent, so the handler can receive both.
					mHandler.sendMessage(mHandler.obtainMessage(MediaCacheHandler.DOWNLOAD_ERROR, mFrom.toString()));
				}
			}
		}
	}
}
