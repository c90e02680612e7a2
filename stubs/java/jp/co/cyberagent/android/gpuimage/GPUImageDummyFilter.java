// Stand-in for the GPUImage fork's GPUImageDummyFilter (not served by any registry): the real one
// reads the GL maximum texture size while rendering. Without GL it stays 0 (unknown).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageDummyFilter extends GPUImageFilter {

    public int mMaxTextureSize;
}
