/*
 * Creates plain threads at minimum priority to run the given tasks.
 */
package me.organize.android.mediacache;

import java.util.concurrent.ThreadFactory;

public class WorkerThreadsFactory implements ThreadFactory
{

	@Override
	public Thread newThread(
			Runnable r)
	{
		Thread t = new Thread(r);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}

};
