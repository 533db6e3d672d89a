// Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), the OpenGL image renderer, which
// Robolectric cannot run. Here it holds the current filter and image; "applying" the filter
// hands the picture back unchanged, as a mutable ARGB_8888 copy.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    private GPUImageFilter filter;
    private Bitmap currentImage;

    public GPUImage(Context context) {
        this.filter = new GPUImageFilter();
    }

    /**
     * Sets the filter later renders use.
     */
    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    /**
     * Sets the image that getBitmapWithFilterApplied() renders.
     */
    public void setImage(Bitmap bitmap) {
        this.currentImage = bitmap;
    }

    /**
     * Renders bitmap with the current filter. Here the result is an unchanged mutable copy; null
     * gives null.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Renders the image set by setImage with the current filter, or returns null when there is
     * none.
     */
    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(currentImage);
    }

    /**
     * Drops the current image.
     */
    public void deleteImage() {
        currentImage = null;
    }
}
