/*
 * Computes bitmap sizes and power-of-two sample factors against the heap the process can still
 * use, and builds new bitmaps by scaling or rotating. The memory checks estimate an ARGB_8888
 * bitmap at width times height times 4 bytes and compare that with getAvailableMemory. They then
 * halve the dimensions or double the sample factor until the estimate fits. Every producing method
 * returns a new bitmap and never alters its source.
 */
package com.ixvoro.livescanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Scaling, rotating and subsampling helpers for the scanner's bitmaps. Sizes in memory are
 * counted at 4 bytes per pixel (ARGB_8888).
 */
public class MyBitmapFunctions {

	/**
	 * Returns a new ARGB_8888 bitmap of exactly the given size holding the whole source, which
	 * is left as it is. The width comes first: the photo preview passes its height first because
	 * the camera image is rotated into portrait only afterwards.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		Bitmap resized = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		// Passing null as the source rectangle draws the whole source, stretched to the full
		// target rectangle, and the filter flag smooths the scaling.
		new Canvas(resized).drawBitmap(bm, null, new Rect(0, 0, newWidth, newHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return resized;
	}

	/**
	 * Like getResizedBitmap with the height first, but halves both sides until the new bitmap
	 * fits into the free heap.
	 */
	public static Bitmap getResizedBitmapWithMemoryCheck(Bitmap bm, int maxHeight, int maxWidth) {
		// Example: 2000 by 1500 needs 12,000,000 bytes, so with 5,000,000 free the loop halves
		// once to 1000 by 750, which needs 3,000,000. Odd sizes lose a pixel to integer division.
		while ((long) maxWidth * maxHeight * 4 > getAvailableMemory()) {
			maxWidth /= 2;
			maxHeight /= 2;
		}
		return getResizedBitmap(bm, maxWidth, maxHeight);
	}

	/**
	 * Turns the bitmap a quarter clockwise, from the camera's landscape into portrait.
	 */
	public static Bitmap getRotatedBitmap(Bitmap bm) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Passing true filters while rotating, and the result has the source's width and height
		// swapped.
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	/**
	 * Largest power of two that still decodes the image at least at the requested size.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Example: for a 4000 by 3000 image with 1000 by 750 requested, the factor goes from 1 to
		// 2 and then to 4, because 1000 by 750 still meets the request. It stops there because 500
		// by 375 would fall short, so 4 is returned.
		while ((options.outWidth / (inSampleSize * 2)) >= reqWidth && (options.outHeight / (inSampleSize * 2)) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Smallest power of two with which the decoded image takes at most half of the free heap,
	 * leaving room for the copy a resize makes.
	 */
	public static int getSampleSizeToFitInMemory(int width, int height) {
		int sampleSize = 1;
		// The long cast keeps the product from overflowing int. Example: 4000 by 3000 is
		// 48,000,000 bytes, so with 40,000,000 free the limit is 20,000,000 and a factor of 2, at
		// 12,000,000 bytes, is returned.
		while ((long) (width / sampleSize) * (height / sampleSize) * 4 > getAvailableMemory() / 2) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static long getAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		// Free heap is the growth limit minus the part of the current heap in use now, which is
		// total minus free.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}
}
