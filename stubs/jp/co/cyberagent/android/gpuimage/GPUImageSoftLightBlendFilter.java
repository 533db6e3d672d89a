// Stand-in for GPUImageSoftLightBlendFilter (jp.co.cyberagent.android.gpuimage), a soft-light
// blend with a second image. Here it only keeps the second image (see GPUImageTwoInputFilter).
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSoftLightBlendFilter extends GPUImageTwoInputFilter {

    public GPUImageSoftLightBlendFilter() {
    }
}
