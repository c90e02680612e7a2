/*
 * Keeps media for views in three linked stores: a map from cache key to a status record (MediaInfo
 * bit flags), a disk cache mapping each key to its downloaded file, and a memory cache of decoded
 * bitmaps. getImage, getDocument, preloadImage and shareDocument each turn the URL into a cache
 * key and read the record's bits. They then fill the view at once, or register it under that key,
 * or queue a download or decode on one of two fixed pools that all share one handler. The public
 * update and start methods set a record's status, store a bitmap and refresh the views waiting on
 * a key. shutDown saves the record map next to the cached files, and the constructor reads it
 * back, links each key to its file again and deletes the saved copy.
 */
package me.organize.android.mediacache;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.artifex.mupdfdemo.Hit;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

import me.organize.android.TalledexApp;
import me.organize.android.R;
import me.organize.android.mediacache.lru.BitmapsCache;
import me.organize.android.mediacache.lru.DiskCache;
import me.organize.android.mediacache.tasks.DecodeTask;
import me.organize.android.mediacache.tasks.DownloadTask;
import me.organize.android.utils.Animator;
import me.organize.android.utils.Utils;

import org.wordpress.passcodelock.AppLockManager;

/**
 * Lazily created singleton. Views are held through weak references and tagged with their latest
 * key, so a reused view only takes the result of its most recent request.
 */
public class MediaCacheManager implements MediaCacheInterface {

    /**
     * Created on the first getInstance call, without any locking.
     */
    private static MediaCacheManager sInstance;

    private ThreadFactory mWorkerThreadsFactory;

    /**
     * Stays null when the computed memory limit is not positive, and the executors are then not
     * started by the constructor.
     */
    private BitmapsCache mBitmapsCache;
    private DiskCache mDiskCache;

    /**
     * One handler is given to every download and decode task. It is always a MediaCacheHandler,
     * which shareDocument and onStartDownloadForSharing rely on when they cast it.
     */
    private Handler mHandler;

    private ExecutorService mDownloader;
    private ExecutorService mDecoder;

    private static final String DISK_CACHE_DIRECTORY = ".talledex";

    /**
     * Upper bound of 52,428,800 bytes, whatever free space the storage reports.
     */
    private static final int DISK_CACHE_LIMIT_BYTES = 50 * 1024 * 1024;
    /**
     * Used when neither external nor internal storage reports any free bytes.
     */
    private static final int DISK_CACHE_MIN_LIMIT_BYTES = 10 * 1024 * 1024;

    /**
     * Share of the heap not yet in use that the bitmap cache may take.
     */
    private static final float MEMORY_CACHE_LIMIT_MULTIPLIER = 0.33f;

    private static final int DOWNLOAD_THREADS_COUNT = 4;
    private static final int DECODER_THREADS_COUNT = 4;

    private static final String TAG = MediaCacheManager.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Set as a side effect of checkExternalStorage or checkInternalStorage. Every cached file, the
     * error keys and the saved record map live here.
     */
    private File mStorage;
    /**
     * Cache key to status record. It also holds the two error placeholder keys, whose types make
     * startDecodeTask pass a null path.
     */
    private Map<String, MediaInfo> mCacheWrapper;
    /**
     * Views waiting for a key. An entry is removed as a whole once updateWidgets has served it.
     */
    private Map<String, Set<WeakReference<ImageView>>> mWidgets;
    private Map<String, Set<WeakReference<ViewGroup>>> mContainers;
    /**
     * Candidates for BitmapFactory.Options.inBitmap. The list is only touched while holding the
     * manager's monitor.
     */
    private List<WeakReference<Bitmap>> mReusableBitmaps;

    private String mErrorBitmapPathPreview;
    private String mErrorBitmapPathFull;

    private MediaCacheManager() {
        mWorkerThreadsFactory = new WorkerThreadsFactory();
        mHandler = new MediaCacheHandler();
        mWidgets = new HashMap<>();
        mContainers = new HashMap<>();
        mReusableBitmaps = new LinkedList<>();
        // Storage must be picked first, because mStorage is needed for the error paths and for the
        // saved map file below.
        long diskCacheLimit = 0;
        // External storage returns 0 when it is not mounted, when its folder cannot be made or
        // when it has no free space. Internal storage is tried then, and it overwrites mStorage if
        // its own folder works.
        if ((diskCacheLimit = checkExternalStorage()) == 0) {
            diskCacheLimit = checkInternalStorage();
        }
        // Takes the smaller of the free space and the cap. For example, 30 MiB free gives 30 MiB,
        // while 2 GB free gives 50 MiB. The int cast cannot overflow because the value is at most
        // the cap.
        diskCacheLimit = (diskCacheLimit < DISK_CACHE_LIMIT_BYTES) ? diskCacheLimit : DISK_CACHE_LIMIT_BYTES;
        if (diskCacheLimit > 0) {
            mDiskCache = new DiskCache((int) diskCacheLimit);
        } else {
            mDiskCache = new DiskCache(DISK_CACHE_MIN_LIMIT_BYTES);
        }
        mErrorBitmapPathPreview = new File(mStorage, "errorPreview").getAbsolutePath();
        mErrorBitmapPathFull = new File(mStorage, "errorFull").getAbsolutePath();
        // Restore the cache records saved by shutDown()
        File f = new File(mStorage, "CacheWrapper");
        if (f.exists()) {
            FileInputStream fis = null;
            BufferedInputStream bis = null;
            ObjectInputStream ois = null;
            try {
                fis = new FileInputStream(f);
                bis = new BufferedInputStream(fis);
                ois = new ObjectInputStream(bis);
                mCacheWrapper = (HashMap<String, MediaInfo>) ois.readObject();
                // Each restored key is linked to the file name derived from its URL, so that
                // derivation must stay stable between runs. The files themselves are not checked
                // for existence here.
                for (String url : mCacheWrapper.keySet()) {
                    File file = createFileForURL(url);
                    if (file != null) {
                        mDiskCache.put(url, file);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Any failure to read the snapshot starts over with an empty record map.
                mCacheWrapper = new HashMap<>();
            } catch (IOException e) {
                e.printStackTrace();
                mCacheWrapper = new HashMap<>();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                mCacheWrapper = new HashMap<>();
            } finally {
                // The snapshot is deleted only after the streams close, so it is read at most
                // once. If closing throws, the file stays.
                if (fis != null) {
                    try {
                        if (ois != null) {
                            ois.close();
                            bis.close();
                        }
                        fis.close();
                        f.delete();
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        } else {
            mCacheWrapper = new HashMap<>();
        }
        // The placeholder records are re-created on each start and replace any restored copies,
        // which resets their status.
        mCacheWrapper.put(mErrorBitmapPathPreview, new MediaInfo(MediaInfo.Type.ERROR_PREVIEW));
        mCacheWrapper.put(mErrorBitmapPathFull, new MediaInfo(MediaInfo.Type.ERROR_FULL));
        Runtime r = Runtime.getRuntime();
        // Heap not yet in use is maxMemory minus the used part (totalMemory minus freeMemory). For
        // example, max 256 MiB, total 64 MiB and free 16 MiB give 208 MiB, and the compound
        // multiply then truncates 0.33 of that to about 68.6 MiB.
        int memoryCacheLimit = (int) (r.maxMemory() - r.totalMemory() + r.freeMemory());
        memoryCacheLimit *= MEMORY_CACHE_LIMIT_MULTIPLIER;
        if (memoryCacheLimit > 0) {
            mBitmapsCache = new BitmapsCache(memoryCacheLimit);
        }
        // Pools are only created when both caches exist. startExecutors can also be called later.
        if (mDiskCache != null && mBitmapsCache != null) {
            startExecutors();
        }
        WindowManager wm = (WindowManager) TalledexApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Full images are limited to the display width and previews to 40% of it, so a 1080-pixel
        // display gives 432 for previews.
        int widthLimit = wm.getDefaultDisplay().getWidth();
        MediaInfo.setWidthLimit(MediaInfo.Type.FULL, widthLimit);
        MediaInfo.setWidthLimit(MediaInfo.Type.PREVIEW, widthLimit * 0.4f);
        int pixelFormat = wm.getDefaultDisplay().getPixelFormat();
        Bitmap.Config storageConfig = Bitmap.Config.ARGB_8888;
        // Decoded bitmaps use 16-bit RGB_565 when the display does, and ARGB_8888 otherwise.
        if (pixelFormat == PixelFormat.RGB_565) {
            storageConfig = Bitmap.Config.RGB_565;
        }
        MediaInfo.setConfig(storageConfig);
    }

    /**
     * Makes the cache folder under the app's external files directory and returns its free bytes.
     * It returns 0 when the media is not mounted or the folder can neither be found nor created.
     */
    private long checkExternalStorage() {
        long diskAvailable = 0;
        Context context = TalledexApp.getContext();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File folder = new File(context.getExternalFilesDir(null), DISK_CACHE_DIRECTORY);
            if (folder.exists()|| folder.mkdir()) {
                mStorage = folder;
                StatFs stat = new StatFs(folder.getAbsolutePath());
                // Multiplying by 1l promotes to long before the product. For example, 1,000,000
                // blocks of 4096 bytes is 4,096,000,000, which would overflow an int.
                diskAvailable = stat.getAvailableBlocks() * 1l * stat.getBlockSize();
            }
        }
        return diskAvailable;
    }

    /**
     * Same measure on the app's internal files directory; this is the fallback when external
     * storage yields 0.
     */
    private long checkInternalStorage() {
        long diskAvailable = 0;
        Context context = TalledexApp.getContext();
        File folder = new File(context.getFilesDir(), DISK_CACHE_DIRECTORY);
        if (folder.exists() || folder.mkdir()) {
            mStorage = folder;
            StatFs stat = new StatFs(folder.getAbsolutePath());
            diskAvailable = stat.getAvailableBlocks() * 1l * stat.getBlockSize();
        }
        return diskAvailable;
    }

    /**
     * The file name is the hex hash of the URL's authority and path, then the path with its
     * separators removed, so "/media/a/b.jpg" gives a name ending in "mediaab.jpg". The hash keeps
     * apart URLs that differ only in host or in where the separators are. The query takes no part
     * in the name. Returns null for a malformed URL, and callers skip the download then.
     */
    private File createFileForURL(String url) {
        try {
            URL parsedUrl = new URL(url);
            // A negative hashCode is printed by toHexString as its unsigned two's-complement form,
            // so the name never starts with '-'.
            return new File(mStorage, Integer.toHexString((parsedUrl.getAuthority() + parsedUrl.getPath()).hashCode())
                    + parsedUrl.getPath().replaceAll(File.separator, ""));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The first call builds the manager, which reads the disk, reads the saved map and queries the
     * display.
     */
    public static MediaCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new MediaCacheManager();
        }
        return sInstance;
    }

    /**
     * Attaches the listener to the shared handler and tells it loading has begun. A null listener
     * makes this a no-op.
     */
    private void onStartDownloadForSharing(MediaCacheHandler.Listener listener) {
        if (mHandler instanceof MediaCacheHandler && listener != null) {
            MediaCacheHandler handler = (MediaCacheHandler) mHandler;
            handler.setListener(listener);
            listener.onStartLoading(handler);
        }
    }

    /**
     * Holds the bitmap weakly, so a bitmap collected before reuse is simply skipped by
     * getReusableBitmap.
     */
    public void addReusableBitmap(Bitmap bitmap) {
        synchronized (MediaCacheManager.this) {
            mReusableBitmaps.add(new WeakReference<Bitmap>(bitmap));
        }
    }

    public void clearBitmapCache() {
        // Only the memory cache is emptied; the status records and disk files stay as they are.
        mBitmapsCache.evictAll();
    }

    public File createFile(String filename) {
        return new File(mStorage, filename);
    }

    /** The cache key of a URI: its query text is removed and the '?' stays, "a.png?v=2" gives "a.png?". */
    static String cacheKey(URI uri) {
        String url = uri.toString();
        String parameters = uri.getRawQuery();
        // toString gives the raw form, so the raw query text matches inside it. A fragment is
        // kept, so "a.png?v=2#x" becomes "a.png?#x".
        return parameters != null ? url.replace("?" + parameters, "?") : url;
    }

    public MediaInfo getCacheRecord(String url) {
        // Expects a key already passed through cacheKey; the raw URL with a query finds nothing.
        return mCacheWrapper.get(url);
    }

    /**
     * Returns true when the document is shown, has failed, or is already pending. Returns false
     * when it just queued a first download, or did nothing for a URL that is not a network URL. A
     * downloaded record whose file is gone falls through, gets a new record and downloads again,
     * returning false.
     */
    public boolean getDocument(String url, ViewGroup container) throws InvalidParameterException {
        if (url == null || url.length() == 0) {
            throw new InvalidParameterException();
        }
        URI uri = null;
        try {
            uri = new URI(url);
            url = cacheKey(uri);
        } catch (URISyntaxException e) {
            throw new InvalidParameterException();
        }
        // The old tag names the key this container last waited for. If its set holds fewer than
        // two entries, the whole set is dropped.
        Object key = container.getTag();
        if (key != null) {
            Set<WeakReference<ViewGroup>> containerSet = mContainers.get(key);
            if (containerSet != null && containerSet.size() < 2) {
                mContainers.remove(key);
            }
        }
        // Retagging makes updateContainers skip this container for any earlier key.
        container.setTag(url);
        boolean enqueue = false;
        MediaInfo cacheRecord = mCacheWrapper.get(url);
        if (cacheRecord != null) {
            int status = cacheRecord.getStatus();
            boolean downloaded = (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED;
            boolean unRequested = status == MediaInfo.STATUS_EMPTY;
            boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
            if (downloaded) {
                // The container's parent must hold a view with the id loading, or findViewById
                // returns null before the fade.
                Animator.fadeOut(((ViewGroup) container.getParent()).findViewById(R.id.loading));
                // A downloaded record is expected to have a disk cache entry for its key.
                String path = mDiskCache.get(url).getAbsolutePath();
                if (new File(path).exists()) {
                    try {
                        // Builds a reader with empty callbacks over the cached file. A failure
                        // here is only printed, and true is still returned.
                        MuPDFCore core = new MuPDFCore(container.getContext(), path);
                        MuPDFReaderView mDocView = new MuPDFReaderView((Activity)container.getContext()) {
                            @Override
                            protected void onMoveToChild(int i) {
                            }

                            @Override
                            protected void onTapMainDocArea() {
                            }

                            @Override
                            protected void onDocMotion() {
                            }

                            @Override
                            protected void onHit(Hit item) {
                            }
                        };
                        mDocView.setAdapter(new MuPDFPageAdapter(container.getContext(), core));
                        container.addView(mDocView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            } else if (downloadFailed) {
                return true;
            } else if (unRequested) {
                // Empty status is what shutDown leaves for unfinished records. Setting the
                // downloading bit before queueing sends a second call to the pending branch
                // instead of a second download.
                cacheRecord.setStatus(status | MediaInfo.STATUS_DOWNLOADING);
                enqueue = true;
                File file = createFileForURL(url);
                if (file != null) {
                    mDiskCache.put(url, file);
                    mDownloader.execute(new DownloadTask(uri, file, mHandler));
                }
            } else {
                // Any other state is still in progress; the container waits for updateContainers.
                enqueue = true;
            }
        }
        // Registration also happens right after queueing, so updateContainers can fill this
        // container when the file arrives.
        Set<WeakReference<ViewGroup>> containerSet = mContainers.get(url);
        if (containerSet == null) {
            containerSet = new HashSet<>();
            mContainers.put(url, containerSet);
        }
        containerSet.add(new WeakReference<>(container));
        if (enqueue) {
            return true;
        }
        // Only network URLs are fetched; anything else gets no record and returns false.
        if (URLUtil.isNetworkUrl(url)) {
            File file = createFileForURL(url);
            if (file != null) {
                mCacheWrapper.put(url, new MediaInfo(MediaInfo.Type.PDF));
                mDiskCache.put(url, file);
                mDownloader.execute(new DownloadTask(uri, file, mHandler));
            }
        }
        return false;
    }

    @Override
    public boolean getImage(String url, MediaInfo.Type type, ImageView imageView) throws InvalidParameterException {
        if (url == null || url.length() == 0) {
            throw new InvalidParameterException();
        }
        URI uri = null;
        try {
            uri = new URI(url);
            url = cacheKey(uri);
        } catch (URISyntaxException e) {
            throw new InvalidParameterException();
        }
        // Same tag cleanup as getDocument, for image views.
        Object key = imageView.getTag();
        if (key != null) {
            Set<WeakReference<ImageView>> imageViewSet = mWidgets.get(key);
            if (imageViewSet != null && imageViewSet.size() < 2) {
                mWidgets.remove(key);
            }
        }
        imageView.setTag(url);
        boolean enqueue = false;
        MediaInfo cacheRecord = mCacheWrapper.get(url);
        if (cacheRecord != null) {
            int status = cacheRecord.getStatus();
            boolean decoded = (status & MediaInfo.STATUS_READY) == MediaInfo.STATUS_READY;
            boolean decoding = (status & MediaInfo.STATUS_DECODING) == MediaInfo.STATUS_DECODING;
            boolean downloaded = (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED;
            boolean unRequested = status == MediaInfo.STATUS_EMPTY;
            boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
            boolean decodeFailed = (status & MediaInfo.STATUS_DECODE_ERROR) == MediaInfo.STATUS_DECODE_ERROR;
            if (decoded) {
                imageView.setImageBitmap(mBitmapsCache.get(url));
                return true;
            } else if (downloadFailed || decodeFailed) {
                if (cacheRecord.getType() == MediaInfo.Type.FULL) {
                    getImage(mErrorBitmapPathFull, null, imageView);
                } else {
                    getImage(mErrorBitmapPathPreview, null, imageView);
                }
                return true;
            } else if (!decoding && downloaded) {
                enqueue = true;
                startDecodeTask(url);
            } else if (unRequested) {
                cacheRecord.setStatus(status | MediaInfo.STATUS_DOWNLOADING);
                enqueue = true;
                File file = createFileForURL(url);
                if (file != null) {
                    mDiskCache.put(url, file);
                    mDownloader.execute(new DownloadTask(uri, file, mHandler));
                }
            } else {
                enqueue = true;
            }
        }
        // Registered under the key, also when work was just queued, so updateWidgets can fill it
        // later.
        Set<WeakReference<ImageView>> imageViewSet = mWidgets.get(url);
        if (imageViewSet == null) {
            imageViewSet = new HashSet<>();
            mWidgets.put(url, imageViewSet);
        }
        imageViewSet.add(new WeakReference<>(imageView));
        if (enqueue) {
            return true;
        }
        if (URLUtil.isNetworkUrl(url)) {
            File file = createFileForURL(url);
            if (file != null) {
                // The record takes the caller's type, which sets the width limit used for FULL or
                // PREVIEW.
                mCacheWrapper.put(url, new MediaInfo(type));
                mDiskCache.put(url, file);
                mDownloader.execute(new DownloadTask(uri, file, mHandler));
            }
        } else {
            // Local files need no download and go straight to decoding
            cacheRecord = new MediaInfo(type);
            // The record is marked downloaded so startDecodeTask, finding no disk entry, decodes
            // the key itself as a path.
            cacheRecord.setStatus(MediaInfo.STATUS_DOWNLOADED);
            mCacheWrapper.put(url, cacheRecord);
            startDecodeTask(url);
        }
        return false;
    }

    @SuppressLint("NewApi")
    public void getReusableBitmap(BitmapFactory.Options options) {
        synchronized (MediaCacheManager.this) {
            Iterator<WeakReference<Bitmap>> iterator = mReusableBitmaps.iterator();
            while (iterator.hasNext()) {
                Bitmap bitmap = iterator.next().get();
                if (bitmap != null && bitmap.isMutable()) {
                    if (bitmap.getWidth() == options.outWidth && bitmap.getHeight() == options.outHeight) {
                        options.inBitmap = bitmap;
                        iterator.remove();
                        break;
                    }
                } else {
                    iterator.remove();
                }
            }
            options.inMutable = true;
        }
    }

    public File getStorage() {
        return mStorage;
    }

    @Override
    public boolean preloadImage(String url, boolean enqueueWhenCached) throws InvalidParameterException {
        if (url == null || url.length() == 0) {
            throw new InvalidParameterException();
        }
        // Keyed without the query text, as getImage and the handler do.
        URI uri = null;
        try {
            uri = new URI(url);
            url = cacheKey(uri);
        } catch (URISyntaxException e) {
            throw new InvalidParameterException();
        }
        boolean cachedOrPending = false;
        MediaInfo cacheRecord = mCacheWrapper.get(url);
        if (cacheRecord != null) {
            int status = cacheRecord.getStatus();
            boolean enqueued = (status & MediaInfo.STATUS_DOWNLOADING) == MediaInfo.STATUS_DOWNLOADING;
            boolean downloaded = (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED;
            boolean decoding = (status & MediaInfo.STATUS_DECODING) == MediaInfo.STATUS_DECODING;
            boolean decoded = (status & MediaInfo.STATUS_READY) == MediaInfo.STATUS_READY;
            // The middle term repeats the first, so the result is enqueued or downloaded, or else
            // enqueueWhenCached with decoding or decoded. For example, a record with only the
            // ready bit and enqueueWhenCached false yields false, and a new download replaces the
            // record.
            cachedOrPending = (enqueued || downloaded) ||
                              (enqueueWhenCached && (enqueued || downloaded)) ||
                              (enqueueWhenCached && (decoding || decoded));
        }
        if (!cachedOrPending) {
            // A key that is not a URL gives a null file, so nothing is queued and false is still
            // returned.
            File file = createFileForURL(url);
            if (file != null) {
                // The new record keeps the old type when one existed; otherwise the type is null.
                mCacheWrapper.put(url, new MediaInfo(cacheRecord != null ? cacheRecord.getType() : null));
                mDiskCache.put(url, file);
                mDownloader.execute(new DownloadTask(uri, file, mHandler));
            }
        }
        return cachedOrPending;
    }

    /**
     * Like getDocument, but a downloaded file is copied and offered to other apps. Returns true
     * when sharing was started, the download failed or is pending, and false when a first download
     * was just queued.
     */
    public boolean shareDocument(Activity activity, String mimeType, String url, String name, MediaCacheHandler.Listener listener, int requestCode) throws InvalidParameterException {
        ((MediaCacheHandler) mHandler).setListener(null);
        if (url == null || url.length() == 0) {
            throw new InvalidParameterException();
        }
        URI uri = null;
        try {
            uri = new URI(url);
            url = cacheKey(uri);
        } catch (URISyntaxException e) {
            throw new InvalidParameterException();
        }
        boolean enqueue = false;
        MediaInfo cacheRecord = mCacheWrapper.get(url);
        if (cacheRecord != null) {
            int status = cacheRecord.getStatus();
            boolean downloaded = (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED;
            boolean unRequested = status == MediaInfo.STATUS_EMPTY;
            boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
            if (downloaded) {
                File cachedFile = new File(mDiskCache.get(url).getAbsolutePath());
                if (cachedFile.exists()) {
                    File dir = new File(activity.getCacheDir(), "shared");
                    File copy = new File(dir, name);
                    // The copy goes under the activity's cache directory with the caller's name;
                    // if copying fails, no chooser opens but true is still returned.
                    if (Utils.copyFile(cachedFile, copy)) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        Uri contentUri = FileProvider.getUriForFile(activity, "me.organize.android.fileprovider", copy);
                        // Read and write access goes to this package and, below, to each activity
                        // that can take a send of this MIME type. setType must come before the
                        // query so the type narrows the match.
                        activity.grantUriPermission(activity.getPackageName(), contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        share.setType(mimeType);
                        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        share.putExtra(Intent.EXTRA_STREAM, contentUri);
                        activity.startActivityForResult(Intent.createChooser(share, activity.getString(R.string.share)), requestCode);
                        // The chooser is started for a result with the caller's request code, and
                        // the app lock is asked for its extended timeout.
                        AppLockManager.getInstance().setExtendedTimeout();
                    }
                    return true;
                }
            } else if (downloadFailed) {
                return true;
            } else if (unRequested) {
                cacheRecord.setStatus(status | MediaInfo.STATUS_DOWNLOADING);
                enqueue = true;
                File file = createFileForURL(url);
                if (file != null) {
                    mDiskCache.put(url, file);
                    mDownloader.execute(new DownloadTask(uri, file, mHandler));
                    // The listener is attached only when a download was actually queued.
                    onStartDownloadForSharing(listener);
                }
            } else {
                enqueue = true;
            }
        }
        if (enqueue) {
            return true;
        }
        // An unknown network URL is treated as a PDF record and downloaded, with the listener
        // attached; false tells the caller the share is not ready yet.
        if (URLUtil.isNetworkUrl(url)) {
            File file = createFileForURL(url);
            if (file != null) {
                mCacheWrapper.put(url, new MediaInfo(MediaInfo.Type.PDF));
                mDiskCache.put(url, file);
                mDownloader.execute(new DownloadTask(uri, file, mHandler));
                onStartDownloadForSharing(listener);
            }
        }
        return false;
    }

    /**
     * Saves the records, stops both pools with interrupts and empties the memory cache.
     * startExecutors can bring the pools back.
     */
    public void shutDown() {
        if (DEBUG) {
            Log.d("Debug", "Shutting down cache...");
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(new File(mStorage, "CacheWrapper"));
            bos = new BufferedOutputStream(fos);
            oos = new ObjectOutputStream(bos);
            // Pending states are reset, only finished downloads are kept
            for (MediaInfo info : mCacheWrapper.values()) {
                // The error bit wins over the downloaded bit, so a status holding both is saved as
                // a download error. Decoding and ready bits are dropped, since bitmaps are not
                // saved.
                int status = info.getStatus();
                boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
                boolean downloaded = (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED;
                if (downloadFailed) {
                    info.setStatus(MediaInfo.STATUS_DOWNLOAD_ERROR);
                } else if (downloaded) {
                    info.setStatus(MediaInfo.STATUS_DOWNLOADED);
                } else {
                    info.setStatus(MediaInfo.STATUS_EMPTY);
                }
            }
            // The whole map is serialized, which needs MediaInfo to be serializable. Write
            // failures are swallowed, and a missing or broken snapshot makes the next start begin
            // empty.
            oos.writeObject(mCacheWrapper);
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                    bos.close();
                    fos.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        mDownloader.shutdownNow();
        mDecoder.shutdownNow();
        mBitmapsCache.evictAll();
    }

    /**
     * The key must have a record. The decoding bit is added before the task is queued.
     */
    public void startDecodeTask(String url) {
        MediaInfo mediaInfo = mCacheWrapper.get(url);
        mediaInfo.setStatus(mediaInfo.getStatus() | MediaInfo.STATUS_DECODING);
        // Error placeholder types get a null path. Other types get their disk file, or the key
        // itself when there is no disk entry, as for local paths from getImage.
        String path = mediaInfo.getType() != MediaInfo.Type.ERROR_PREVIEW &&
                      mediaInfo.getType() != MediaInfo.Type.ERROR_FULL ?
                      (mDiskCache.get(url) != null) ? mDiskCache.get(url).getAbsolutePath() : url : null;
        mDecoder.execute(new DecodeTask(url, path, mHandler));
    }

    public void startDownloadTask(URI uri) {
        // The file is looked up under the URI's full string, which must be the key it was stored
        // under.
        File file = mDiskCache.get(uri.toString());
        try {
            mDownloader.execute(new DownloadTask(uri, file, mHandler));
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void startExecutors() {
        // Fixed pools have unbounded queues, so rejection only happens after shutdown.
        // DiscardPolicy then drops the task instead of throwing.
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardPolicy();
        // Only a missing or shut-down pool is replaced, so calling this again after shutDown gives
        // working pools without disturbing live ones.
        if (mDownloader == null || mDownloader.isShutdown()) {
            mDownloader = Executors.newFixedThreadPool(DOWNLOAD_THREADS_COUNT, mWorkerThreadsFactory);
            ((ThreadPoolExecutor) mDownloader).setRejectedExecutionHandler(handler);
        }
        if (mDecoder == null || mDecoder.isShutdown()) {
            mDecoder = Executors.newFixedThreadPool(DECODER_THREADS_COUNT, mWorkerThreadsFactory);
            ((ThreadPoolExecutor) mDecoder).setRejectedExecutionHandler(handler);
        }
    }

    /**
     * Replaces the whole status, so the caller must combine any bits it wants to keep. The key
     * must have a record.
     */
    public void updateCacheRecord(String url, int status) {
        mCacheWrapper.get(url).setStatus(status);
    }

    public void updateCacheRecord(String url, Bitmap bitmap) {
        // Counts the bitmap on the record, then stores it in the memory cache under the same key
        // that getImage and updateWidgets read.
        mCacheWrapper.get(url).increaseRefsCounter();
        mBitmapsCache.put(url, bitmap);
        if (DEBUG) {
            Log.d(TAG, "Bm cache size = " + mBitmapsCache.size());
        }
    }

    /**
     * Fills each still-live container whose tag still equals the key, once the file is downloaded
     * without error. The set is then removed whatever the status, so a container notified in any
     * other state waits no longer.
     */
    public void updateContainers(String url) {
        Set<WeakReference<ViewGroup>> containerSet = mContainers.get(url);
        if (containerSet != null) {
            for (WeakReference<ViewGroup> ref : containerSet) {
                ViewGroup container = ref.get();
                // The tag comparison skips containers that were reused for another key since they
                // registered.
                if (container != null && container.getTag().equals(url)) {
                    MediaInfo mediaInfo = mCacheWrapper.get(url);
                    int status = mediaInfo.getStatus();
                    boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
                    if (!downloadFailed && (status & MediaInfo.STATUS_DOWNLOADED) == MediaInfo.STATUS_DOWNLOADED) {
                        Animator.fadeOut(((ViewGroup) container.getParent()).findViewById(R.id.loading));
                        try {
                            MuPDFCore core = new MuPDFCore(container.getContext(), mDiskCache.get(url).getAbsolutePath());
                            MuPDFReaderView mDocView = new MuPDFReaderView((Activity)container.getContext()) {
                                @Override
                                protected void onMoveToChild(int i) {
                                }

                                @Override
                                protected void onTapMainDocArea() {
                                }

                                @Override
                                protected void onDocMotion() {
                                }

                                @Override
                                protected void onHit(Hit item) {
                                }
                            };
                            mDocView.setAdapter(new MuPDFPageAdapter(container.getContext(), core));
                            container.addView(mDocView);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mContainers.remove(url);
        }
    }

    /**
     * Serves each live image view still tagged with the key, then removes the key's set. Views
     * notified in a state that is neither failed nor ready get nothing and are no longer waiting.
     */
    public void updateWidgets(String url) {
        Set<WeakReference<ImageView>> imageViewSet = mWidgets.get(url);
        if (imageViewSet != null) {
            for (WeakReference<ImageView> ref : imageViewSet) {
                ImageView imageView = ref.get();
                if (imageView != null && imageView.getTag().equals(url)) {
                    MediaInfo mediaInfo = mCacheWrapper.get(url);
                    int status = mediaInfo.getStatus();
                    boolean downloadFailed = (status & MediaInfo.STATUS_DOWNLOAD_ERROR) == MediaInfo.STATUS_DOWNLOAD_ERROR;
                    boolean decodeFailed = (status & MediaInfo.STATUS_DECODE_ERROR) == MediaInfo.STATUS_DECODE_ERROR;
                    // The placeholder is fetched through getImage, which retags the view and
                    // registers it under the error key.
                    if (downloadFailed || decodeFailed) {
                        if (mediaInfo.getType() == MediaInfo.Type.FULL) {
                            getImage(mErrorBitmapPathFull, null, imageView);
                        } else {
                            getImage(mErrorBitmapPathPreview, null, imageView);
                        }
                    } else if ((status & MediaInfo.STATUS_READY) == MediaInfo.STATUS_READY) {
                        imageView.setImageBitmap(mBitmapsCache.get(url));
                        // The ready bitmap fades in from fully transparent over 1500 ms.
                        Animation animation = new AlphaAnimation(0, 1);
                        animation.setDuration(1500);
                        imageView.startAnimation(animation);
                    }
                }
            }
            mWidgets.remove(url);
        }
    }
}
