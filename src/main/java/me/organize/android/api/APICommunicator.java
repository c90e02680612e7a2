/*
 * Supplies a shared thread pool and shared HTTP timeout settings for API calls. The pool keeps
 * three threads and grows to five. Each task is handed straight to a thread through a synchronous
 * queue, so with five busy threads a further submission is rejected by the default policy.
 */
package me.organize.android.api;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class APICommunicator extends ThreadPoolExecutor {

    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 5;
    /**
     * Threads above the core three are reclaimed after being idle for 500 ms.
     */
    private static final int KEEP_ALIVE = 500; // 500ms

    private static APICommunicator sInstance;
    private static BasicHttpParams sBasicHttpParams;

    /**
     * Both values are in milliseconds: 10 seconds to connect, and 10 seconds of silence while
     * waiting for data.
     */
    public final static int CONNECTION_TIMEOUT = 10 * 1000, DATA_AWAIT_TIMEOUT = 10 * 1000;

    private APICommunicator() {
        super(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>());
    }

    public static BasicHttpParams getHttpParams() {
        if (sBasicHttpParams == null) {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DATA_AWAIT_TIMEOUT);
            sBasicHttpParams = params;
        }
        return sBasicHttpParams;
    }

    public static APICommunicator getInstance() {
        if (sInstance == null) {
            sInstance = new APICommunicator();
        }
        return sInstance;
    }
}
