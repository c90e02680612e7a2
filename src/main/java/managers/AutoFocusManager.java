/*
 * Decides when to trigger camera autofocus from preview frames. start stores the camera and resets
 * all state, and each NV21 frame given to onPreviewFrame is reduced to an 8 by 8 grid of mean
 * brightness. startFocus sends a request whose completion arrives in onAutoFocus. While a request
 * is pending, frames are skipped, so the grid stored at completion is the one seen just before
 * focusing began. After stop, frames and taps do nothing until start is called again.
 */
package managers;

import android.content.Context;
import android.hardware.Camera;

/**
 * Focuses the camera on a tap, on the first preview frame, and again whenever the picture has
 * moved away from the scene last focused on and holds still again. Scenes are compared by the
 * mean brightness of a coarse grid over the preview frames.
 */
public class AutoFocusManager implements Camera.AutoFocusCallback {

	/**
	 * The grid has 8 by 8, so 64 cells, and getDifference always divides by that count.
	 */
	private static final int GRID = 8;
	/**
	 * Only every eighth pixel of every eighth row is read, which keeps the per-frame cost low.
	 */
	private static final int SAMPLE_STEP = 8;
	// mean brightness change per grid cell (0..255) that counts as a new scene
	private static final int SCENE_CHANGE = 16;
	// largest change between two frames that counts as holding still
	private static final int STILL = 4;

	private Camera camera;
	/**
	 * True between start and stop, and every entry point checks it first.
	 */
	private boolean active;
	/**
	 * True from the autoFocus request until onAutoFocus, and onPreviewFrame ignores frames while
	 * it is set.
	 */
	private boolean focusing;
	/**
	 * Grid of the scene at the last completed focus. It stays null until a focus completes after
	 * start, so no scene change is detected before then.
	 */
	private int[] focusedLuminance;
	/**
	 * Grid of the previous frame. A null value means no frame has arrived since start.
	 */
	private int[] lastLuminance;

	public AutoFocusManager(Context context) {
	}

	private static int getDifference(int[] a, int[] b) {
		int sum = 0;
		for (int i = 0; i < a.length; i++) {
			sum += Math.abs(a[i] - b[i]);
		}
		// Mean absolute difference per cell on the 0 to 255 scale, so the sum peaks at 64 times
		// 255 and cannot overflow.
		return sum / a.length;
	}

	/**
	 * Mean of the Y plane, which fills the first width * height bytes of an NV21 frame, per grid
	 * cell.
	 */
	private static int[] getLuminance(byte[] nv21, int width, int height) {
		int[] luminance = new int[GRID * GRID];
		int[] count = new int[GRID * GRID];
		for (int y = 0; y < height; y += SAMPLE_STEP) {
			for (int x = 0; x < width; x += SAMPLE_STEP) {
				// Maps a pixel to its cell, and y * GRID / height stays below GRID because y is
				// less than height. Example: in a 640 by 480 frame, the pixel at x 320 and y 240
				// falls in cell 4 * 8 + 4 = 36.
				int cell = (y * GRID / height) * GRID + x * GRID / width;
				luminance[cell] += nv21[y * width + x] & 0xff;
				count[cell]++;
			}
		}
		for (int i = 0; i < luminance.length; i++) {
			// Guards cells that no sample fell into, as in a frame narrower than GRID *
			// SAMPLE_STEP. At width 16 only columns 0 and 8 are read, landing in cells 0 and 4.
			luminance[i] /= Math.max(1, count[i]);
		}
		return luminance;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		focusing = false;
		// The grid of the last frame before the request becomes the reference that later frames
		// are compared with.
		focusedLuminance = lastLuminance;
	}

	public void onPreviewFrame(byte[] nv21, int width, int height) {
		if (!active || focusing) {
			return;
		}
		int[] luminance = getLuminance(nv21, width, height);
		boolean firstFrame = lastLuminance == null;
		boolean sceneChanged = focusedLuminance != null && getDifference(luminance, focusedLuminance) > SCENE_CHANGE;
		boolean still = !firstFrame && getDifference(luminance, lastLuminance) <= STILL;
		// Stored before startFocus runs, because startFocus refuses while lastLuminance is null,
		// which would block the first-frame focus. Example: focused cells averaging 100 and a
		// frame averaging 130 differ by 30, which is above 16. If the frame before averaged 128,
		// the change is 2, which is at most 4, so focusing starts.
		lastLuminance = luminance;
		if (firstFrame || (sceneChanged && still)) {
			startFocus();
		}
	}

	/**
	 * Frames are watched from now on; focusing waits for the first one, when the preview runs.
	 */
	public void start(Camera camera) {
		this.camera = camera;
		active = true;
		focusing = false;
		focusedLuminance = null;
		lastLuminance = null;
	}

	/**
	 * Focuses anew. Cancelling first lets a continuous focus mode, which an earlier focus has
	 * locked, scan again.
	 */
	public void startFocus() {
		// A tap before start, or before the first frame, does nothing. That ensures camera is set
		// and a grid exists for onAutoFocus to keep.
		if (active && !focusing && lastLuminance != null) {
			focusing = true;
			camera.cancelAutoFocus();
			camera.autoFocus(this);
		}
	}

	public void stop() {
		// Cancelling only when a request is pending avoids calling the camera after the focus has
		// already completed.
		if (active && focusing) {
			camera.cancelAutoFocus();
		}
		active = false;
		focusing = false;
	}
}
