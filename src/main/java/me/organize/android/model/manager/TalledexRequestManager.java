package me.organize.android.model.manager;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.utils.Utils;

/**
 * Process-wide RequestManager that keeps, per Request, the callbacks registered through
 * startRequest. It forwards the single result to each of them, then drops the entry.
 */
public class TalledexRequestManager extends RequestManager {
	private static TalledexRequestManager instance;
	
	// Interface definition for a callback to be invoked when the request is succeeded/failed
	public interface Callback {

        // Called when the request is successfully finished
        public void requestSucceed(Request request, Bundle resultData);

        // Called when the request encountered an error
        public void requestFailed(Request request, String message, int errorCode);
    }

	// Callbacks are held weakly so that pending requests do not keep their listeners alive
	private Map<Request, List<WeakReference<Callback>>> callbacksMap = new HashMap<Request, List<WeakReference<Callback>>>();
	
	/**
	 * Private so that instances come only from from(). The context given on the first call is used
	 * for the whole life of the instance, and later contexts are ignored.
	 */
	private TalledexRequestManager(Context context) {
		super(context, TalledexRequestService.class);
	}

    // Returns the shared TalledexRequestManager, creating it on first use
    public static TalledexRequestManager from(Context context) {
		// synchronized is needed on situations when two or more threads call this
		// method at the same time for the first time.
		// This cause two different instances of this class are instantiated, but not the
		// same one.
		synchronized (TalledexRequestManager.class) {
			if (null == instance) {
				instance = new TalledexRequestManager(context);
			}
		}
		
		return instance;
	}
	
	/**
	 * A null callback still runs the request, with nothing registered. Callbacks are keyed by the
	 * Request in a HashMap, so starting an equal request again appends to the same list, and all
	 * callbacks receive the one result.
	 */
	public void startRequest(Request request, Callback callback) {
		if (callback != null) {
			List<WeakReference<Callback>> callbackList = callbacksMap.get(request);
			
			if (callbackList == null) {
				callbackList = new ArrayList<WeakReference<Callback>>();
				callbacksMap.put(request, callbackList);
			}
			
			callbackList.add(new WeakReference<Callback>(callback));
		}
		execute(request, requestListener);
	}
	
	private RequestListener requestListener = new BaseRequestListener();
	
	// Forwards request results to the callbacks registered for the request
	private class BaseRequestListener implements RequestListener {

		@Override
		public void onRequestConnectionError(Request request, int statusCode) {
			onRequestFail(request, OrganizeServer.getErrorMessage(statusCode), statusCode);
		}

		@Override
		public void onRequestDataError(Request request) {
			// Data and custom errors both report status code 0 with the generic data error
			// message. The custom error's result bundle is not passed on.
			onRequestFail(request, Utils.getString(R.string.data_error_message), 0);
		}

		@Override
		public void onRequestCustomError(Request request, Bundle resultData) {
			onRequestFail(request, Utils.getString(R.string.data_error_message), 0);
		}

		@Override
		public void onRequestFinished(Request request, Bundle resultData) {
            onRequestFinishedSuccessfully(request, resultData);
		}
	}

    /**
     * Listeners that have already been garbage-collected are skipped. The entry is removed after
     * dispatch, so each registration is notified at most once, whether the request succeeds or
     * fails.
     */
    private void onRequestFail(Request request, String message, int statusCode) {
        List<WeakReference<Callback>> callbackList = callbacksMap.get(request);

        // callbackList is null when the request was started with no callback.
        for (WeakReference<Callback> weakReference : Utils.emptyIfNull(callbackList)) {
            Callback callback = weakReference.get();
            if (callback != null) {
                callback.requestFailed(request, message, statusCode);
            }
        }
        callbacksMap.remove(request);
    }

    private void onRequestFinishedSuccessfully(Request request, Bundle resultData) {
        List<WeakReference<Callback>> callbackList = callbacksMap.get(request);

        for (WeakReference<Callback> weakReference : Utils.emptyIfNull(callbackList)) {
            Callback callback = weakReference.get();
            if (callback != null) {
                callback.requestSucceed(request, resultData);
            }
        }
        callbacksMap.remove(request);
    }

}
