/*
 * Base for the cache's background tasks, holding the Handler they post result messages to.
 */
package me.organize.android.mediacache.tasks;

import android.os.Handler;

public class MediaTask {
	
	protected Handler mHandler;
	
	public MediaTask(Handler handler) {
		mHandler = handler;
	}
}
