// Stand-in for GPUImage 1.x's GPUImageFilter (not served in this form by any registry): the base
// type of the filters given to GPUImage.setFilter; the stand-in renders none of them.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
}
