// Stand-in for FaceDetector (com.google.android.gms.vision.face), the Play services face
// detector, which is not served here. It reports not operational and finds no faces.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static final int ACCURATE_MODE = 1;

    private FaceDetector() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }

    /**
     * False: the detector's native part is never available here.
     */
    public boolean isOperational() {
        return false;
    }

    /**
     * Finds no faces.
     */
    public SparseArray<Face> detect(Frame frame) {
        return new SparseArray<Face>();
    }

    public void release() {
    }
}
