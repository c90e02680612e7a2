// Replacement for DataDroid's RequestManager (com.foxykeep.datadroid, not served by any
// registry): execute starts the RequestService with the Request and a ResultReceiver in the
// Intent; the service sends the outcome back to the receiver, and the listeners hear it on the
// main thread. An equal Request already in progress is not started again: the listener joins it.
package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class RequestManager {

    public static interface RequestListener {

        public void onRequestFinished(Request request, Bundle resultData);

        public void onRequestConnectionError(Request request, int statusCode);

        public void onRequestDataError(Request request);

        public void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context context;
    private final Class<? extends RequestService> requestService;
    private final Map<Request, Set<RequestListener>> requestsInProgress = new HashMap<Request, Set<RequestListener>>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected RequestManager(Context context, Class<? extends RequestService> requestService) {
        this.context = context.getApplicationContext();
        this.requestService = requestService;
    }

    public final void execute(final Request request, RequestListener listener) {
        synchronized (requestsInProgress) {
            Set<RequestListener> listeners = requestsInProgress.get(request);
            if (listeners != null) {
                listeners.add(listener);
                return;
            }
            listeners = new LinkedHashSet<RequestListener>();
            listeners.add(listener);
            requestsInProgress.put(request, listeners);
        }

        Intent intent = new Intent(context, requestService);
        intent.putExtra(RequestService.EXTRA_REQUEST, request);
        // The receiver may be called on the worker thread, so the listeners are told on the main
        // thread through mainHandler
        intent.putExtra(RequestService.EXTRA_RECEIVER, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyListeners(request, resultCode, resultData);
                    }
                });
            }
        });
        context.startService(intent);
    }

    private void notifyListeners(Request request, int resultCode, Bundle resultData) {
        Set<RequestListener> listeners;
        synchronized (requestsInProgress) {
            listeners = requestsInProgress.remove(request);
        }
        // The onRequestCustomError callback is never reached because no custom result code exists
        // here, whereas the library's RequestService reports a CustomRequestException thrown by an
        // Operation through that callback.
        for (RequestListener listener : listeners) {
            if (resultCode == RequestService.RESULT_CONNECTION_ERROR) {
                listener.onRequestConnectionError(request, resultData.getInt(RequestService.KEY_STATUS_CODE));
            } else if (resultCode == RequestService.RESULT_DATA_ERROR) {
                listener.onRequestDataError(request);
            } else {
                listener.onRequestFinished(request, resultData);
            }
        }
    }
}
