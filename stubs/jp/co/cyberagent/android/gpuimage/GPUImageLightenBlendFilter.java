// Stand-in for GPUImageLightenBlendFilter (jp.co.cyberagent.android.gpuimage), a lighten blend
// with a second image. Here it only keeps the second image (see GPUImageTwoInputFilter).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageLightenBlendFilter extends GPUImageTwoInputFilter {

    public GPUImageLightenBlendFilter() {
    }
}
