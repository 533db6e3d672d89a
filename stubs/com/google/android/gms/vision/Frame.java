// Stand-in for Frame (com.google.android.gms.vision), an image handed to a detector. Here it only
// holds the bitmap.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

public class Frame {

    private Bitmap bitmap;

    private Frame() {
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder() {
        }

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
