/*
 * Describes which server preview of a document to load and how to decode it. Instances carry a
 * document uuid and a size name that the downloader forwards to the API. Static helpers build the
 * preview URL, check the image loader's memory cache, and compute decode options per size,
 * measuring the display once and caching the result.
 */
package me.organize.android.api.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.organize.android.TalledexApp;
import me.organize.android.api.OrganizeServer;
import me.organize.android.model.dao.Document;
import me.organize.android.utils.Utils;

public class PreviewInfo {
	
	public static final String SMALL = "small";
	
	public static final String BIG = "big";
	
	public static final float SMALL_SIZE = 520;
	
	public static final float BIG_SIZE = 980;
	
	/**
	 * Zero means not yet measured; the first getDecodeOptions call reads the default display width
	 * into it.
	 */
	public static int displayWidth = 0;
	
	public String uuid;
	
	public String size;
	
	public PreviewInfo(String uuid, String size) {
		this.uuid = uuid;
		this.size = size;
	}
	
	
	/**
	 * True when the memory cache holds at least one key for this image URL.
	 */
	public static boolean existsInMemory(String url) {
		List<String> keys = MemoryCacheUtil.findCacheKeysForImageUri(url, ImageLoader.getInstance().getMemoryCache());
		return Utils.notEmpty(keys);
	}
	
	/**
	 * Options are built once per size string and then returned from here, so the display width
	 * seen on the first call for a size stays in effect.
	 */
	public static Map<String, BitmapFactory.Options> optionsCache = new HashMap<String, BitmapFactory.Options>();
	
	public static BitmapFactory.Options getDecodeOptions(String size) {
		BitmapFactory.Options cachedOptions = optionsCache.get(size);
		if(cachedOptions != null)
			return cachedOptions;
		BitmapFactory.Options result = new BitmapFactory.Options();
		result.inPreferredConfig = Bitmap.Config.RGB_565;
		if(displayWidth == 0) {
			WindowManager wm = (WindowManager) TalledexApp.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			displayWidth = display.getWidth(); 
		}
		
		if(displayWidth > 0) {
			float previewWidth = displayWidth;
			float previewHeight;
			if(SMALL.equals(size))
				previewWidth = previewWidth * .4f;
			if(SMALL.equals(size))
				previewHeight = SMALL_SIZE;
			else
				previewHeight = BIG_SIZE;
			// The ratio of preview height to target width is rounded: on a 1080-pixel display
			// SMALL gives 520 / 432 ≈ 1.2, so 1, and BIG gives 980 / 1080 ≈ 0.9, so 1; on a
			// 400-pixel display SMALL gives 520 / 160 = 3.25, so 3.
			result.inSampleSize = Math.round(previewHeight / previewWidth);
		}
		else {
			result.inSampleSize = 1;
		}
		optionsCache.put(size, result);
		return result;
	}
	
	public static String getPreviewUrl(Document document, String size) {
		return OrganizeServer.getPreviewLink(document.getUuid(), size);
	}
}
