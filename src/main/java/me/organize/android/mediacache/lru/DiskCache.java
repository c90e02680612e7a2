/*
 * LRU index of downloaded files, sized in bytes by file length. When an entry leaves through
 * eviction, removal or replacement, its file is deleted and the DOWNLOADED flag is cleared on the
 * shared media record.
 */
package me.organize.android.mediacache.lru;

import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;

import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.mediacache.MediaInfo;

public class DiskCache extends LruCache<String, File> {

	private static final boolean DEBUG = true;
	private static final String TAG = DiskCache.class.getSimpleName();
	
	public DiskCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, File oldValue, File newValue) {
		// The delete result is only logged, so the flag below is cleared even when the file stays
		// on disk.
		boolean result = oldValue.delete();
		if (DEBUG) Log.d(TAG, "File entry removed - " + key + ", result - " + result);
		MediaCacheManager manager = MediaCacheManager.getInstance();
		MediaInfo media = manager.getCacheRecord(key);
		media.setStatus(~MediaInfo.STATUS_DOWNLOADED & media.getStatus());
	}
	
	@Override
	protected int sizeOf(String key, File value) {
		// maxSize is therefore a byte budget for the combined file lengths.
		return (int) value.length();
	}
}
