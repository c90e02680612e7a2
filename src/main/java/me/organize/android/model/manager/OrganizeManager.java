/*
 * Keeps app-wide session and sync state in one eagerly created instance and drives a repeating
 * background sync. scheduleSynchronization cancels any pending Timer and starts a new one whose
 * delay doubles from two minutes up to sixty each time it is scheduled. When the timer fires, a
 * journal request goes through TalledexRequestManager with this object as the listener. Every
 * outcome funnels into onSynchronizationFinish, which notifies a waiting force-sync listener and
 * reschedules while a session exists. The rest wraps DatabaseManager lookups, document updates
 * through OrganizeServer, logout, cache clearing and broadcasts telling the UI that the documents
 * list or its contents changed.
 */
package me.organize.android.model.manager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.dao.query.LazyList;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Document;
import me.organize.android.model.dao.Session;
import me.organize.android.model.dao.User;
import me.organize.android.utils.Utils;
import me.organize.android.view.activities.SigninActivity;
import me.organize.android.view.file_services.FileService;

import org.json.JSONObject;
import org.wordpress.passcodelock.AbstractAppLock;
import org.wordpress.passcodelock.AppLockManager;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class OrganizeManager implements RequestManager.RequestListener {
    /**
     * Key read from the journal result bundle; when it is true the backoff restarts, so the next
     * run comes two minutes later instead of after the doubled delay.
     */
    public static final String UPDATED_KEY = OrganizeManager.class.getName() + ".updated";
    public static final String DEFAULT_CATEGORY = "CAT_6";
    public static final String DEFAULT_TYPE = "TYPE_SONSTIGE";

    public static final String DOCUMENTS_LIST_CHANGED = OrganizeManager.class.getName() + ".DOCUMENTS_LIST_CHANGED";
    public static final String RELOAD_DOCUMENTS_NOTIFICATION = OrganizeManager.class.getName() + ".RELOAD_DOCUMENTS_NOTIFICATION";

    /**
     * Null when no run is pending; each schedule creates a fresh Timer because a cancelled
     * java.util.Timer cannot accept new tasks.
     */
    private Timer nextSyncTimer;
    /**
     * Last delay used, in milliseconds; zero means the next calcNextSyncDelay starts over at
     * MIN_DELAY.
     */
    private long nextSyncDelay;
    /**
     * Set before a journal request is sent and cleared in onSynchronizationFinish;
     * forceSynchronization reads it so it does not start a second run.
     */
    private boolean syncInProgress;
    /**
     * Held weakly so a pending force sync does not keep its listener alive; cleared after one
     * notification, so each listener hears at most one result.
     */
    private WeakReference<ForceSyncListener> forceSyncListenerWeakReference;
    private boolean invalidSession;
    private List<FileService.Entry> filesToUpload;
    private boolean resyncAfterLogin;

    /**
     * Weak, so the list the UI shows can be collected; getCurrentDocumentsList then returns null.
     */
    private WeakReference<LazyList<Document>> currentDocumentsListWeakReference;

    private OrganizeManager() {
        // Empty on purpose
    }

    /**
     * Created when the class loads and never reassigned, so getInstance needs no locking and does
     * not return null.
     */
    private static OrganizeManager ourInstance = new OrganizeManager();

    public static OrganizeManager getInstance() {
        return ourInstance;
    }

    // Interface definition for a callback to be invoked when the operation is succeed/failed
    public interface Callback<E> {
        /**
         * In updateDocument a success passes true with a null exception, and a failure passes
         * false with the exception built for it.
         */
        public void invoke(E operationSucceed, Throwable exception);
    }

    /**
     * Cancels the pending timer first so only the newest one stays scheduled; each call also
     * advances the backoff through calcNextSyncDelay.
     */
    public void scheduleSynchronization() {
        resetSyncTimer();
        setupTimer();
    }

    /**
     * With the delay zeroed, the schedule below waits MIN_DELAY: 0 becomes 2 minutes.
     */
    public void resetSyncDelay() {
        nextSyncDelay = 0L;
        scheduleSynchronization();
    }

    /**
     * Only the pending timer is cancelled; a request already sent still completes and reaches
     * onSynchronizationFinish, which reschedules only if a session still exists.
     */
    public void cancelSynchronization() {
        resetSyncTimer();
    }

    /**
     * The listener is stored even while a run is in progress; it is then notified when that
     * current run finishes, and no extra request is sent. A second call before then replaces the
     * first listener.
     */
    public void forceSynchronization(ForceSyncListener forceSyncListener) {
        forceSyncListenerWeakReference = new WeakReference<>(forceSyncListener);
        if (!syncInProgress) {
            resetSyncTimer();
            executeSynchronization();
        }
    }

    public interface ForceSyncListener {
        /**
         * updated receives the isSuccess flag from onSynchronizationFinish: true for any finished
         * request, whether or not UPDATED_KEY was set.
         */
        public void onForceSyncComplete(boolean updated, Throwable exception);
    }

    private static final long MIN_DELAY = TimeUnit.MINUTES.toMillis(2);
    private static final long MAX_DELAY = TimeUnit.MINUTES.toMillis(60);

    /**
     * Doubles the previous delay, capped at MAX_DELAY. Starting from 0 the sequence is 2, 4, 8,
     * 16, 32 minutes, then 60 (64 capped) for every later run.
     */
    private void calcNextSyncDelay() {
        if(nextSyncDelay > 0) {
            nextSyncDelay = Math.min(nextSyncDelay * 2, MAX_DELAY);

        } else {
            nextSyncDelay = MIN_DELAY;
        }
    }

    /**
     * The TimerTask runs executeSynchronization on the Timer's own background thread, not on the
     * main thread.
     */
    private void setupTimer() {
        nextSyncTimer = new Timer();
        calcNextSyncDelay();
        nextSyncTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                executeSynchronization();
            }
        }, nextSyncDelay);
    }

    /**
     * Cancelling discards the Timer's scheduled task; nulling the field lets the next setupTimer
     * create a new one.
     */
    private void resetSyncTimer() {
        if(null != nextSyncTimer) {
            nextSyncTimer.cancel();
            nextSyncTimer = null;
        }
    }

    /**
     * Uses this manager directly as the DataDroid listener, outside TalledexRequestManager's
     * callback map.
     */
    private void executeSynchronization() {
        syncInProgress = true;
        Request request = TalledexRequestFactory.journalRequest();
        TalledexRequestManager.from(Utils.getContext()).execute(request, this);
    }

    /**
     * Every outcome, success or failure, schedules the next run while a session is active. The
     * loop therefore continues until logout, or until cancelSynchronization is called.
     */
    private void onSynchronizationFinish(boolean isSuccess, Throwable exception) {
        syncInProgress = false;
        if(null != forceSyncListenerWeakReference) {
            ForceSyncListener forceSyncListener = forceSyncListenerWeakReference.get();
            if(null != forceSyncListener) {
                forceSyncListener.onForceSyncComplete(isSuccess, exception);
            }
            forceSyncListenerWeakReference = null;
        }
        if (existsActiveSession()) {
            scheduleSynchronization();
        }
    }

    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // A null bundle counts as not updated, so the backoff keeps growing.
        if(null != resultData && resultData.getBoolean(UPDATED_KEY)) {
            nextSyncDelay = 0L;
        }
        onSynchronizationFinish(true, null);
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // OrganizeServer turns the status code into a user-facing message; failures keep the
        // current delay, so the next one is doubled.
        onSynchronizationFinish(false, new Exception(OrganizeServer.getErrorMessage(statusCode)));
    }

    @Override
    public void onRequestDataError(Request request) {
        onSynchronizationFinish(false, new Exception(Utils.getString(R.string.data_error_message)));
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
        // Custom errors get the same message as data errors, and the result bundle is ignored.
        onSynchronizationFinish(false, new Exception(Utils.getString(R.string.data_error_message)));
    }

    /**
     * True only when a current user exists and has a synchronize date set.
     */
    public boolean isSynchronized() {
        User user = DatabaseManager.getInstance().getCurrentUser();
        return null != user && null != user.getSynchronize_date();
    }

    public boolean existsActiveSession() {
        return DatabaseManager.getInstance().existsActiveSession();
    }

    public Session getActiveSession() {
        return DatabaseManager.getInstance().getActiveSession();
    }

    public User getCurrentUser() {
        return DatabaseManager.getInstance().getCurrentUser();
    }

    /**
     * Plain flag held by the singleton so any screen can read it; within this class only the
     * setter changes it.
     */
    public boolean isSessionInvalid() {
        return invalidSession;
    }

    public void setSessionInvalid(boolean invalidSession) {
        this.invalidSession = invalidSession;
    }

    /**
     * Stored and returned as given without copying, so every reader shares the caller's list
     * object.
     */
    public List<FileService.Entry> getFilesToUpload() {
        return filesToUpload;
    }

    public void setFilesToUpload(List<FileService.Entry> filesToUpload) {
        this.filesToUpload = filesToUpload;
    }

    public boolean isResyncAfterLogin() {
        return resyncAfterLogin;
    }

    public void setResyncAfterLogin(boolean resyncAfterLogin) {
        this.resyncAfterLogin = resyncAfterLogin;
    }

    /**
     * When API info is already stored, the callback runs synchronously on the caller's thread;
     * otherwise it is handed to OrganizeServer.requestApiInfo.
     */
    public void setupApiInfoIfRequired(final Callback<Boolean> callback) {
        if(null != DatabaseManager.getInstance().getApiInfo()) {
            callback.invoke(true, null);
        } else {
            OrganizeServer.requestApiInfo(callback);
        }
    }

    /**
     * The uuid and JSON body are taken from the updater before the call. On success the updater's
     * hook runs before the caller's callback; on failure OrganizeServerErrorHandler converts the
     * RetrofitError into the exception that is passed on.
     */
    public void updateDocument(final DocumentUpdater documentUpdater, final Callback<Boolean> callback) {
        String uuid = documentUpdater.getDocument().getUuid();
        JSONObject data = documentUpdater.buildUpdateJson();

        OrganizeServer.getApi().updateDocument(uuid, data, new retrofit.Callback<String>() {
            @Override
            public void success(String s, Response response) {
                documentUpdater.onDocumentUpdateSuccess();
                callback.invoke(true, null);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                OrganizeServer.OrganizeServerErrorHandler handler = new OrganizeServer.OrganizeServerErrorHandler(true);
                Throwable exception = handler.handleError(retrofitError);
                callback.invoke(false, exception);
            }
        });
    }

    public void logout(Context context) {
        logout(context, null);
    }

    /**
     * Order matters: the session's cookie and token are copied into the logout request before
     * clearActiveSession removes them, and sync is cancelled only after the session is cleared.
     */
    public void logout(Context context, String message) {
        AbstractAppLock lock = AppLockManager.getInstance().getCurrentAppLock();
        if (null != lock) {
            // Removes the passcode set on the app lock, when one is installed.
            lock.setPassword(null);
        }
        Session activeSession = DatabaseManager.getInstance().getActiveSession();
        if(null != activeSession)  {
            Utils.notifyGoogleAnalytics(context, "/app/logout");
            Request request = TalledexRequestFactory.logoutRequest(activeSession.getCookie(),activeSession.getToken());
            // No callback is registered, so the result of the server logout is not reported to
            // anyone.
            TalledexRequestManager.from(context).startRequest(request, null);
        }else {
            // Without a session there is no server logout to send, so only the API client is
            // reset.
            OrganizeServer.resetApi();
        }
        DatabaseManager.getInstance().clearActiveSession();
        OrganizeManager.getInstance().cancelSynchronization();
        ImageLoader.getInstance().clearMemoryCache();
        Intent intent = new Intent(context, SigninActivity.class);
        // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TASK removes the
        // existing activities so Back cannot return into the logged-out app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (null != message) {
            // The optional message reaches SigninActivity under MESSAGE_KEY.
            intent.putExtra(SigninActivity.MESSAGE_KEY, message);
        }
        context.startActivity(intent);
    }

    /**
     * Static and tolerant of failure: any exception while deleting the cache directory is logged
     * and swallowed, so callers get no signal that deletion failed.
     */
    public static void clearApplicationCache() {
        try {
            File dir = Utils.getContext().getCacheDir();
            if (null != dir && dir.isDirectory()) {
                Utils.deleteDir(dir);
            }
        } catch (Exception error) {
            Utils.debugError(error.toString());
        }
    }

    /**
     * The reference is set before the broadcast, so receivers of DOCUMENTS_LIST_CHANGED can fetch
     * the new list through getCurrentDocumentsList right away.
     */
    public void setCurrentDocumentsList(LazyList<Document> currentDocumentsList) {
        this.currentDocumentsListWeakReference = new WeakReference<>(currentDocumentsList);
        Intent intent = new Intent(DOCUMENTS_LIST_CHANGED);
        TalledexApp.getContext().sendBroadcast(intent);
    }

    /**
     * Returns null both before any list was set and after the weakly held list was collected.
     */
    public LazyList<Document> getCurrentDocumentsList() {
        if(null != currentDocumentsListWeakReference) {
            return currentDocumentsListWeakReference.get();
        }
        return null;
    }

    public void notifyDocumentsChanges() {
        // On the main thread the counter update runs in an AsyncTask; on any other thread it runs
        // inline.
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        if(isMainThread) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    DatabaseManager.getInstance().updateCounters();
                    return null;
                }
            }.execute();
        } else {
            DatabaseManager.getInstance().updateCounters();
        }
        // On the main thread this broadcast is sent without waiting for the background update, so
        // receivers can still see old counters; from a worker thread it follows the update.
        Intent intent = new Intent(RELOAD_DOCUMENTS_NOTIFICATION);
        TalledexApp.getContext().sendBroadcast(intent);
    }

}
