// Stand-in for GPUImageSaturationFilter (jp.co.cyberagent.android.gpuimage), which scales colour
// saturation (0 is grey, 1 leaves the picture as it is, 2 doubles it). Here it keeps the value.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSaturationFilter extends GPUImageFilter {

    private float saturation;

    public GPUImageSaturationFilter() {
        this(1.0f);
    }

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getSaturation() {
        return saturation;
    }
}
