// Replacement for DataDroid's RequestService (com.foxykeep.datadroid, not served by any
// registry): a started Service that runs the Operation for each Request it receives on up to
// getMaximumNumberOfThreads() worker threads, and sends the outcome to the ResultReceiver that
// RequestManager put in the Intent.
package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class RequestService extends Service {

    public interface Operation {
        /**
         * An Operation here can throw only ConnectionException and DataException, whereas the
         * library's Operation may also throw CustomRequestException.
         */
        public Bundle execute(Context context, Request request) throws ConnectionException, DataException;
    }

    public static final String EXTRA_REQUEST = "com.foxykeep.datadroid.extra.request";
    public static final String EXTRA_RECEIVER = "com.foxykeep.datadroid.extra.receiver";
    public static final String KEY_STATUS_CODE = "com.foxykeep.datadroid.extra.statusCode";
    public static final int RESULT_FINISHED = 0;
    public static final int RESULT_CONNECTION_ERROR = 1;
    public static final int RESULT_DATA_ERROR = 2;

    private static final String TAG = "RequestService";

    private ExecutorService executor;

    public abstract Operation getOperationForType(int requestType);

    protected int getMaximumNumberOfThreads() {
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(getMaximumNumberOfThreads());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runRequest(intent);
                // Stops the service only once the latest start has been handled
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void runRequest(Intent intent) {
        Request request = intent.getParcelableExtra(EXTRA_REQUEST);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        try {
            Bundle result = getOperationForType(request.getRequestType()).execute(this, request);
            receiver.send(RESULT_FINISHED, result);
        } catch (ConnectionException e) {
            Log.w(TAG, "Connection error in request " + request.getRequestType(), e);
            Bundle result = new Bundle();
            result.putInt(KEY_STATUS_CODE, e.getStatusCode());
            receiver.send(RESULT_CONNECTION_ERROR, result);
        } catch (DataException | RuntimeException e) {
            Log.w(TAG, "Data error in request " + request.getRequestType(), e);
            receiver.send(RESULT_DATA_ERROR, null);
        }
    }

    @Override
    public void onDestroy() {
        // Requests already handed to the workers still run to the end
        if (executor != null) {
            executor.shutdown();
        }
        super.onDestroy();
    }
}
