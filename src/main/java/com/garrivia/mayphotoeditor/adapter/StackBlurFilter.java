package com.garrivia.mayphotoeditor.adapter;

import android.graphics.Bitmap;

/**
 * Blurs a bitmap with a box of 2 * radius + 1 pixels, run along the rows and then along the
 * columns, over all four ARGB channels. Pixels beyond an edge repeat the edge pixel.
 */
public class StackBlurFilter {

    /**
     * Returns the blurred bitmap. With canReuseInBitmap the pixels of bitmap itself are replaced
     * when it is mutable; otherwise a mutable copy is blurred and returned. A radius below 1 gives
     * the picture unchanged, and a failure returns what was there to blur.
     */
    public Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
        Bitmap result = bitmap;
        try {
            if (!canReuseInBitmap || !bitmap.isMutable()) {
                result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
        if (radius < 1) {
            return result;
        }
        try {
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            int[] rows = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            // Rows from pixels into rows, then columns from rows back into pixels.
            blurLines(pixels, rows, width, height, 1, width, radius);
            blurLines(rows, pixels, height, width, width, 1, radius);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Blurs lineCount lines of length pixels each. Pixel i of line l is at
     * l * lineStep + i * pixelStep, so rows use (1, width) and columns (width, 1).
     */
    private void blurLines(int[] in, int[] out, int length, int lineCount, int pixelStep, int lineStep, int radius) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lineCount; line++) {
            int start = line * lineStep;
            int sumA = 0, sumR = 0, sumG = 0, sumB = 0;
            // The first window, centred on pixel 0.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * pixelStep];
                sumA += (p >>> 24) & 0xff;
                sumR += (p >> 16) & 0xff;
                sumG += (p >> 8) & 0xff;
                sumB += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * pixelStep] = ((sumA / window) << 24)
                        | ((sumR / window) << 16)
                        | ((sumG / window) << 8)
                        | (sumB / window);
                // Slide the window one pixel on: drop its first pixel and take the next one.
                int leaving = in[start + clamp(i - radius, length) * pixelStep];
                int entering = in[start + clamp(i + radius + 1, length) * pixelStep];
                sumA += ((entering >>> 24) & 0xff) - ((leaving >>> 24) & 0xff);
                sumR += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                sumG += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                sumB += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private int clamp(int index, int length) {
        if (index < 0) {
            return 0;
        }
        if (index >= length) {
            return length - 1;
        }
        return index;
    }
}
