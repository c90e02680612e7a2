/*
 * Static helpers shared by the app: null-safe checks and defaults, logging under one tag, resource
 * lookup by name, file copying and deletion, and date formatting and parsing. It also holds JSON
 * helpers, keyboard and view helpers, analytics screen hits and posting of work to the main
 * thread. Every resource and system lookup goes through getContext, which comes from
 * TalledexApp.getContext.
 */
package me.organize.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.organize.android.TalledexApp;
import me.organize.android.view.activities.BaseActivity;

public final class Utils {

    /**
     * Tag used for every log line written by debug and debugError.
     */
    private static final String TAG = "Organize";

    private Utils() {
    }

    public static boolean notEmpty(String string) {
        // An empty string counts as empty, but a string of spaces does not.
        return string != null && string.length() > 0;
    }

    public static boolean notEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isEmpty(String string) {
        return !notEmpty(string);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return !notEmpty(collection);
    }

    public static <T> List<T> emptyIfNull(List<T> list) {
        // The shared empty list is immutable, so callers must not add to the result.
        return list != null ? list : Collections.<T>emptyList();
    }

    public static String emptyIfNull(String string) {
        return string != null ? string : "";
    }

    /**
     * Null for a null or empty list.
     */
    public static <T> T getFirst(List<T> list) {
        return notEmpty(list) ? list.get(0) : null;
    }

    public static long zeroIfNull(Long value) {
        return value != null ? value : 0L;
    }

    public static boolean falseIfNull(Boolean value) {
        // Unboxing happens only after the null check, so null gives false instead of throwing.
        return value != null && value;
    }

    public static void debug(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(TAG, String.valueOf(message));
    }

    public static void debugError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static Context getContext() {
        return TalledexApp.getContext();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    /**
     * The string resource with this name; the name itself when there is none (e.g. the uuid of a
     * category the user made).
     */
    public static String getString(String resName) {
        // getIdentifier returns 0 for an unknown name, and that 0 selects the fallback.
        int resId = getIdentifier(resName, "string");
        return resId != 0 ? getString(resId) : resName;
    }

    public static int getColor(int resId) {
        return getContext().getResources().getColor(resId);
    }

    /**
     * The color resource with this name; transparent when there is none.
     */
    public static int getColor(String resName) {
        int resId = getIdentifier(resName, "color");
        return resId != 0 ? getColor(resId) : 0;
    }

    /**
     * The id of the drawable with this name, or defaultResId for an empty or unknown name.
     */
    public static int getDrawableId(String resName, int defaultResId) {
        // An empty name skips the lookup and goes straight to the default.
        int resId = notEmpty(resName) ? getIdentifier(resName, "drawable") : 0;
        return resId != 0 ? resId : defaultResId;
    }

    private static int getIdentifier(String resName, String type) {
        Context context = getContext();
        // Names are resolved at run time, so a misspelt name gives 0 instead of a build error.
        return context.getResources().getIdentifier(resName, type, context.getPackageName());
    }

    public static int convertDpToPixel(float dp) {
        // The cast truncates toward zero; for example, 1.5 dp at density 1.5 is 2.25 px and
        // becomes 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Creates the folders dst needs. False when the copy fails.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            // An existing dst is overwritten; any IOException is logged and swallowed, so callers
            // only see the boolean.
            FileUtils.copyFile(src, dst);
            return true;
        } catch (IOException e) {
            debugError(Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Deletes dir with everything in it.
     */
    public static boolean deleteDir(File dir) {
        // deleteQuietly never throws; it returns false when dir is null or cannot be fully
        // deleted.
        return FileUtils.deleteQuietly(dir);
    }

    public static String getAppVersion() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives an empty version string when the package lookup throws.
            return "";
        }
    }

    public static String getLocalizedDate(Date date) {
        // Uses the default locale, so the text follows the device language.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * Seconds since 1970; 0 for null.
     */
    public static long getUnixTimeStamp(Date date) {
        // Integer division drops the milliseconds; for example, 1500 ms gives 1.
        return date != null ? date.getTime() / 1000 : 0L;
    }

    /**
     * The creation date sent to the server, e.g. "2015-03-01".
     */
    public static DateFormat getUpdateCreationDateFormat() {
        // A new instance is made on each call because SimpleDateFormat keeps parse state and may
        // not be shared across threads; Locale.US keeps the digits ASCII on every device.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static DateFormat getYearDateFormat() {
        return new SimpleDateFormat("yyyy", Locale.US);
    }

    /**
     * Parses the server's ISO-8601 dates, e.g. "2015-03-03T10:00:00Z" or
     * "2015-03-03T11:00:00+0100". Null for an empty or unparseable string.
     */
    public static Date parseServerDate(String date) {
        if (isEmpty(date)) {
            return null;
        }
        // The pattern letter Z parses numeric offsets such as +0100 but not the letter Z, so a
        // trailing Z is replaced by +0000 before parsing.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date.endsWith("Z") ? date.substring(0, date.length() - 1) + "+0000" : date);
        } catch (ParseException e) {
            debugError("Unparseable date: " + date);
            return null;
        }
    }

    /**
     * True when Integer.parseInt accepts the string.
     */
    public static boolean stringIsNumber(String string) {
        try {
            // Accepts an optional sign and digits within the int range only, so "12.5", " 12",
            // null and "3000000000" all give false.
            Integer.parseInt(string);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean jsonArrayContains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            // optString turns entries that are not strings into their text, so the number 5
            // matches "5"; value must not be null.
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public static void putToJsonObject(JSONObject object, String key, Object value) {
        try {
            // A JSONException from put is logged and dropped, so the key is simply absent
            // afterwards.
            object.put(key, value);
        } catch (JSONException e) {
            debugError(Log.getStackTraceString(e));
        }
    }

    public static void hideKeyboard(EditText editText) {
        InputMethodManager manager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void makeUnderlined(TextView textView) {
        // ORing in the flag keeps the paint flags already set.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * Sends an app view hit for the page, e.g. "/app/login".
     */
    public static void notifyGoogleAnalytics(Context context, String page) {
        EasyTracker tracker = EasyTracker.getInstance(context);
        // The screen name stays set on the tracker, so later hits also carry it until the next
        // call.
        tracker.set(Fields.SCREEN_NAME, page);
        tracker.send(MapBuilder.createAppView().build());
    }

    public static void openUrl(Activity activity, String url) {
        BaseActivity.openUrl(activity, url);
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is the name used before API 16; both calls remove the same
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Posts the task to the main thread, also when called from it.
     */
    public static void runOnMainThread(Runnable runnable) {
        // The task is queued behind messages already waiting, so the caller returns before it
        // runs.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runWithDelay(int delayMs, Runnable runnable) {
        // Also runs on the main thread; the delay is a minimum counted from this call.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
