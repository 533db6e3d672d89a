// Stand-in for GPUImageTwoInputFilter (jp.co.cyberagent.android.gpuimage), a filter that mixes the
// picture with a second image. Here it keeps the second image.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {

    private Bitmap bitmap;

    public GPUImageTwoInputFilter() {
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
