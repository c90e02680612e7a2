package com.ixvoro.livescanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImage3x3ConvolutionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDokuOptiFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDummyFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageProjectiveTransformationFilter;

import me.talledex.scanme.ScanMeApp;

@SuppressLint("NewApi")
public class LSGPURenderer
	{
	/**
	 * Stays at 1024 until determineMaxTextureSize finds a positive value.
	 */
	public static int maxTextureSize = 1024;
	public static boolean maxTextureSizeResolved = false;
	public static final float kOptiFilterOffset = .05f;
	public static final float kOptiFilterWeight = 1.1f;
	public static final int kMaxBlurredImageSize = 165;
	
	public static final float kJpegOutputQuality = .50f;
	
	/**
	 * This is for OCR: What is the minimum texture size we want for the output image?
	 */
	public static final int kMinOcrTextureSize = 1500;
	
	/**
	 * This is for the page image: What is the maximum texture size we want for the output image?
	 */
	public static final int kMaxOcrTexturesize = 3500;
	
	public static final int kMaxPreviewSize = 1400;
	
	public static final float PREVIEW_SIZE_BY_SCREEN_SIZE_COEFFICIENT = .9f;
	
	public static final float UNUSED_MEMORY_COEFFICIENT = 0.6f;
	
	/**
	 * Re-creates the file "GpuRendererSourceBig" from the original "Photo",
	 * scaled down to the maximum texture size if needed.
	 */
	private static void createGpuRendererSourceBig(LSPage page)
		{
		LSPage cloneOfPage = new LSPage(page);
		
		Bitmap photo = LSImageController.loadPhoto(cloneOfPage);
		
		Log.d("GpuRenderer", String.format("photo size = %d x %d", photo.getWidth(), photo.getHeight()));
		
		int maxSize = maxTextureSize;
		
		Log.d("GpuRenderer", "maxTextureSize = " + maxSize);
		
		if(photo.getWidth() > maxSize || photo.getHeight() > maxSize)
			{
			int scaledWidth, scaledHeight;
			
			if(photo.getWidth() > photo.getHeight())
				{
				scaledWidth = maxSize;
				// This keeps the aspect ratio, and integer division truncates. For example, 4000 x
				// 3000 with a limit of 2048 gives 2048 x 1536.
				scaledHeight = scaledWidth * photo.getHeight() / photo.getWidth();
				}
			else
				{
				scaledHeight = maxSize;
				scaledWidth = scaledHeight * photo.getWidth() / photo.getHeight();
				}
			
			photo = MyBitmapFunctions.getResizedBitmap(photo, scaledWidth, scaledHeight);
			
			Log.d("GpuRenderer", String.format("resized photo size = %d x %d", photo.getWidth(), photo.getHeight()));
			}
		LSImageController.saveGpuRendererSourceBig(photo, cloneOfPage);
		
		System.gc();
		}
	
	/**
	 * Re-creates the file "GpuRendererSourceSmall" from the photo preview.
	 */
	private static void createGpuRendererSourceSmall(LSPage page)
		{
		LSPage cloneOfPage = new LSPage(page);
		
		Bitmap preview =LSImageController.loadPhotoPreview(cloneOfPage);
		
		LSImageController.saveGpuRendererSourceSmall(preview, cloneOfPage);
		
		System.gc();
		}
	
	/**
	 * Determines the maximum texture size on this device and stores the result in a class variable.
	 */
	public static void determineMaxTextureSize()
		{
		GPUImage ig = new GPUImage(ScanMeApp.getContext());
		// The dummy image only serves to run one render pass; its size does not matter.
		Bitmap dummy = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		ig.setImage(dummy);
		GPUImageDummyFilter idf = new GPUImageDummyFilter();
		ig.setFilter(idf);
		// rendering once lets the dummy filter query the texture size
		ig.getBitmapWithFilterApplied();
		
		int result = idf.mMaxTextureSize;
		
		Log.d("GPUImage", "maxTextureSize = " + result);
		// A zero or negative result leaves the previous value, 1024 by default, in place.
		if (result > 0)
			{
			maxTextureSize = result;
			}
		
		System.gc();
		}
	
	private static float getJpegQualityByBitmapSize(LSVec2 bitmapSize)
		{
		final int kMinQuality = 45;
		final int kMaxQuality = 85;
		float maxBitmapSide = Math.max(bitmapSize.x, bitmapSize.y);
		
		float slopeOfLinearFunction = -0.03f;
		float constantOfLinearFunction = 112f;
		
		// Quality falls linearly with the longer side: 1000 px gives 112 - 30 = 82, 2000 px gives
		// 52. Sides up to 900 px get 85 and sides from about 2234 px get 45.
		float jpegQualityPercent = (slopeOfLinearFunction * maxBitmapSide) + constantOfLinearFunction;
		jpegQualityPercent = Math.min(jpegQualityPercent, kMaxQuality);
		jpegQualityPercent = Math.max(jpegQualityPercent, kMinQuality);
		// Returned as a factor between 0.45 and 0.85, not as a percent.
		float jpegQualityFactor = jpegQualityPercent / 100;
		
		Log.d("GpuRenderer", "jpegQuality = " + Math.round(jpegQualityFactor * 100) + " for bitmap size " + maxBitmapSide);
		
		return jpegQualityFactor;
		}
	
	/**
	 * Returns the target size of the page image: the frame size scaled to the source size,
	 * limited by the source size, the available memory and the maximum texture size.<br>
	 * Note: frameSize is scaled in place.
	 */
	private static LSVec2 getMagicPageImageSize(LSVec2 frameSize, LSVec2 sourceSize)
		{
		float longerSourceSide = Math.max(sourceSize.x, sourceSize.y);
		
		// This scales the caller's vector in place. The frame size is taken relative to the
		// source's longer side, so 0.7 x 0.9 with a 3000 px source gives 2100 x 2700.
		frameSize.multWithScalar(longerSourceSide);
		
		LSVec2 targetSize = new LSVec2(frameSize);
		
		// The bound is a square of the source's longer side, not the source's own width and
		// height.
		if(targetSize.x > longerSourceSide || targetSize.y > longerSourceSide)
			{
			targetSize = LSVec2.getLetterboxedTargetSize(targetSize, new LSVec2(longerSourceSide, longerSourceSide));
			Log.d("GpuRenderer", "(case: target is bigger than source) targetSize = " + targetSize.x + " , " + targetSize.y);
			}
		
		{
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long allocatedMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// Headroom is the heap ceiling minus what is in use now (allocated minus free).
		long remainingMemoryBasedOnMax = maxMemory - (allocatedMemory - freeMemory);
		
		int bytesPerPixel = 4; // RGB + Alpha
		int skipBytes = 1; // all bytes
		// For example, 2000 x 2800 at 4 bytes per pixel needs 22,400,000 bytes.
		long memoryNeededPerSourceTexture = (long)(targetSize.x * targetSize.y * bytesPerPixel * skipBytes);
		
		// Only 60% of the remaining heap is counted as usable for one texture.
		long assumedAvailableRAM = (long)(remainingMemoryBasedOnMax * UNUSED_MEMORY_COEFFICIENT);
		
		// Pixel count grows with the square of the side, so the memory ratio is square-rooted to
		// get a per-side factor; with 40 MB needed and 10 MB available it is sqrt(0.25) = 0.5, and
		// halving both sides quarters the memory.
		double resizeFactorToReachMemoryLimit = Math.sqrt((double)assumedAvailableRAM / (double)memoryNeededPerSourceTexture);
		double resizeFactorToReachMinOcrTextureSize = kMinOcrTextureSize / Math.max(targetSize.x, targetSize.y);
		double resizeFactorToReachMaxTextureSize = maxTextureSize / Math.max(targetSize.x, targetSize.y);
		
		Log.d("GpuRenderer", "resizeFactorToReachMemoryLimit: " + resizeFactorToReachMemoryLimit);
		Log.d("GpuRenderer", "resizeFactorToReachMinOcrTextureSize: " + resizeFactorToReachMinOcrTextureSize);
		Log.d("GpuRenderer", "resizeFactorToReachMaxTextureSize: " + resizeFactorToReachMaxTextureSize);
		
		// Only shrinking happens here; a factor above 1 never enlarges targetSize.
		if(resizeFactorToReachMemoryLimit > 1)
			{
			if(resizeFactorToReachMaxTextureSize > 1)
				{
				Log.d("GpuRenderer", "memory limit OK, max texture size OK");
				}
			else
				{
				Log.d("GpuRenderer", "memory limit OK, but needs to scale down by " + resizeFactorToReachMaxTextureSize + " to fit in max texture size");
				targetSize.multWithScalar((float)(resizeFactorToReachMaxTextureSize));
				}
			}
		else // if memory is NOT enough
			{
			// When memory is short, the smaller of the two factors is applied, so the result meets
			// both the memory and the texture limit.
			if(resizeFactorToReachMaxTextureSize < resizeFactorToReachMemoryLimit)
				{
				Log.d("GpuRenderer", "memory limit not OK, max texture size not OK, needs to scale down by " + resizeFactorToReachMaxTextureSize + " to fit in max texture size");
				targetSize.multWithScalar((float)resizeFactorToReachMaxTextureSize);
				}
			else
				{
				Log.d("GpuRenderer", "memory limit not OK, needs to scale down by " + resizeFactorToReachMemoryLimit + " to avoid causing an OutOfMemory");
				targetSize.multWithScalar((float)(resizeFactorToReachMemoryLimit));
				}
			}
		}
		
		return targetSize;
		}
	
	private static LSVec2 getMagicPreviewSize(LSVec2 frameSize, LSVec2 sourceSize)
		{
		float longerSourceSide = Math.max(sourceSize.x, sourceSize.y);
		
		// This works on a copy, so unlike getMagicPageImageSize the caller's frameSize stays
		// unchanged.
		LSVec2 targetSize = new LSVec2(frameSize);
		targetSize.multWithScalar(longerSourceSide);
		
		Display display = ((WindowManager)ScanMeApp.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point screenSize = new Point();
		
		display.getSize(screenSize);
		
		// The limit is the smaller of 90% of the screen's longer side and the source's longer
		// side, capped at 1400. A 1080 x 1920 screen with a 1280 px source gives 1280.
		int maxSize = Math.min(
				Math.round(PREVIEW_SIZE_BY_SCREEN_SIZE_COEFFICIENT * Math.max(screenSize.x, screenSize.y)),
				Math.round(Math.max(sourceSize.x, sourceSize.y))
		);
		
		if(maxSize > kMaxPreviewSize)
			maxSize = kMaxPreviewSize;
		
		if(targetSize.x > maxSize || targetSize.y > maxSize)
			targetSize = LSVec2.getLetterboxedTargetSize(frameSize, new LSVec2(maxSize, maxSize));
		
		return targetSize;
		}
	
	/**
	 * Re-creates the "PageBlur" from the non-filtered page preview.<br>
	 * The preview is scaled down to fit into kMaxBlurredImageSize and then blurred several times.
	 */
	private static void renderBlurImageOfPage(LSPage page)
		{
		LSPage cloneOfPage = new LSPage(page);
		
		// a non-filtered copy of the page to fetch the preview:
		LSPage cloneOfPageWithoutFilter = new LSPage(cloneOfPage);
		cloneOfPageWithoutFilter.setFilterActivated(false);
		
		// get the Source for the blur image -> Page Preview
		Bitmap blurSource;
		
		if(LSImageController.pagePreviewExists(cloneOfPageWithoutFilter))
			{
			blurSource = LSImageController.loadPagePreview(cloneOfPageWithoutFilter);
			}
		else
			{
			// just create it ...
			renderPreviewImageOfPage(cloneOfPageWithoutFilter);
			// ... and take it:
			blurSource = LSImageController.loadPagePreview(cloneOfPageWithoutFilter);
			}
		
		LSVec2 targetSize = LSVec2.getLetterboxedTargetSize(cloneOfPage.frame.getFrameSize(), new LSVec2(kMaxBlurredImageSize, kMaxBlurredImageSize));
		
		// take even INT sizes:
		int targetWidth = 2 * Math.round(targetSize.x / 2);
		int targetHeight = 2 * Math.round(targetSize.y / 2);
		
		Bitmap resizedBlurSource = MyBitmapFunctions.getResizedBitmap(blurSource, targetWidth, targetHeight);
		
		// box blur kernel
		final float kBlurKernelMidValue = 1.0f / 9.0f;
		
		// The nine weights sum to 1, so overall brightness is kept while each pixel is averaged
		// with its neighbours.
		float[] kernel = { kBlurKernelMidValue, kBlurKernelMidValue, kBlurKernelMidValue,
						   kBlurKernelMidValue, kBlurKernelMidValue, kBlurKernelMidValue,
						   kBlurKernelMidValue, kBlurKernelMidValue, kBlurKernelMidValue };
		
		GPUImage3x3ConvolutionFilter blurFilter = new GPUImage3x3ConvolutionFilter();
		blurFilter.setConvolutionKernel(kernel);
		
		int blurIterations = 5;
		Bitmap result = Bitmap.createBitmap(resizedBlurSource);
		// Each pass blurs the previous result again, so five passes spread the blur wider than one
		// 3x3 pass.
		for(int index = 0; index < blurIterations; index++)
			{
			GPUImage ig = new GPUImage(ScanMeApp.getContext());
			ig.setImage(result);
			ig.setFilter(blurFilter);
			result = ig.getBitmapWithFilterApplied(targetWidth, targetHeight);
			}
		
		LSImageController.savePageBlur(result, cloneOfPage);
		
		System.gc();
		}
	
	public static void renderPageImage(LSPage page)
		{
		LSPage cloneOfPage = new LSPage(page);
		
		// create the GpuRenderSourceBig (if needed):
		if(!LSImageController.gpuRendererSourceBigExists(cloneOfPage))
			{
			createGpuRendererSourceBig(cloneOfPage);
			}
		
		// An existing page image is kept as is; nothing here re-renders it.
		if(!LSImageController.pageImageExists(cloneOfPage))
			{
			// Filter is active: Base The PageImage on the PageImageRoot:
			if(cloneOfPage.getFilterActivated())
				{
				// first get "the page image root":
				
				Bitmap pageImageRoot;
				
				// a non-filtered copy of the page to fetch the page image root:
				LSPage cloneOfPageWithoutFilter = new LSPage(cloneOfPage);
				cloneOfPageWithoutFilter.setFilterActivated(false);
				
				if(LSImageController.pageImageRootExists(cloneOfPageWithoutFilter))
					{
					pageImageRoot = LSImageController.loadPageImageRoot(cloneOfPageWithoutFilter);
					}
				else
					{
					// Recursing with the filter off always takes the unfiltered branch, which does
					// not recurse, so this ends after one level and leaves a page image root
					// behind.
					renderPageImage(cloneOfPageWithoutFilter);
					
					pageImageRoot = LSImageController.loadPageImageRoot(cloneOfPageWithoutFilter);
					}
				
				// get the blur image -> Page Blur
				Bitmap blurSource;
				if(LSImageController.pageBlurExists(cloneOfPage))
					{
					blurSource = LSImageController.loadPageBlur(cloneOfPage);
					}
				else
					{
					renderBlurImageOfPage(cloneOfPage);
					
					blurSource = LSImageController.loadPageBlur(cloneOfPage);
					}
				
				// ready to render as the pageImageRoot is existing and we have the pageBlur ...
				
				GPUImageDokuOptiFilter filter = new GPUImageDokuOptiFilter(kOptiFilterOffset, kOptiFilterWeight);
				filter.setBitmap(blurSource);
				
				GPUImage ig = new GPUImage(ScanMeApp.getContext());
				ig.setImage(pageImageRoot);
				ig.setFilter(filter);
				// The output keeps the root's size. The small blur bitmap is only a second filter
				// input.
				Bitmap result = ig.getBitmapWithFilterApplied(pageImageRoot.getWidth(), pageImageRoot.getHeight());
				
				LSImageController.savePageImage(result, cloneOfPage, getJpegQualityByBitmapSize(new LSVec2(pageImageRoot.getWidth(), pageImageRoot.getHeight())));
				}
			else
				{
				// Filter is off, so we render everything new
				
				// let's create "the page image root".
				
				Bitmap sourceImage = LSImageController.loadGpuRendererSourceBig(cloneOfPage);
				
				LSVec2 sourceImageSize = new LSVec2(sourceImage.getWidth(), sourceImage.getHeight());
				
				LSVec2 frameSize = cloneOfPage.frame.getFrameSize();
				
				Log.d("GpuRenderer", "frameSize = " + frameSize.x + " , " + frameSize.y);
				
				LSVec2 targetSize = getMagicPageImageSize(frameSize, sourceImageSize);
				
				// take INT sizes:
				int targetWidth = Math.round(targetSize.x);
				int targetHeight = Math.round(targetSize.y);
				
				/*
				 * Perspective Transformation
				 */
				
				LSMat3 quarterTurnMat = new LSMat3(
						0,  1, 0,
						-1, 0, 1,
						0, 0, 1);
				
				LSMat3 pageMat = cloneOfPage.frame.getGPUImageMatrix();
				
				LSMat3 combinedMat = LSMat3.getMatMatProduct(quarterTurnMat, pageMat);
				
				GPUImageProjectiveTransformationFilter filter = new GPUImageProjectiveTransformationFilter();
				// The matrix is passed transposed, in the column-major order OpenGL uses.
				filter.setTransformationMatrix(combinedMat.getTransposedFloatArray());
				
				GPUImage ig = new GPUImage(ScanMeApp.getContext());
				ig.setImage(sourceImage);
				ig.setFilter(filter);
				
				Bitmap firstPreliminaryResult = ig.getBitmapWithFilterApplied(targetWidth, targetHeight);
				
				Log.d("GpuRenderer", String.format("resulting page image size %d %d", firstPreliminaryResult.getWidth(), firstPreliminaryResult.getHeight()));
				
				// = the base image is ready ...
				
				LSImageController.savePageImageRoot(firstPreliminaryResult, cloneOfPage);
				
				LSImageController.savePageImage(firstPreliminaryResult, cloneOfPage, getJpegQualityByBitmapSize(new LSVec2(firstPreliminaryResult.getWidth(), firstPreliminaryResult.getHeight())));
				}
			}
		
		System.gc();
		}
	
	public static void renderPreviewImageOfPage(LSPage page)
		{
		LSPage cloneOfPage = new LSPage(page);
		
		// create the GpuRenderSourceSmall (if needed):
		if(!LSImageController.gpuRendererSourceSmallExists(cloneOfPage))
			{
			createGpuRendererSourceSmall(cloneOfPage);
			}
		
		if(!LSImageController.pagePreviewExists(cloneOfPage))
			{
			// Filter is active: Base the filter on the non-filtered pagePreview:
			if(cloneOfPage.getFilterActivated())
				{
				// first get a preview WITHOUT the filter
				
				Bitmap sourceImage;
				
				// a non-filtered copy of the page to fetch the preview:
				LSPage cloneOfPageWithoutFilter = new LSPage(cloneOfPage);
				cloneOfPageWithoutFilter.setFilterActivated(false);
				
				// Falls back to rendering the unfiltered preview first; that call takes the
				// non-recursive branch.
				if(LSImageController.pagePreviewExists(cloneOfPageWithoutFilter))
					{
					sourceImage = LSImageController.loadPagePreview(cloneOfPageWithoutFilter);
					}
				else
					{
					renderPreviewImageOfPage(cloneOfPageWithoutFilter);
					
					sourceImage = LSImageController.loadPagePreview(cloneOfPageWithoutFilter);
					}
				
				// get the blur image -> Page Blur
				Bitmap blurSource;
				if(LSImageController.pageBlurExists(cloneOfPage))
					{
					blurSource = LSImageController.loadPageBlur(cloneOfPage);
					}
				else
					{
					renderBlurImageOfPage(cloneOfPage);
					
					blurSource = LSImageController.loadPageBlur(cloneOfPage);
					}
				
				// ready to render: pure non-filtered PagePreview and the PageBlur
				
				
				GPUImageDokuOptiFilter filter = new GPUImageDokuOptiFilter(kOptiFilterOffset, kOptiFilterWeight);
				filter.setBitmap(blurSource);
				
				GPUImage ig = new GPUImage(ScanMeApp.getContext());
				ig.setImage(sourceImage);
				ig.setFilter(filter);
				Bitmap result = ig.getBitmapWithFilterApplied(sourceImage.getWidth(), sourceImage.getHeight());
				
				LSImageController.savePagePreview(result, cloneOfPage);
				}
			else
				{
				// filter is off, so we render everything anew
				
				Bitmap sourceImage = LSImageController.loadGpuRendererSourceSmall(cloneOfPage);
				
				LSVec2 sourceImageSize = new LSVec2(sourceImage.getWidth(), sourceImage.getHeight());
				
				LSVec2 targetSize = getMagicPreviewSize(cloneOfPage.frame.getFrameSize(), sourceImageSize);
				
				Log.d("GpuRenderer", "targetSize = " + targetSize.x + " , " + targetSize.y + " (preview image)");
				
				// take INT sizes:
				int targetWidth = Math.round(targetSize.x);
				int targetHeight = Math.round(targetSize.y);
				
				LSMat3 frameMatInGPUImageAlignment = cloneOfPage.frame.getGPUImageMatrix();
				
				GPUImageProjectiveTransformationFilter tf = new GPUImageProjectiveTransformationFilter();
				tf.setTransformationMatrix(frameMatInGPUImageAlignment.getTransposedFloatArray());
				GPUImage ig = new GPUImage(ScanMeApp.getContext());
				ig.setImage(sourceImage);
				ig.setFilter(tf);
				Bitmap result = ig.getBitmapWithFilterApplied(targetWidth, targetHeight);
				
				Log.d("GpuRenderer", String.format("%d %d", result.getWidth(), result.getHeight()));
				
				LSImageController.savePagePreview(result, cloneOfPage);
				}
			}
		
		System.gc();
		}
	}
