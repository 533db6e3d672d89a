// Stand-in for GPUImageView (jp.co.cyberagent.android.gpuimage), the GL surface that shows a
// filtered image. Here it is a plain ImageView: it shows the image as it is and hands it to its
// GPUImage, so GPUImage.getBitmapWithFilterApplied() gives the picture back.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GPUImageView extends ImageView {

    private GPUImage gpuImage;

    public GPUImageView(Context context) {
        super(context);
        gpuImage = new GPUImage(context);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
    }

    /**
     * Shows bitmap and sets it as the image of this view's GPUImage.
     */
    public void setImage(Bitmap bitmap) {
        setImageBitmap(bitmap);
        gpuImage.setImage(bitmap);
    }

    /**
     * Requests a render; here a redraw of the view.
     */
    public void requestRender() {
        invalidate();
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }
}
