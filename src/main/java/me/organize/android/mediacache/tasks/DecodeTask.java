/*
 * Decodes a cached file into a bitmap sized for its media type on a worker thread. The result is
 * posted as DECODED with the bitmap under the "bitmap" key, or as DECODE_ERROR. Error types get a
 * generated placeholder. Other types get a bounds-only decode, then a sample size from the type's
 * width limit, then a reusable bitmap offered on API 11+ before the real decode. Avatars are
 * cropped and masked to a circle.
 */
package me.organize.android.mediacache.tasks;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import me.organize.android.mediacache.MediaCacheHandler;
import me.organize.android.mediacache.MediaCacheManager;
import me.organize.android.mediacache.MediaInfo;
import me.organize.android.utils.Utils;

public class DecodeTask extends MediaTask implements Runnable {

	private static final boolean DEBUG = true;
	private static final String TAG = DecodeTask.class.getSimpleName();

	private String mURL;
	private String mFrom;

	public DecodeTask(String url, String from, Handler handler) {
		super(handler);

		mURL = url;
		mFrom = from;
	}

	/**
	 * Needs outWidth and outHeight from a bounds decode. Uses the smaller rounded ratio, so the
	 * tighter side stays near the limit: 4000x3000 against 1000 gives ratios 4 and 3, so the
	 * sample size is 3.
	 */
	private static void calculateInSampleSize(BitmapFactory.Options options, float reqWidth, float reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round(height / reqHeight);
			final int widthRatio = Math.round(width / reqWidth);
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		options.inSampleSize = inSampleSize;
	}

	/**
	 * Builds a square placeholder whose side is the FULL width limit for ERROR_FULL and the
	 * PREVIEW limit otherwise. A red bold "!" at half the side's size is centered using its
	 * measured bounds.
	 */
	private Bitmap prepareErrorBitmap(MediaInfo.Type type) {
		int width;
		int height;
		if (type == MediaInfo.Type.ERROR_FULL) {
			width = (int) MediaInfo.getWidthLimit(MediaInfo.Type.FULL);
			height = width;
		} else {
			width = (int) MediaInfo.getWidthLimit(MediaInfo.Type.PREVIEW);
			height = width;
		}

		Bitmap bitmap = Bitmap.createBitmap(
				width, height, MediaInfo.getConfig()
				);
		Canvas canvas = new Canvas(bitmap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setTextSize(width / 2);
		paint.setTypeface(Typeface.DEFAULT_BOLD);

		Rect textBound = new Rect();
		paint.getTextBounds("!", 0, 1, textBound);

		int tWidth = Math.abs(textBound.left) + Math.abs(textBound.right);
		int tHeight =  Math.abs(textBound.top) + Math.abs(textBound.bottom);

		// drawText takes a baseline, so height - (height/2 - tHeight/2) puts the baseline
		// tHeight/2 below the middle, vertically centering the glyph.
		canvas.drawText("!", (width / 2) - (tWidth / 2), height - ((height / 2) - (tHeight / 2)), paint);

		return bitmap;
	}

	/**
	 * Takes the centered square of the shorter side: 300x200 starts at x = 50 and yields 200x200.
	 * A round rect with radius half the side is a circle, and SRC_IN then keeps only bitmap pixels
	 * inside it. Output is always ARGB_8888.
	 */
	private Bitmap round(Bitmap oldBitmap) {
		Bitmap bitmap;

		float roundPx;
		int width = oldBitmap.getWidth();
		int height = oldBitmap.getHeight();

		if (width > height) {
			bitmap = Bitmap.createBitmap(oldBitmap, (width - height) / 2, 0, height, height);
			roundPx = height / 2;
			width = height;
		} else {
			bitmap = Bitmap.createBitmap(oldBitmap, 0, (height - width) / 2, width, width);
			roundPx = width / 2;
			height = width;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rectF = new RectF(0, 0, width, height);

		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		canvas.drawBitmap(bitmap, 0, 0, paint);
		bitmap.recycle();

		return output;
	}

	@SuppressLint("NewApi")
	@Override
	public void run() {
		if (DEBUG) Log.d(TAG, "Start decoding file - " + mFrom);

		MediaCacheManager mediaManager = MediaCacheManager.getInstance();

		// The manager must already hold a record for mURL; its type chooses every later branch.
		MediaInfo.Type type = mediaManager.getCacheRecord(mURL).getType();

		if (type == MediaInfo.Type.ERROR_FULL || type == MediaInfo.Type.ERROR_PREVIEW) {
			Message ok = mHandler.obtainMessage(MediaCacheHandler.DECODED, mURL);
			Bundle data = new Bundle();
			data.putParcelable("bitmap", prepareErrorBitmap(type));
			ok.setData(data);
			mHandler.sendMessage(ok);
			return;
		}

		//set only for decoding bounds
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		BitmapFactory.decodeFile(mFrom, options);

		if (DEBUG) Log.d(TAG, "Width - " + options.outWidth);
		if (DEBUG) Log.d(TAG, "Height - " + options.outHeight);

		if (type == MediaInfo.Type.FULL) {
			float size = MediaInfo.getWidthLimit(MediaInfo.Type.FULL); 
			calculateInSampleSize(options, size, size);
		} else {
			float size = MediaInfo.getWidthLimit(MediaInfo.Type.PREVIEW);
			calculateInSampleSize(options, size, size);
		}

		if (Build.VERSION.SDK_INT >= 11) {
			// Repeating the bounds decode with inSampleSize set makes the out dimensions reflect
			// the sampled size before getReusableBitmap receives the options.
			BitmapFactory.decodeFile(mFrom, options);
			if (DEBUG) Log.d(TAG, "hc width - " + options.outWidth);
			if (DEBUG) Log.d(TAG, "hc height - " + options.outHeight);
			mediaManager.getReusableBitmap(options);
		}

		//set only for real decoding
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = MediaInfo.getConfig();

		Utils.debug("sampleSize: " + options.inSampleSize);
		bitmap = BitmapFactory.decodeFile(mFrom, options);

		// A failed decode with a reuse candidate gives that candidate back to the manager and
		// retries without one.
		if (bitmap == null) {
			mediaManager.addReusableBitmap(options.inBitmap);
			options.inBitmap = null;
			bitmap = BitmapFactory.decodeFile(mFrom, options);
		}

		// Reached only when both attempts fail; the URL is the message object so the handler can
		// find the record.
		if (bitmap == null) {
			Message error = mHandler.obtainMessage(MediaCacheHandler.DECODE_ERROR, mURL);
			mHandler.sendMessage(error);
			return;
		}

		if (type == MediaInfo.Type.AVATAR) {
			bitmap = round(bitmap);
		}

		if (DEBUG) Log.d(TAG, "Finished decoding file - " + mFrom);

		Message ok = mHandler.obtainMessage(MediaCacheHandler.DECODED, mURL);
		Bundle data = new Bundle();
		data.putParcelable("bitmap", bitmap);
		ok.setData(data);
		mHandler.sendMessage(ok);
	}
}
