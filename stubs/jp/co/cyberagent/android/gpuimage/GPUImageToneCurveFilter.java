// Stand-in for GPUImageToneCurveFilter (jp.co.cyberagent.android.gpuimage), which remaps tones
// along curves. Here it really reads a Photoshop .acv curve file and keeps the composite (RGB)
// curve's control points; it draws nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private static final String TAG = "GPUImageToneCurve";

    // A straight line: the picture is left as it is until a curve file is read.
    private PointF[] rgbCompositeControlPoints = new PointF[]{new PointF(0.0f, 0.0f), new PointF(255.0f, 255.0f)};

    public GPUImageToneCurveFilter() {
    }

    /**
     * Reads an .acv file: big-endian shorts giving the version, the curve count, then for each
     * curve a point count followed by (output, input) pairs, that is (y, x), each 0 to 255. The
     * first curve is the composite one; its points are kept as (x, y). The stream is read to the
     * end of that curve and closed. A file that cannot be read leaves the points as they were.
     */
    public void setFromCurveFileInputStream(InputStream input) {
        DataInputStream in = new DataInputStream(input);
        try {
            in.readShort(); // version
            int curveCount = in.readShort();
            if (curveCount < 1) {
                Log.w(TAG, "curve file holds no curves");
                return;
            }
            int pointCount = in.readShort();
            PointF[] points = new PointF[pointCount];
            for (int i = 0; i < pointCount; i++) {
                int y = in.readShort();
                int x = in.readShort();
                points[i] = new PointF(x, y);
            }
            rgbCompositeControlPoints = points;
        } catch (IOException e) {
            Log.w(TAG, "could not read curve file", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public PointF[] getRgbCompositeControlPoints() {
        return rgbCompositeControlPoints;
    }
}
