/*
 * Shows a live camera preview, captures a photo, stores it as a new page of the current document
 * and runs frame detection before opening a frame choice or frame adjustment screen. onResume
 * opens the camera and adds a fresh SurfaceView. surfaceCallback then chooses preview and picture
 * sizes, starts the preview and sets safeToTakePicture, which takePhoto requires. photoCallback
 * stops the preview and hands the JPEG bytes to a background thread running onPictureTake, which
 * saves the page, detects frames and dismisses the progress dialog on the UI thread. onPause stops
 * autofocus and releases the camera, and document state is shared through the LSDocumentController
 * singleton.
 */
package me.talledex.scanme;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixvoro.livescanner.ByteArrayHolder;
import com.ixvoro.livescanner.LSDocumentController;
import com.ixvoro.livescanner.LSFrame;
import com.ixvoro.livescanner.LSFrameDetector;
import com.ixvoro.livescanner.LSGPURenderer;
import com.ixvoro.livescanner.LSImageController;
import com.ixvoro.livescanner.LSPage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import managers.AutoFocusManager;

@SuppressLint("InlinedApi")
public class CameraActivity extends Activity {

	// Variables ================================

	private SurfaceView preview = null; // für das Videobild
	/**
	 * Set in onResume and passed to setPreviewDisplay in surfaceCreated.
	 */
	private SurfaceHolder previewHolder = null; // für das Videobild
	private ViewGroup surfaceContainer; // Container für das Videobild
	/**
	 * Null when Camera.open failed or after stopCamera; toggleFlash checks for this, while
	 * takePhoto relies on safeToTakePicture instead.
	 */
	private Camera camera = null; // für die Kamera
	/**
	 * Set after startPreview in surfaceChanged so that stopCamera calls stopPreview only on a
	 * running preview.
	 */
	private boolean inPreview = false; // läuft die Vorschau?
	private View whiteBorder; // kurzes weißes Aufleuchten
	/**
	 * Blocks a second takePhoto while a capture is running; it is reset only in onResume.
	 */
	private boolean takingPicture; // betreibt LiveCamera gerade ein Foto?
	private boolean safeToTakePicture = false; // wird nach dem Start der
												// Vorschau auf true gesetzt,
												// erst dann darf ausgelöst
												// werden
	private AutoFocusManager autoFocusManager; // manager für autofokus

	private Button flashButton = null;
	/**
	 * Tracks the torch state; stopCamera and photoCallback both switch it back off.
	 */
	private boolean flashActivated = false;

	/**
	 * Shown in takePhoto and dismissed on the UI thread, either from performFrameDetection or from
	 * the failure branches of onPictureTake.
	 */
	ProgressDialog dialog;

	// Hilfsmethoden ============================

	/**
	 * Bestimmt die beste Vorschaugröße
	 * 
	 * @param sizes
	 * @return
	 */
	private Camera.Size getBestPreviewSize(List<Camera.Size> sizes) {
		// Keeps the largest size whose width/height ratio lies between 1.3 and 1.36, which is
		// close to 4:3. A size replaces the current best only if both its width and height are
		// strictly larger.
		Camera.Size bestSize = null;
		int bestWidth = 0;
		int bestHeight = 0;

		for (Camera.Size currentSize : sizes) {
			float screenRatio = (float) currentSize.width
					/ (float) currentSize.height;
			// Example: 1280x960 has ratio 1.333 and is kept, while 1920x1080 has ratio 1.78 and is
			// skipped.
			if (screenRatio < 1.3f
					|| screenRatio > 1.36f
					|| !(currentSize.width > bestWidth && currentSize.height > bestHeight)) {
				continue;
			}
			bestWidth = currentSize.width;
			bestHeight = currentSize.height;
			bestSize = currentSize;
		}
		// Null when no size fits the ratio; surfaceChanged then applies nothing and never starts
		// the preview.
		return bestSize;
	}

	/**
	 * The first pass finds the largest near-4:3 size, as getBestPreviewSize does. The second pass
	 * walks down from that size toward the smallest same-ratio size that still has a side larger
	 * than textureSize.
	 */
	private Camera.Size getBestPictureSize(List<Camera.Size> imageSizes,
			int textureSize) {
		Camera.Size bestSize = null;
		int bestWidth = 0;
		int bestHeight = 0;
		for (Camera.Size currentSize : imageSizes) {
			float screenRatio = (float) currentSize.width
					/ (float) currentSize.height;
			if (screenRatio < 1.3f
					|| screenRatio > 1.36f
					|| !(currentSize.width > bestWidth && currentSize.height > bestHeight)) {
				continue;
			}
			bestWidth = currentSize.width;
			bestHeight = currentSize.height;
			bestSize = currentSize;
		}
		// The second pass runs only when a size was found and the maximum texture size is known
		// and positive.
		if (bestWidth > 0 && bestHeight > 0 && textureSize > 0) {
			for (Camera.Size currentSize : imageSizes) {
				float screenRatio = (float) currentSize.width
						/ (float) currentSize.height;
				// Example with textureSize 2048 and sizes 3264x2448, 2592x1944, 1600x1200: the
				// first pass picks 3264x2448. The second pass keeps 3264x2448, then 2592x1944, and
				// skips 1600x1200 because both its sides are at most 2048, so the result is
				// 2592x1944. If no size exceeds textureSize, the largest size stays.
				if (screenRatio < 1.3f
						|| screenRatio > 1.36f
						|| ((currentSize.width <= textureSize && currentSize.height <= textureSize))
						|| !(currentSize.width <= bestWidth && currentSize.height <= bestHeight)) {
					continue;
				}

				// update
				bestWidth = currentSize.width;
				bestHeight = currentSize.height;
				bestSize = currentSize;
			}
		}
		return bestSize;
	}

	/**
	 * Uses reflection to set ViewConfiguration's sHasPermanentMenuKey to false, so the framework
	 * acts as if there were no hardware menu key and shows the overflow button in the action bar.
	 * Any failure, such as the field not existing, is caught and only printed.
	 */
	private void getOverflowMenu() {

		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
			ex.printStackTrace();
		}

	}

	/**
	 * Called on the background thread from onPictureTake, so detection does not block the UI.
	 * Navigation then moves to the UI thread: more than one detected frame opens
	 * FrameChoiceActivity, and otherwise FrameAdjustmentActivity opens.
	 */
	@SuppressLint("NewApi")
	private void performFrameDetection(final LSPage page) {
		LSFrameDetector.performFrameDetection(page);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
				boolean multipleFrames = LSDocumentController.getInstance().detectedFrames
						.size() > 1;
				if (multipleFrames) {
					Intent intent = new Intent(CameraActivity.this,
							FrameChoiceActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(CameraActivity.this,
							FrameAdjustmentActivity.class);
					if (LSDocumentController.getInstance().detectedFrames
							.size() == 1) {
						// With exactly one frame an LSFrame is built from it. With none, the
						// no-argument LSFrame is used so the adjustment screen still has a chosen
						// frame.
						LSDocumentController.getInstance().chosenFrame = new LSFrame(
								LSDocumentController.getInstance().detectedFrames
										.get(0));
					} else {
						LSDocumentController.getInstance().chosenFrame = new LSFrame();
					}
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The action bar exists only from Honeycomb on; older versions skip this setup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#ff00adb5")));
		}

	}

	/**
	 * Stops the camera and deletes the instance
	 */
	private void stopCamera() {
		if (camera != null) {
			if (inPreview) {
				camera.stopPreview();
			}
			// The preview callback is cleared before release so that no further frames reach
			// autoFocusManager. camera is set to null so that toggleFlash returns early
			// afterwards. The torch goes out with the camera, so the flag and icon follow.
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			flashActivated = false;
			// The button icon is reset together with flashActivated.
			flashButton.setBackgroundResource(R.drawable.flashlight_off);
		}
		// Reset even when there was no camera, so takePhoto stays blocked until the next
		// surfaceChanged starts a preview.
		inPreview = false;
		safeToTakePicture = false;
	}

	// Activity Level Methoden ========================================

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kamera_und_auswahl);

		// Must run before surfaceChanged, because that method reads LSGPURenderer.maxTextureSize
		// to choose the picture size.
		LSGPURenderer.determineMaxTextureSize();

		setupActionBar();
		getOverflowMenu();

		setTitle(R.string.title_activity_kamera_und_auswahl);

		surfaceContainer = (ViewGroup) findViewById(R.id.surface);

		Display display = ((WindowManager) getApplicationContext()
				.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int width = 0;
		// Display.getSize exists only from API 13; older versions use getWidth.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point point = new Point();
			display.getSize(point);
			width = point.x;
		} else {
			width = display.getWidth();
		}

		RelativeLayout toolbar = (RelativeLayout) findViewById(R.id.kamera_toolbar);
		ViewGroup.LayoutParams params = toolbar.getLayoutParams();
		// Sizes are scaled from a 1080-pixel-wide layout. On a 720 px screen the toolbar height
		// becomes 270*720/1080 = 180.
		params.height = (int) (270f * width / 1080f);
		toolbar.setLayoutParams(params);

		Button button = (Button) findViewById(R.id.cam_button);
		params = button.getLayoutParams();
		// On a 720 px screen the capture button becomes 128x128.
		params.width = (int) (192f * width / 1080f);
		params.height = (int) (192f * width / 1080f);
		button.setLayoutParams(params);

		flashButton = (Button) findViewById(R.id.flash_button);
		params = flashButton.getLayoutParams();
		params.width = (int) (96f * width / 1080f);
		params.height = (int) (96f * width / 1080f);
		// On a 720 px screen the flash button becomes 64x64, placed at x = 46 (70*720/1080 =
		// 46.67, truncated).
		flashButton.setX((int) (70f * width / 1080f));
		flashButton.setLayoutParams(params);

		if (flashActivated) {
			flashButton.setBackgroundResource(R.drawable.flashlight_on);
		} else {
			flashButton.setBackgroundResource(R.drawable.flashlight_off);
		}

		whiteBorder = findViewById(R.id.whiteBorder);

		// Created once per activity instance; it is started in surfaceCreated and stopped in
		// onPause and photoCallback.
		autoFocusManager = new AutoFocusManager(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.kamera_und_auswahl, menu);
		return true;
	}

	/**
	 * Stoppt Autofokus und Kamera
	 */
	@Override
	public void onPause() {
		// Autofocus stops while the camera still exists, and only then is the camera released.
		autoFocusManager.stop();
		stopCamera();
		super.onPause();
	}

	/**
	 * Ist die Rückruf Methode, die die Pixeldaten des Fotos beinhaltet und sie
	 * als LSDokument speichert
	 * 
	 * @param data
	 *            Pixeldaten des aufgenommenen Bildes als Byte Array
	 * @param camera
	 */
	public void onPictureTake(ByteArrayHolder data, Camera camera) {
		// Runs on the thread started by photoCallback. The order matters: a document must exist,
		// unconfirmed pages are dropped, and only then is a new page appended so that newestPage
		// returns it.
		LSDocumentController.getInstance().createNewDocumentIfNeeded();
		LSDocumentController.getInstance().removeUnconfirmedPages();
		LSDocumentController.getInstance().appendNewPage();

		LSPage page = LSDocumentController.getInstance().currentDocument()
				.newestPage();
		// This local File shadows the SurfaceView field of the same name.
		File preview = LSImageController.savePhoto(data, page);

		// When the file is null or missing, only the dialog is dismissed; dialog calls must run on
		// the UI thread.
		if (preview != null) {
			if (preview.exists()) {
				LSImageController.createPhotoPreview(preview, page);
				performFrameDetection(page);
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog.dismiss();
					}
				});
			}
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Öffnet die Kamera und erzeugt den Live Bild Stream
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Camera.open opens the first back-facing camera and throws when the camera cannot be
			// accessed. On failure a toast is shown, camera stays null and no preview surface is
			// added.
			camera = Camera.open();
		} catch (Exception exception) {
			Toast.makeText(CameraActivity.this, getString(R.string.cant_access_camera),
					Toast.LENGTH_LONG).show();
		}
		takingPicture = false;
		whiteBorder.setVisibility(View.GONE);
		// The old SurfaceView is removed so that a fresh surface fires surfaceCreated and
		// surfaceChanged for the newly opened camera.
		if (preview != null) {
			surfaceContainer.removeView(preview);
			preview = null;
		}

		// Erzeugt den Overlay der Kamera
		if (camera != null) {
			preview = new SurfaceView(this);
			surfaceContainer.addView(preview);

			previewHolder = preview.getHolder();
			previewHolder.addCallback(surfaceCallback);
			// Push buffers were required for camera preview surfaces before API 11; later versions
			// ignore this setting.
			previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			previewHolder.setFixedSize(
					getWindow().getWindowManager().getDefaultDisplay()
							.getWidth(),
					getWindow().getWindowManager().getDefaultDisplay()
							.getHeight());

			// The flash button is hidden on devices without a camera flash.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				flashButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each finger release starts a focus run; returning true consumes every touch event.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			autoFocusManager.startFocus();
		}
		return true;
	}

	/**
	 * Wird durch einen Button Tab inediziert um einen Foto aufzunehmen
	 * 
	 * @param view
	 */
	public void takePhoto(View view) {
		// safeToTakePicture becomes true only after startPreview, so no capture is attempted
		// without a running preview.
		if (!takingPicture && safeToTakePicture) {
			takingPicture = true;
			whiteBorder.setVisibility(View.VISIBLE);
			if (CameraActivity.this != null) {
				try {
					dialog = ProgressDialog.show(
							CameraActivity.this,
							"",
							getString(R.string.automatic_frame_detection));
				} catch (Exception e) {
					Log.v("Exception on takePhoto", "Error with ProgressDialog");
				}
			}
			// Only the JPEG callback is passed; the shutter and raw callbacks are null.
			camera.takePicture(null, null, photoCallback);
		}
	}

	/**
	 * Flasch ein/ausschalten
	 * 
	 * @param view
	 */
	public void toggleFlash(View view) {
		// Returns early when there is no camera, for example after a failed open or after
		// stopCamera.
		if (camera == null) {
			return;
		}
		// The flag flips before it is applied, so photoCallback can call this with a null view to
		// switch the torch off.
		flashActivated = !flashActivated;
		if (flashActivated) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			flashButton.setBackgroundResource(R.drawable.flashlight_on);
		} else {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			flashButton.setBackgroundResource(R.drawable.flashlight_off);
		}
	}

	// Callbacks =======================================

	/**
	 * Ist der Rückruf für den nun angezeigten Live Bild Stream
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (data != null) {
				// Each frame is forwarded with the current preview dimensions so autoFocusManager
				// can interpret the raw bytes.
				Camera.Size size = camera.getParameters().getPreviewSize();
				if (size != null) {
					autoFocusManager.onPreviewFrame(data, size.width,
							size.height);
				}
			}
		};
	};

	/**
	 * Ist der Callback Handler für den Oberflächenmanager
	 */
	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Any failure while attaching the display or starting autofocus is logged and
				// shown as a toast.
				camera.setPreviewDisplay(previewHolder);
				camera.setPreviewCallback(previewCallback);
				autoFocusManager.start(camera);
			} catch (Throwable t) {
				Log.e("PreviewDemo-surfaceCallback",
						"Exception in setPreviewDisplay()", t);
				Toast.makeText(CameraActivity.this, t.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// When no near-4:3 preview size exists, nothing is applied, the preview never starts
			// and takePhoto stays disabled.
			if (camera != null) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(parameters
						.getSupportedPreviewSizes());
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					if (parameters.getSupportedFocusModes().contains(
							Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						parameters
								.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					}

					int textureSize = LSGPURenderer.maxTextureSize;
					Camera.Size imagesize = getBestPictureSize(
							parameters.getSupportedPictureSizes(), textureSize);
					if (imagesize != null) {
						parameters.setPictureSize(imagesize.width,
								imagesize.height);
					}

					camera.setParameters(parameters);
					// Rotates the preview 90 degrees for portrait display.
					camera.setDisplayOrientation(90);

					camera.startPreview();

					// Captures are allowed only from this point on.
					safeToTakePicture = true;
					inPreview = true;

					// A final local copy is needed for the anonymous class; it also stays valid if
					// stopCamera later nulls the field.
					final Camera focusCamera = camera;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Camera.Parameters params2 = focusCamera.getParameters();
								// In Camera.Area coordinates, -1000 to 1000 covers the whole field
								// of view, and 1000 is the highest weight.
								Rect rect = new Rect(-1000, -1000, 1000, 1000);
								Camera.Area area = new Camera.Area(rect, 1000);
								ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
								focusAreas.add(area);

								// The area is set only when the camera supports at least one focus
								// area.
								if (params2.getMaxNumFocusAreas() > 0) {
									params2.setFocusAreas(focusAreas);
								}

								focusCamera.setParameters(params2);
							} catch (RuntimeException e) {
								// onPause released the camera meanwhile; the next surfaceChanged
								// sets the areas again.
							}
						};
					}).start();
				}
			}
		}

		// The camera is released in onPause through stopCamera, not here.
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	/**
	 * Ist der Callback Handler für das aufgenommene Foto
	 */
	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, final Camera camera) {
			// Autofocus and preview stop before processing. The torch is switched off through
			// toggleFlash, which also updates the flag and the icon.
			autoFocusManager.stop();
			camera.stopPreview();
			if (flashActivated) {
				toggleFlash(null);
			}
			final ByteArrayHolder jpegData = new ByteArrayHolder(data);
			// Saving and frame detection run on a new thread instead of inside the camera
			// callback.
			new Thread() {
				@Override
				public void run() {
					onPictureTake(jpegData, camera);
				};
			}.start();
		}
	};

	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Reads parameters from the activity's camera field rather than the callback argument.
			// Continuous picture focus is set again after a focus run, but only if the device
			// supports it.
			Camera.Parameters parameters = CameraActivity.this.camera
					.getParameters();

			if (parameters.getSupportedFocusModes().contains(
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters
						.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			CameraActivity.this.camera.setParameters(parameters);

		}

	};
}
