// Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage, not served in this form by any
// registry; the real one renders the filter with OpenGL): no GL rendering, the filter is not
// applied and the image comes back unchanged, at the requested size.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private Bitmap image;

    /**
     * The Context is not checked here, whereas GPUImage's constructor throws IllegalStateException
     * on a device without OpenGL ES 2.0.
     */
    public GPUImage(Context context) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(image.getWidth(), image.getHeight());
    }

    public Bitmap getBitmapWithFilterApplied(int width, int height) {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
}
