package com.ixvoro.livescanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.talledex.scanme.ScanMeApp;

/**
 * Keeps every cached page image in one flat folder, named by kind prefix, page ID and, for doku
 * and preview files, the filter state, so save, load, exists and delete must build identical
 * names.
 */
public class LSImageController {

    // constants

	/**
	 * Folder name where temporary images will be saved on external device
	 */
	public static final String kImageCacheFolderName = "imgcache";

	/**
	 * Base width (only width, not height, because aspect ration of video is 4:3)
	 * of photo-preview image, which will be displayed in overview and editing-view.
	 */
	public static final int kMinPhotoPreviewWidth = 600;

	/**
	 * Maximum allowed base width of photo-preview image.
	 */
    public static final int kMaxPhotoPreviewWidth = 1024;

	/**
	 * Value of 1.0 means that display width is the same width of photo-preview image
	 */
	public static final float PHOTO_PREVIEW_WIDTH_BY_SCREEN_WIDTH_COEFFICIENT = 1.0f;





	// --------------------------------------------------------------------------------------------------
	// public static methods
	// --------------------------------------------------------------------------------------------------

	public static void assureImageCacheDirExists()
	{
		// The save methods open files directly in this folder and return null if it is missing, so
		// this must run before any save.
		File imageDir = LSImageController.getImageCacheDirPath();
		if (!imageDir.exists())
		{
			// folder does not exist on SD Card
			imageDir.mkdirs();
		}
	}


	public static void clearCompleteImageCache()
	{
		// listFiles returns null when the folder does not exist or cannot be read, which the null
		// check below treats as nothing to delete.
		File[] files = getImageCacheDirPath().listFiles();

		if (files != null)
		{
			for (int i=0; i<files.length; i++) {
				// Only entries directly inside the folder are removed; a non-empty subfolder makes
				// delete fail, and failures are ignored.
				files[i].delete();
			}
		}
	}


	/**
	 * Delete all cached images from a certain page
	 * 
	 * @param lspage page to clear cache
	 */
	public static void clearCompleteImageCache(LSPage lspage)
	{
		// all computed images
		LSImageController.clearPageBlurCache(lspage);
		// Preview and doku files are deleted under both filter names, so no variant is left
		// whatever the page's current filter state.
		LSImageController.clearPagePreviewCache(lspage);
		LSImageController.clearPageImageCache(lspage);
		LSImageController.clearPageImageRootCache(lspage);

		// source images
		LSImageController.deleteImageWithFilename(String.format("source_sml_%s.jpg", LSImageController.getPageDescription(lspage)));
		LSImageController.deleteImageWithFilename(String.format("source_%s.jpg", LSImageController.getPageDescription(lspage)));
		LSImageController.deleteImageWithFilename(String.format("source_opengl_sml_%s.jpg", LSImageController.getPageDescription(lspage)));
		LSImageController.deleteImageWithFilename(String.format("source_opengl_%s.jpg", LSImageController.getPageDescription(lspage)));
	}


	/**
	 * Delete image cache for blur-image
	 * 
	 * @param lspage page to clear cache
	 */
	public static void clearPageBlurCache(LSPage lspage)
	{
		LSImageController.deleteImageWithFilename(String.format("blur_%s.jpg", LSImageController.getPageDescription(lspage)));
	}


	/**
	 * Delete image cache for "doku-image" (full documents images)
	 * 
	 * @param lspage page to clear cache
	 */
	public static void clearPageImageCache(LSPage lspage)
	{
		// Filter: not activated, normal image
		LSImageController.deleteImageWithFilename(
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(false))
				);

		// Filter: activated, filtered image
		LSImageController.deleteImageWithFilename(
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(true))
				);
	}

	/**
	 * Delete image cache for "doku-root-image" (full document image without smoothness) - this is the source for
	 * full document image!
	 * 
	 * @param lspage page to clear cache
	 */
	public static void clearPageImageRootCache(LSPage lspage)
	{
		LSImageController.deleteImageWithFilename(String.format("doku_root_%s.jpg", LSImageController.getPageDescription(lspage)));
	}



	/**
	 * Delete image cache for small "preview-image"
	 * 
	 * @param lspage page to clear cache
	 */
	public static void clearPagePreviewCache(LSPage lspage)
	{
		// Filter: not activated
		LSImageController.deleteImageWithFilename(
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(false))
				);
		// Filter: activated
		LSImageController.deleteImageWithFilename(
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(true))
				);
	}

	
	/**
	 * Create a smaller version of photo image, sized by the screen width.
	 * 
	 * @param sourceFile source image file
	 * @param lspage page to insert
	 */
	public static void createPhotoPreview(File sourceFile, LSPage lspage)
	{
		// get screen width
		int screenWidth = 0;
		WindowManager wm = (WindowManager) ScanMeApp.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Display.getSize exists only from API level 13; older devices fall back to the deprecated
		// getWidth.
		if (Build.VERSION.SDK_INT >= 13) {
			Point size = new Point();
			display.getSize(size);
			screenWidth = size.x;
		}
		else {
			screenWidth = display.getWidth(); // deprecated
		}

		// compute desired preview size
		int photoPreviewWidth = Math.round((PHOTO_PREVIEW_WIDTH_BY_SCREEN_WIDTH_COEFFICIENT * screenWidth));
		// Clamps the width to 600..1024: a 1440 px screen gives 1024, a 480 px screen gives 600.
		if (photoPreviewWidth > kMaxPhotoPreviewWidth) photoPreviewWidth = kMaxPhotoPreviewWidth;
		if (photoPreviewWidth < kMinPhotoPreviewWidth) photoPreviewWidth = kMinPhotoPreviewWidth;
		// Integer division truncates: 1024 gives 1365, 600 gives 800.
		int photoPreviewHeight = 4 * photoPreviewWidth / 3; // 4:3 aspect ratio
		Log.d("GPuRenderer", "photo preview size = " + photoPreviewWidth +" , " + photoPreviewHeight);

		// create image with wanted size
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions, so the sample size can be chosen before any
		// pixels are allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourceFile.getPath(), opts);
		// Height is passed before width here and in the resize below; swapping them distorts the
		// preview.
		opts.inSampleSize = MyBitmapFunctions.calculateInSampleSize(opts, photoPreviewHeight, photoPreviewWidth);
		opts.inJustDecodeBounds = false;

		// With inJustDecodeBounds reset, this second decode allocates the subsampled bitmap.
		Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getPath(), opts);

		bitmap = MyBitmapFunctions.getResizedBitmap(bitmap, photoPreviewHeight, photoPreviewWidth);
		bitmap = MyBitmapFunctions.getRotatedBitmap(bitmap);
		
		// and save created image
		savePhotoPreview(bitmap, lspage);
	}


	/**
	 * Delete an image file from the image cache folder
	 * 
	 * @param filename with extension .jpg
	 */
	private static void deleteImageWithFilename(String filename)
	{
		// Deleting a missing file is not an error; the result of delete is ignored.
		File imgFilePath = getPathForFilename(filename);
		File imgFile = new File(imgFilePath.getPath());
		imgFile.delete();
	}

	
	/**
	 * Get path and filename where output PDF document should be created/saved
	 * 
	 * @return file object, which (may) exists later
	 */
	public static File getDocumentPDFFilePath()
	{
		Date today = new Date();
		// The name has one-second resolution, so two calls within the same second return the same
		// file.
		String fileName = String.format("scan_%s.pdf", new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(today));
		return getPathForFilename(fileName);
	}
	
	
	/**
	 * Return description of the filter
	 * 
	 * @param filterActivated filter activated (true) or deactivated (false)
	 * @return string value
	 */
	private static String getFilterDescription(boolean filterActivated)
	{
		String description = "";
		if (filterActivated) {
			description = "filterActivated";
		}
		else {
			description = "filterDeactivated";
		}

		return description;
	}

	/**
	 * @return Folder path to store images for caching (temporary)
	 */
	private static File getImageCacheDirPath()
	{
		// getExternalCacheDir can return null when external storage is unavailable; the folder
		// then resolves as a relative path.
		return new File(ScanMeApp.getContext().getExternalCacheDir(), kImageCacheFolderName);
	}
	
	
	/**
	 * Helper for image save function
	 * 
	 * @param lspage {@code LSPage}
	 * @return string description that can be used for filenames
	 */
	@SuppressLint("DefaultLocale")
	private static String getPageDescription(LSPage lspage)
	{
		// Uses the default locale; all file names go through this helper so that writers and
		// readers agree.
		return String.format("%d", lspage.getPageID());
	}


	/**
	 * Delivers file path for full-grown document image.
	 * 
	 * @param lspage {@code LSPage}
	 * @return {@code java.io.File} object but not created yet
	 */
	public static File getPageImageFile(LSPage lspage)
	{
		// Only the variant matching the page's current filter state is addressed.
		return getPathForFilename(
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}

	
	/**
	 * Get the file of the preview image of a page
	 * 
	 * @param lspage {@code LSPage}
	 * @return {@code java.io.File} object, the file may not exist
	 */
	public static File getPagePreviewFile(LSPage lspage)
	{
		return getPathForFilename(
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}

	
	/**
	 * Get a name of a PDF file to save a single preview-page document
	 * 
	 * @param lspage {@code LSPage}
	 * @return {@code java.io.File} object representing a non-existing file
	 */
	public static File getPagePreviewPDFFile(LSPage lspage)
	{
		return getPathForFilename(
				String.format("preview_%s_%s.pdf", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}


	/**
	 * Extend filename with path to folder
	 * 
	 * @param filename
	 * @return File object that points to the file - however this file does not exist yet!
	 */
	private static File getPathForFilename(String filename)
	{
		return new File(getImageCacheDirPath(), filename);
	}


   	public static boolean gpuRendererSourceBigExists(LSPage lspage)
    {
        return imageExistsWithFilename(String.format("source_opengl_%s.jpg", getPageDescription(lspage)));
    }

    public static boolean gpuRendererSourceSmallExists(LSPage lspage)
    {
        return imageExistsWithFilename(String.format("source_opengl_sml_%s.jpg", getPageDescription(lspage)));
    }
	

	/**
	 * Test if a file in image folder exists
	 * 
	 * @param filename with extension .jpg
	 * @return true if file exists, otherwise false
	 */
	private static boolean imageExistsWithFilename(String filename)
	{
		File imgFilePath = getPathForFilename(filename);
		File imgFile = new File(imgFilePath.getPath());
		return imgFile.exists();
	}


    public static Bitmap loadGpuRendererSourceBig(LSPage lspage)
    {
        return loadImageWithFilename(String.format("source_opengl_%s.jpg", getPageDescription(lspage)));
    }

    public static Bitmap loadGpuRendererSourceSmall(LSPage lspage)
    {
        return loadImageWithFilename(String.format("source_opengl_sml_%s.jpg", getPageDescription(lspage)));
    }


    /**
	 * Load image from disk
	 * 
	 * @param filename with extension .jpg
	 * @return ready to use {@code Bitmap} object
	 */
	private static Bitmap loadImageWithFilename(String filename)
	{
		return loadImageWithFilename(filename, false);
	}

	private static Bitmap loadImageWithFilename(String filename, boolean preferBetterQuality)
	{
        Bitmap bitmap;

		File imgFilePath = getPathForFilename(filename);

		// get image size on disk
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Bounds-only pass so the sample size keeps the decoded bitmap within memory limits.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgFilePath.getPath(), opts);
		opts.inSampleSize = MyBitmapFunctions.getSampleSizeToFitInMemory(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;

		// Without this flag the decoder's default pixel configuration applies.
		if (preferBetterQuality) {
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}

		// BitmapFactory returns null if the file is missing or cannot be decoded, so callers may
		// receive null.
		bitmap = BitmapFactory.decodeFile(imgFilePath.getAbsolutePath(), opts);

		return bitmap;
	}


	public static Bitmap loadPageBlur(LSPage lspage)
	{
		return loadImageWithFilename(String.format("blur_%s.jpg", LSImageController.getPageDescription(lspage)));
	}


	public static Bitmap loadPageImage(LSPage lspage)
	{
		return loadImageWithFilename(
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}

	
	public static Bitmap loadPageImageRoot(LSPage lspage)
	{
		return loadImageWithFilename(String.format("doku_root_%s.jpg", LSImageController.getPageDescription(lspage)));
	}



	public static Bitmap loadPagePreview(LSPage lspage)
	{
		return loadImageWithFilename(
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}

	
	public static Bitmap loadPhoto(LSPage lspage)
	{
		return loadImageWithFilename(String.format("source_%s.jpg", LSImageController.getPageDescription(lspage)));
	}

	
	public static Bitmap loadPhotoPreview(LSPage lspage)
	{
		return loadPhotoPreview(lspage, false);
	}

	public static Bitmap loadPhotoPreview(LSPage lspage, boolean asBestQualityAsPossible)
	{
		return loadImageWithFilename(String.format("source_sml_%s.jpg", LSImageController.getPageDescription(lspage)), asBestQualityAsPossible);
	}
	
	
	/**
	 * 
	 * @param lspage {@code LSPage}
	 * @return true if cache image blur file exists
	 */
	public static boolean pageBlurExists(LSPage lspage)
	{
		return LSImageController.imageExistsWithFilename(String.format("blur_%s.jpg", LSImageController.getPageDescription(lspage)));
	}

	
	/**
	 * 
	 * @param lspage {@code LSPage}
	 * @return true if cache image "doku" (full-grown) file exists
	 */
	public static boolean pageImageExists(LSPage lspage)
	{
		return LSImageController.imageExistsWithFilename(
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}


	/**
	 * 
	 * @param lspage {@code LSPage}
	 * @return true if cache image "doku-root" file exists
	 */
	public static boolean pageImageRootExists(LSPage lspage)
	{
		return LSImageController.imageExistsWithFilename(
				String.format("doku_root_%s.jpg", LSImageController.getPageDescription(lspage))
				);
	}
	

	/**
	 * 
	 * @param lspage {@code LSPage}
	 * @return true if cache image preview file exists
	 */
	public static boolean pagePreviewExists(LSPage lspage)
	{
		return LSImageController.imageExistsWithFilename(
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated()))
				);
	}


    public static void saveGpuRendererSourceBig(Bitmap btmImg, LSPage lspage)
    {
        saveJPEGImage(btmImg, String.format("source_opengl_%s.jpg", getPageDescription(lspage)), 1.0f);
    }

    public static void saveGpuRendererSourceSmall(Bitmap btmImg, LSPage lspage)
    {
    	saveJPEGImage(btmImg, String.format("source_opengl_sml_%s.jpg", getPageDescription(lspage)), 1.0f);
    }


    /**
	 * Save image as JPEG
	 * 
	 * @param btmImg {@code Bitmap}
	 * @param filename Filename of the to be created file
	 * @param qualityFactor Potency value of compress ratio from 0.0 (bad compression & low quality) to 1.0 (low compression & high quality).
	 * @return {@code java.io.File} object of saved file, this file exists, otherwise null
	 */
	private static File saveJPEGImage(Bitmap btmImg, String filename, float qualityFactor)
	{
		File imgFilePath = getPathForFilename(filename);

		try
		{
			FileOutputStream fOut = new FileOutputStream(imgFilePath);
			try {
				// Maps the factor from 0.0..1.0 to the JPEG quality from 0..100, e.g. 0.85 becomes
				// 85.
				int compressValue = Math.round(100.0f * qualityFactor);
				btmImg.compress(Bitmap.CompressFormat.JPEG, compressValue, fOut);
				fOut.flush();
			}
			finally
			{
				// The stream is closed even if compress or flush throws; any exception then yields
				// null.
				fOut.close();
			}
		}
		catch (Exception e)
		{
			// Returns null on failure; none of the public save wrappers pass that result on.
			e.printStackTrace();
			return null;
		}

		return imgFilePath;
	}
	

	/**
	 * Save a byte array as JPEG image
	 * 
	 * @param imageData array
	 * @param filename to save
	 * @return {@code java.io.File} object of saved file, this file exists, otherwise null
	 */
	private static File saveJPEGImage(byte[] imageData, String filename)
	{
		File imgFilePath = getPathForFilename(filename);

		FileOutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(imgFilePath);
			fOut.write(imageData);
			fOut.flush();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// A failure while closing is also reported as null, even after the write succeeded.
			try
			{
				if (fOut != null) fOut.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		return imgFilePath;
	}
	

	public static void savePageBlur(Bitmap btmImg, LSPage lspage)
	{
		saveJPEGImage(btmImg, String.format("blur_%s.jpg", LSImageController.getPageDescription(lspage)), 1.0f);
	}

	public static void savePageImage(Bitmap btmBitmap, LSPage lspage, float qualityFactor)
	{
		saveJPEGImage(
				btmBitmap,
				String.format("doku_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated())),
				qualityFactor
				);
	}

	public static void savePageImageRoot(Bitmap btmBitmap, LSPage lspage)
	{
		saveJPEGImage(btmBitmap, String.format("doku_root_%s.jpg", LSImageController.getPageDescription(lspage)), 1.0f);
	}

	public static void savePagePreview(Bitmap btmBitmap, LSPage lspage)
	{
		saveJPEGImage(
				btmBitmap,
				String.format("preview_%s_%s.jpg", LSImageController.getPageDescription(lspage), LSImageController.getFilterDescription(lspage.getFilterActivated())),
				1.0f
				);
	}


	/**
	 * Save photo data to image file.
	 * If the photo exceeds the maximum texture size, it is scaled down before saving.
	 * 
	 * @param photoContainer Container with photo as byte array
	 * @param lspage page the photo belongs to
	 * @return {@code java.io.File} object to saved photo, or null if saving failed
	 */
	public static File savePhoto(ByteArrayHolder photoContainer, LSPage lspage)
	{
		File imgFileHndl = null;

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only the dimensions are decoded here; the full decode happens only if the photo is too
		// big.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photoContainer.getData(), 0, photoContainer.length(), opts);

		int imgWidth = opts.outWidth;
		int imgHeight = opts.outHeight;		
		Log.i("ImageController", String.format("photo size = %d x %d", imgWidth, imgHeight));

		// This value is read from LSGPURenderer and must already be set when a photo is saved.
		int maxTextureSize = LSGPURenderer.maxTextureSize;
		Log.i("ImageController", "maxTextureSize = " + maxTextureSize);

		String filename = String.format("source_%s.jpg", LSImageController.getPageDescription(lspage));

		// Photos that fit are written as the original bytes without re-encoding.
		if (imgWidth > maxTextureSize || imgHeight > maxTextureSize)
		{
			opts.inJustDecodeBounds = false;
			// Subsampling reduces by integer factors only, so the result may still exceed the
			// limit and is resized below.
			opts.inSampleSize = MyBitmapFunctions.getSampleSizeToFitInMemory(imgWidth, imgHeight);

			Bitmap bm = BitmapFactory.decodeByteArray(photoContainer.getData(), 0, photoContainer.length(), opts);
			// The byte data is not read again on this path, so it is released right after the
			// decode.
			photoContainer.recycle();

			int bmWidth = bm.getWidth();
			int bmHeight = bm.getHeight();

			// scale down so that the longer side fits into maxTextureSize
			if (bmWidth > maxTextureSize || bmHeight > maxTextureSize)
			{
				int maxW;
				int maxH;

				// The longer side gets the limit, and the other side is scaled in proportion:
				// 4000x3000 with a limit of 2048 gives 2048x1536.
				if (bmWidth > bmHeight)
				{
					maxW = maxTextureSize;
				}
				else
				{
					maxW = maxTextureSize * bmWidth / bmHeight;
				}

				// For a square bitmap both branches fall through, and each side becomes the limit
				// by the formula.
				if (bmHeight > bmWidth)
				{
					maxH = maxTextureSize;
				}
				else
				{
					// Multiplies before dividing so integer division does not lose the ratio.
					maxH = maxTextureSize * bmHeight / bmWidth;
				}

				// Height is passed before width, as in createPhotoPreview.
				bm = MyBitmapFunctions.getResizedBitmapWithMemoryCheck(bm, maxH, maxW);

			}
			Log.i("ImageController", String.format("resized photo size = %d x %d", bm.getWidth(), bm.getHeight()));

			// Re-encoded at full quality; returns null if saving fails.
			imgFileHndl = saveJPEGImage(bm, filename, 1.0f);
		}
		else
		{
			// Must write before recycle, since the write still reads the container's data.
			imgFileHndl = saveJPEGImage(photoContainer.getData(), filename);
			photoContainer.recycle();
		}

		return imgFileHndl;
	}
	

	/**
	 * Save a small version of preview image to disk
	 * 
	 * @param bm {@code Bitmap} image object
	 * @param lspage {@code LSPage}
	 */
	public static void savePhotoPreview(Bitmap bm, LSPage lspage)
	{
		// This is the file loadPhotoPreview reads and clearCompleteImageCache(LSPage) deletes as
		// source_sml.
		saveJPEGImage(bm, String.format("source_sml_%s.jpg", LSImageController.getPageDescription(lspage)), 1.0f);
	}


}
