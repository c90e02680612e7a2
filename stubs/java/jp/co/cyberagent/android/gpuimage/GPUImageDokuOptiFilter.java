// Stand-in for the GPUImage fork's GPUImageDokuOptiFilter (not served by any registry): a
// two-input document filter taking an offset, a weight and a second bitmap; the stand-in GPUImage
// does not apply it.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageDokuOptiFilter extends GPUImageFilter {

    public GPUImageDokuOptiFilter(float offset, float weight) {
    }

    public void setBitmap(Bitmap bitmap) {
    }
}
