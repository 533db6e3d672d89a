// Stand-in for GPUImageBrightnessFilter (jp.co.cyberagent.android.gpuimage), which adds a
// brightness offset (-1 to 1, 0 leaves the picture as it is). Here it keeps the value.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessFilter extends GPUImageFilter {

    private float brightness;

    public GPUImageBrightnessFilter() {
        this(0.0f);
    }

    public GPUImageBrightnessFilter(float brightness) {
        this.brightness = brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getBrightness() {
        return brightness;
    }
}
