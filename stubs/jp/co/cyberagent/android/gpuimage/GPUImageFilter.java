// Stand-in for GPUImageFilter (jp.co.cyberagent.android.gpuimage), the base of the GL shader
// filters. Here a filter only holds its parameters; it draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
