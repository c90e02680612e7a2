// Stand-in for GPUImage 1.x's GPUImage3x3ConvolutionFilter (not served in this form by any
// registry): takes the kernel; the stand-in GPUImage does not apply it.
package jp.co.cyberagent.android.gpuimage;

public class GPUImage3x3ConvolutionFilter extends GPUImageFilter {

    public void setConvolutionKernel(float[] convolutionKernel) {
    }
}
