package com.garrivia.mayphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.Fragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Builds the GPUImage filters of an effect stack. The public fields are the parameters of the next
 * createFilter call, so callers set all of them before each layer:
 * resourceId is the drawable of a blend or the raw curve file of a tone curve, remixIndex turns a
 * blend texture a quarter turn per remix, intensity is a 0 to 100 level where 50 leaves the picture
 * as it is, and mixLevel, when above 0, is the saturation itself.
 */
public class FilterManager {

    /**
     * The kinds of filter this manager builds; filterList.filters holds one per name.
     */
    public enum FilterType {
        BLEND_SOFT_LIGHT,
        BLEND_LIGHTEN,
        TONE_CURVE,
        BRIGHTNESS,
        SATURATION
    }

    /**
     * Two parallel lists: the filter at index i of filters is the one named at index i of names.
     */
    public static class FilterList {
        public List<String> names = new ArrayList<String>();
        public List<FilterType> filters = new ArrayList<FilterType>();
    }

    public FilterList filterList = new FilterList();
    public int remixIndex = 0;
    public int resourceId = 0;
    public int stickerId = 0;
    public float mixLevel = 0f;
    public String label = "";
    public int intensity = 50;

    /**
     * Used when createFilter or init is handed no context.
     */
    private Context context;

    public FilterManager(Context context) {
        try {
            this.context = context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FilterManager(Fragment fragment) {
        try {
            this.context = fragment.getActivity();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills filterList with the five filters the effect stacks look up by name. Calling it again
     * starts the lists over, so the indices stay the same.
     */
    public void init(Context ctx) {
        try {
            if (ctx != null) {
                context = ctx;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            filterList.names.clear();
            filterList.filters.clear();
            filterList.names.add("Blend (Soft Light)");
            filterList.filters.add(FilterType.BLEND_SOFT_LIGHT);
            filterList.names.add("Blend (Lighten)");
            filterList.filters.add(FilterType.BLEND_LIGHTEN);
            filterList.names.add("ToneCurve");
            filterList.filters.add(FilterType.TONE_CURVE);
            filterList.names.add("Brightness");
            filterList.filters.add(FilterType.BRIGHTNESS);
            filterList.names.add("Saturation");
            filterList.filters.add(FilterType.SATURATION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the filter of the given type from the current fields. A layer that cannot be built
     * (a missing drawable or curve file) gives a plain GPUImageFilter, which leaves the picture as
     * it is, so the other layers of the group still apply.
     */
    public GPUImageFilter createFilter(Context ctx, FilterType type) {
        if (ctx == null) {
            ctx = context;
        }
        try {
            switch (type) {
                case BLEND_SOFT_LIGHT:
                    return buildBlend(ctx, new GPUImageSoftLightBlendFilter());
                case BLEND_LIGHTEN:
                    return buildBlend(ctx, new GPUImageLightenBlendFilter());
                case TONE_CURVE:
                    return buildToneCurve(ctx);
                case BRIGHTNESS:
                    // 0 to 100 becomes -0.5 to 0.5; 50 gives 0, no change.
                    return new GPUImageBrightnessFilter((intensity - 50) / 100f);
                case SATURATION:
                    // 1.0 is no change: intensity 50 gives 1.0, 0 grey, 100 doubled. A mixLevel
                    // above 0 is taken as the saturation itself (0.8 slightly mutes the colours).
                    float saturation = intensity / 50f;
                    if (mixLevel > 0f) {
                        saturation = mixLevel;
                    }
                    return new GPUImageSaturationFilter(saturation);
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new GPUImageFilter();
    }

    /**
     * Sets the drawable resourceId, turned by remixIndex, as the second image of the blend.
     */
    private GPUImageFilter buildBlend(Context ctx, GPUImageTwoInputFilter blend) {
        Bitmap texture = null;
        try {
            texture = BitmapFactory.decodeResource(ctx.getResources(), resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (texture == null) {
            return new GPUImageFilter();
        }
        try {
            // A quarter turn per remix; every fourth remix is back to the original.
            int turns = ((remixIndex % 4) + 4) % 4;
            if (turns != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90f * turns);
                Bitmap rotated = Bitmap.createBitmap(texture, 0, 0, texture.getWidth(), texture.getHeight(), matrix, true);
                if (rotated != texture) {
                    texture.recycle();
                }
                texture = rotated;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            blend.setBitmap(texture);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return blend;
    }

    /**
     * Reads the curve file in raw resource resourceId.
     */
    private GPUImageFilter buildToneCurve(Context ctx) {
        InputStream is = null;
        try {
            is = ctx.getResources().openRawResource(resourceId);
            GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
            toneCurve.setFromCurveFileInputStream(is);
            return toneCurve;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new GPUImageFilter();
    }
}
