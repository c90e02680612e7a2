// Stand-in for the GPUImage fork's GPUImageProjectiveTransformationFilter (not served by any
// registry): takes the 3x3 transformation matrix; the stand-in GPUImage does not apply it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageProjectiveTransformationFilter extends GPUImageFilter {

    public void setTransformationMatrix(float[] transformationMatrix) {
    }
}
