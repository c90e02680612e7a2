/*
 * Memory cache of decoded bitmaps, sized in bytes. When an entry leaves, it updates the shared
 * media record: it clears the decoding and ready flags and drops one reference. Once no references
 * remain, the bitmap goes to the manager for reuse on API 11+ or is recycled on older ones.
 */
package me.organize.android.mediacache.lru;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.mediacache.MediaInfo;

public class BitmapsCache extends LruCache<String, Bitmap>{

	private static final boolean DEBUG = true;
	private static final String TAG = BitmapsCache.class.getSimpleName();
	
	/**
	 * maxSize must be in bytes, since sizeOf reports each entry in bytes.
	 */
	public BitmapsCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
		MediaCacheManager manager = MediaCacheManager.getInstance();
		MediaInfo media = manager.getCacheRecord(key);
		// Clears both STATUS_DECODING and STATUS_READY and keeps every other status bit.
		media.setStatus(~MediaInfo.STATUS_DECODING & (~MediaInfo.STATUS_READY & media.getStatus()));
		int refsCount = media.decreaseRefsCounter();
		if (refsCount <= 0){
			if (Build.VERSION.SDK_INT >= 11){
				manager.addReusableBitmap(oldValue);
			} else {
				oldValue.recycle();
			}
		}
		if (DEBUG) Log.d(TAG, "Bitmap entry removed - " + key + ", refs count - " + media.getRefsCount());
	}
	
	@Override
	protected int sizeOf(String key, Bitmap value) {
		Bitmap.Config bitmapConfig = value.getConfig();
		int bytesPerPixel;
		if (Bitmap.Config.ARGB_8888.equals(bitmapConfig)){
			bytesPerPixel = 4;
		} else {
			bytesPerPixel = 2;
		}
		// A 100x50 ARGB_8888 bitmap counts as 4 * 5000 = 20000; every other config is counted at 2
		// bytes per pixel.
		return bytesPerPixel * (value.getWidth() * value.getHeight());
	}

}
