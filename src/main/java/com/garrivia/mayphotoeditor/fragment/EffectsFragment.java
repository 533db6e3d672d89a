/*
 * Runs the effect-picking screen of a photo editor. It loads one image file, bakes brightness and
 * saturation into it with an offscreen GPUImage, shows it in a GPUImageView and lays the chosen
 * effect on top as a filter group. onCreateView wires the views, picks the image URI from the
 * arguments and calls loadImage, which calls applyAdjustments; it then builds the effect
 * thumbnails from a JSON string resource. buildEffectSettings describes an effect as parallel
 * lists, and applyEffects turns them into filters through filterRenderer's shared fields, which
 * must be set before each createFilter call. The save menu item runs SaveImageTask, which writes
 * the rendered bitmap as a JPEG, watermarked unless premium, and opens the share screen.
 */
package com.garrivia.mayphotoeditor.fragment;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.EditState;
import com.garrivia.mayphotoeditor.FilterManager;
import com.garrivia.mayphotoeditor.GenericFileProvider;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class EffectsFragment extends Fragment {
    /**
     * Offscreen processor. loadImage and applyAdjustments pass a decoded bitmap through it before
     * display, and the filter it holds after one call is the one the next loadImage applies.
     */
    public GPUImage imageProcessor;
    /**
     * Its remixIndex, resourceId, stickerId, mixLevel, label and intensity fields act as the
     * arguments of createFilter, so every caller assigns all six before each createFilter call.
     */
    FilterManager filterRenderer;
    LinearLayout thumbContainer;
    /**
     * The renderer behind gpuImageView, fetched in onCreateView. applyEffects sets the effect
     * group on it, and SaveImageTask reads the final bitmap back from it.
     */
    GPUImage gpuImage;
    Uri sharedUri;
    SharedPreferences prefs;
    View progressView;
    View frameLayout;
    HorizontalScrollView effectScroll;
    SeekBar seekBar;
    ImageView maskButton;
    ImageView saturationButton;
    ImageView brightnessButton;
    ImageView beautifyButton;
    TextView explainText;
    private GPUImageView gpuImageView;
    /**
     * Per-app heap limit in megabytes from ActivityManager. The landing and rotate animations run
     * only when it is above 100.
     */
    int memoryClass;
    int screenWidth;
    View rootView = null;
    boolean adjustTutorialShown = false;
    String appFolderName = "May";
    /**
     * The image currently displayed and reread by applyAdjustments. onCreateView and
     * reloadCurrentImage choose it from refreshedUri or selectedUri according to beautifyEnabled.
     */
    Uri currentUri = null;
    /**
     * File URI built from the "selectedImageUri" argument; used whenever beautify is off or no
     * beautified copy exists.
     */
    Uri selectedUri = null;
    /**
     * File URI of the beautified copy, from the "refreshedImageUri" argument or from
     * showBeautifiedPath; preferred while beautifyEnabled is true.
     */
    Uri refreshedUri = null;
    View progressWheel;
    /**
     * Remix taps persisted under "remixClicked". Counting stops at 21, and a value of 0 makes
     * loadEffectThumbnails call showHint.
     */
    int remixClickCount = 0;
    /**
     * Passed to every filter built for the current effect. It is 0 when an effect is freshly
     * chosen and grows by one on each remix tap, whether on the same thumbnail or on the image.
     */
    int remixIndex = 0;
    /**
     * Layout of the thumbnail whose remixRel marker is shown; a click on another thumbnail hides
     * this one's marker first.
     */
    View selectedThumb = null;
    View seekBarView;
    /**
     * Effect code taken from the "code" argument or the last tapped thumbnail. currentEffect holds
     * the code actually applied, and its "" default means no effect.
     */
    String selectedCode = null;
    /**
     * Milliseconds before onResume hides the loading overlay. onCreateView sets it to 1600, and
     * the first timer to finish lowers it to 700.
     */
    long countdownMillis = 1000;
    View explainTextView;
    String currentEffect = "";
    /**
     * activeAdjustment names the open seek bar so a second tap on the same button closes it.
     * pendingAdjustment tells onStopTrackingTouch which level the seek bar writes.
     */
    String activeAdjustment = "";
    boolean loading = false;
    /**
     * Seek bar levels starting at 50; applyAdjustments reshapes them into filter intensities
     * before use.
     */
    int brightnessLevel = 50;
    int saturationLevel = 50;
    /**
     * glowEnabled picks the layer-0 drawable in buildEffectSettings. beautifyEnabled makes the
     * beautified file win over the original.
     */
    boolean glowEnabled = true;
    boolean beautifyEnabled = true;
    String pendingAdjustment = "";
    /**
     * Becomes true once showInterstitial reports success and is never reset, so later saves from
     * this fragment instance request no more interstitials.
     */
    boolean interstitialShown = false;

    /**
     * Returns a new ARGB_8888 copy of bitmap with watermark drawn near its lower right corner.
     * watermark is scaled to watermarkWidth pixels wide with its aspect ratio kept. Returns null
     * when any step throws.
     */
    private Bitmap applyWatermark(Bitmap bitmap, Bitmap watermark, int watermarkWidth) {
        try {
            // Example: a 400 x 100 watermark at watermarkWidth 180 becomes 180 x 45.
            int wmHeight = (int) ((float) watermark.getHeight() / (float) watermark.getWidth() * (float) (watermarkWidth));
            // Placement is computed as fractions of the bitmap size. The watermark's right edge
            // ends 3% of the width in from the border and its bottom edge 1% of the height above
            // it. For a 1080 x 1080 bitmap and a 180 x 45 watermark, wmx is 1 - 0.1667 - 0.03 =
            // 0.8033, so it is drawn at x 867.6 and ends at 1047.6, which is 32.4 px from the
            // right.
            float wmx = 1f - ((float) (watermarkWidth) / (float) bitmap.getWidth()) - 0.03f;
            // Same rule for y: 1 - 45/1080 - 0.01 = 0.9483, giving y 1024.2 and a bottom edge at
            // 1069.2, which is 10.8 px above the bottom.
            float wmy = 1f - ((float) wmHeight / (float) bitmap.getHeight()) - 0.01f;
            // The height has to be known before resizing. The false flag asks for a resize without
            // bilinear filtering.
            watermark = Bitmap.createScaledBitmap(watermark, watermarkWidth, wmHeight, false);
            // A new ARGB_8888 bitmap receives both drawings, so the source bitmap passed in is not
            // drawn on.
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // The photo is drawn first at the origin, filling the canvas, so the watermark drawn
            // afterwards lands on top.
            canvas.drawBitmap(bitmap, 0, 0, paint);
            paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(watermark, wmx * (float) bitmap.getWidth(), wmy * (float) bitmap.getHeight(), paint);
            try {
                // The tracking call has its own catch, so an analytics failure cannot turn a
                // finished result into null.
                AppConfig.trackEvent("Effects page", "Watermark applied", AppConfig.simCountry, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows the image at uri unless it is too dark or too bright, and ends the host activity on
     * every failure. Only uri.getPath() is checked on disk, so a file URI is expected; a missing
     * file finishes the activity without a message. currentUri is set before decoding so that
     * applyAdjustments rereads the same file.
     */
    private void loadImage(Uri uri) {
        try {
            File file = new File(uri.getPath());
            if (file.exists()) {
                try {
                    currentUri = uri;
                    Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                    // The bitmap passes through whatever filter imageProcessor last held. After an
                    // applyAdjustments call that is the brightness-only group; on the first load
                    // it is GPUImage's default pass-through filter.
                    imageBitmap = imageProcessor.getBitmapWithFilterApplied(imageBitmap);
                    // Every 30th pixel is averaged. The result must lie strictly between 25 and
                    // 230, so an average of exactly 25 or 230 is rejected.
                    int brightness = averageBrightness(imageBitmap, 30);
                    if (brightness < 230 && brightness > 25) {
                        // The checked bitmap is shown at once. applyAdjustments then decodes
                        // currentUri again and replaces it with the adjusted version.
                        gpuImageView.setImage(imageBitmap);
                        gpuImageView.requestRender();
                        try {
                            applyAdjustments();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Out-of-range images get a dialog that back presses and outside taps
                        // cannot close; its only button finishes the activity.
                        AlertDialog.Builder unprocessableAlert = new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setMessage(getString(R.string.unable_to_process))
                                .setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            getActivity().finish();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                        unprocessableAlert.create().show();
                    }
                } catch (Exception e) {
                    // A decode or render failure also ends the activity, without a dialog.
                    e.printStackTrace();
                    getActivity().finish();
                }
            } else {
                try {
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                getActivity().finish();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Describes an effect as four layers stored at the same index in six parallel lists of the
     * returned EditState, which applyEffects reads in index order. The layers are a soft-light
     * blend with a glow drawable, a lighten blend with the drawable named by code, and two
     * tone-curve passes from raw resources. The switch has only a default branch, so every code
     * gets this shape. Two tracking events are sent per call, and the method runs on every remix,
     * adjustment and glow toggle, not only when an effect is first chosen.
     */
    private EditState buildEffectSettings(String code) {
        EditState es = new EditState();
        switch (code) {

            default:
                // A layer's filter is found by its display text, so these strings must match
                // entries of filterRenderer.filterList.names exactly.
                es.filterIndices.add(0, filterRenderer.filterList.names.indexOf("Blend (Soft Light)"));
                // glowEnabled, flipped by maskButton, chooses between the two glow drawables for
                // this blend.
                if (glowEnabled) {
                    es.filterIds.add(0, R.drawable.whitenactual);
                } else {
                    es.filterIds.add(0, R.drawable.whitenactualnone);
                }
                // Each layer appends to all six lists at the same index. applyEffects loops over
                // filterIndices.size() and reads index i of every other list, so the lists must
                // stay equal in length.
                es.stickerIds.add(0, 0);
                es.brightnessLevels.add(0, 0f);
                es.intensities.add(0, 50);
                es.textLabels.add(0, "");
                es.filterIndices.add(1, filterRenderer.filterList.names.indexOf("Blend (Lighten)"));
                // The effect's own texture is the drawable whose name equals the code.
                // getIdentifier returns 0 when there is none, and that 0 is stored as the resource
                // id.
                int resourceId = getResources().getIdentifier(code, "drawable", getActivity().getPackageName());
                es.filterIds.add(1, resourceId);
                es.stickerIds.add(1, 0);
                es.brightnessLevels.add(1, 0f);
                es.intensities.add(1, 50);
                // Only this layer carries the code as its label; the others get "".
                es.textLabels.add(1, code);
                // Layers 2 and 3 are tone-curve passes from two different raw resources, applied
                // after both blends.
                es.filterIndices.add(2, filterRenderer.filterList.names.indexOf("ToneCurve"));
                es.filterIds.add(2, R.raw.may1);
                es.stickerIds.add(2, 0);
                es.brightnessLevels.add(2, 0f);
                es.intensities.add(2, 50);
                es.textLabels.add(2, "");
                es.filterIndices.add(3, filterRenderer.filterList.names.indexOf("ToneCurve"));
                es.filterIds.add(3, R.raw.may2);
                es.stickerIds.add(3, 0);
                es.brightnessLevels.add(3, 0f);
                es.intensities.add(3, 50);
                es.textLabels.add(3, "");
        }
        try {
            // One event is grouped under the page with the code as label, the other is keyed by
            // the code itself with the SIM country as label.
            AppConfig.trackEvent("Effects page", "effect applied", code, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Effect applied", code, AppConfig.simCountry, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return es;
    }

    // Samples every skip-th pixel; returns 150 when no pixel could be read.
    public int averageBrightness(Bitmap bmp, int skip) {

        // Returns the mean of R, G and B over the sampled pixels on a 0 to 255 scale. A single
        // sampled pixel of (200, 100, 0) gives 300 / 3 = 100. With skip 30, a 1000 x 1000 image
        // yields samples at indices 0, 30, ... 999990, which is 33,334 pixels.
        int totalR = 0, totalG = 0, totalB = 0, count = 0, total = 0;
        try {
            int height = bmp.getHeight();
            int width = bmp.getWidth();
            int[] pixels = new int[width * height];
            bmp.getPixels(pixels, 0, width, 0, 0, width, height);

            // Sampling steps through the flat row-major array, not through rows and columns. For a
            // width of 1080, which is a multiple of 30, every row is sampled at the same 36
            // columns.
            for (int i = 0; i < pixels.length; i += skip) {

                int color = pixels[i];
                totalR += Color.red(color);

                totalG += Color.green(color);

                totalB += Color.blue(color);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Integer division truncates. A count of 0 throws ArithmeticException, and the
            // resulting 150 lies inside loadImage's accepted range, so an unreadable bitmap is
            // still shown.
            total = (totalR + totalB + totalG) / (count * 3);
        } catch (Exception e) {
            total = 150;
            e.printStackTrace();
        }

        return total;
    }

    public Typeface robotoTypeface(Context context) {
        // The font is read from the app's assets on each call; thumbnail labels and overlay texts
        // each call it.
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    /**
     * Shows a persistent offline prompt only while MainActivity's uploadStatus equals
     * "noInternet"; null or any other value shows nothing. The host activity must be a
     * MainActivity because of the cast. It is called from onResume and again from its own Retry
     * action.
     */
    void showNoInternetSnackbar() {
        if (((MainActivity) getActivity()).uploadStatus != null) {
            if (((MainActivity) getActivity()).uploadStatus.equals("noInternet")) {
                try {
                    final Snackbar snackbar = Snackbar.make
                            (rootView, R.string.connect_internet, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setActionTextColor(Color.CYAN);
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry rechecks connectivity. On success the prompt is dismissed and
                            // MainActivity retries the upload; otherwise the method runs again and
                            // builds a new prompt.
                            if (AppConfig.refreshConnectivity(getActivity(), true)) {
                                try {
                                    snackbar.dismiss();
                                    ((MainActivity) getActivity()).retryUpload();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                showNoInternetSnackbar();
                            }
                        }
                    });
                    try {
                        // The text view is looked up by the support library's snackbar_text id to
                        // force white text; if the lookup fails, the default colour stays.
                        View sbView = snackbar.getView();
                        TextView sbText = sbView.findViewById(R.id.snackbar_text);
                        sbText.setTextColor(Color.WHITE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    snackbar.show();
                    try {
                        AppConfig.trackEvent("Effects page", "no internet", AppConfig.simCountry, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * loadEffectThumbnails calls this with the remix icon of the selected thumbnail and the code
     * "remix", but only while remixClickCount is 0.
     */
    public void showHint(View view, String code) {

    }

    /**
     * Sets an effect on gpuImage, so it appears in gpuImageView and is what SaveImageTask reads
     * back. For layer i it copies entry i of each EditState list into filterRenderer's shared
     * fields and only then calls createFilter with the filter at filterIndices[i]. The same
     * remixIndex goes to every layer. The new group replaces the previous one, so effects never
     * stack across calls.
     */
    void applyEffects(EditState es, int remixIndex) {
        GPUImageFilterGroup effectFilters = new GPUImageFilterGroup();
        for (int i = 0; i < es.filterIndices.size(); i++) {
            int filterIndex = es.filterIndices.get(i);
            // Every field is reassigned for each layer, so no value carries over from the previous
            // layer or from applyAdjustments.
            filterRenderer.remixIndex = remixIndex;
            filterRenderer.resourceId = es.filterIds.get(i);
            filterRenderer.stickerId = es.stickerIds.get(i);
            filterRenderer.mixLevel = es.brightnessLevels.get(i);
            filterRenderer.label = es.textLabels.get(i);
            filterRenderer.intensity = es.intensities.get(i);
            effectFilters.addFilter(filterRenderer.createFilter(getActivity().getApplicationContext(), filterRenderer.filterList.filters.get(filterIndex)));
        }
        // The group is set on the view's renderer only; imageProcessor keeps its own filter.
        gpuImage.setFilter(effectFilters);
    }

    /**
     * Receives the path of a beautified copy of the image. refreshedUri is updated even while
     * beautify is off, so turning it on later through reloadCurrentImage shows this copy. With
     * beautify on, the copy is loaded at once, which reapplies adjustments and the current effect,
     * and a short snackbar tells the user.
     */
    public void showBeautifiedPath(String path) {
        try {
            refreshedUri = Uri.parse("file://" + path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (beautifyEnabled) {
            try {
                currentUri = Uri.parse("file://" + path);

                loadImage(currentUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Snackbar snackbar = Snackbar
                        .make(rootView, R.string.imageBeautified, Snackbar.LENGTH_SHORT);
                snackbar.setActionTextColor(Color.CYAN);
                try {
                    View sbView = snackbar.getView();
                    TextView sbText = sbView.findViewById(R.id.snackbar_text);
                    sbText.setTextColor(Color.WHITE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                snackbar.show();
                try {
                    AppConfig.trackEvent("Effects page", "Image beautified snackbar", AppConfig.simCountry, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public String screenDensityBucket(Context context) {
        // Maps densityDpi to a bucket name. Densities between two standard buckets are put in the
        // higher one: DENSITY_TV goes to HDPI, 280 to XHDPI, 360, 400 and 420 to XXHDPI, and 560
        // to XXXHDPI. A value not listed, such as 500, stays "unknown".
        int density = context.getResources().getDisplayMetrics().densityDpi;
        String densityBucket = "unknown";

        switch (density) {
            case DisplayMetrics.DENSITY_LOW:
                densityBucket = "LDPI";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityBucket = "MDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
            case DisplayMetrics.DENSITY_HIGH:
                densityBucket = "HDPI";
                break;
            case DisplayMetrics.DENSITY_280:
            case DisplayMetrics.DENSITY_XHIGH:
                densityBucket = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_360:
            case DisplayMetrics.DENSITY_400:
            case DisplayMetrics.DENSITY_420:
            case DisplayMetrics.DENSITY_XXHIGH:
                densityBucket = "XXHDPI";
                break;
            case DisplayMetrics.DENSITY_560:
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityBucket = "XXXHDPI";
                break;
        }

        return densityBucket;
    }

    /**
     * Builds one tappable thumbnail for each card in the may_json string resource and adds it to
     * thumbContainer, then applies and scrolls to the effect named by selectedCode. Each card
     * supplies a code, used both as drawable name and effect key, and a display name. Tapping a
     * thumbnail either picks a new effect or remixes the current one. It runs at the end of
     * onCreateView, into the freshly inflated layout.
     */
    void loadEffectThumbnails() {
        String jsonString = null;
        try {
            jsonString = getString(R.string.may_json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ArrayList<String> codes = new ArrayList<String>();
            ArrayList<String> names = new ArrayList<String>();
            // Malformed JSON or a missing "cards" array makes parsing throw; the outer catch then
            // leaves the strip empty.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("cards");
            for (int i = 0; i < jsonArray.length(); i++) {
                // A card without "code" or "name" still adds "", so the two lists keep equal
                // length and matching indices.
                try {
                    codes.add(jsonArray.getJSONObject(i).getString("code"));
                } catch (Exception e) {
                    try {
                        codes.add("");
                        e.printStackTrace();
                    } catch (Exception e1) {
                        break;
                    }

                }
                try {
                    names.add(jsonArray.getJSONObject(i).getString("name"));
                } catch (Exception e) {
                    try {
                        names.add("");
                        e.printStackTrace();
                    } catch (Exception e1) {
                        break;
                    }
                }
            }
            int seed = 0;
            try {
                // Day of the month, 1 to 31; if reading the calendar fails, the seed stays 0.
                seed = Calendar.getInstance().get(Calendar.DATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same seed for both lists keeps codes and names paired; the order changes with the day of the month
            try {
                Collections.shuffle(codes, new Random(seed));
                Collections.shuffle(names, new Random(seed));
            } catch (Exception e) {
                e.printStackTrace();
                // If shuffling fails, no thumbnails are built and no effect is applied.
                return;
            }
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // j walks the names in step with the codes, so thumbnail k shows names[k]. It advances
            // even when building a thumbnail throws, so later pairs stay aligned.
            int j = 0;
            for (String str : codes) {
                try {
                    View layout = inflater.inflate(R.layout.maskiterators, null);
                    ImageView image = layout.findViewById(R.id.imageViewmask);
                    TextView text = layout.findViewById(R.id.textviewViewmask);
                    // The thumbnail is the drawable named code + "_thumb", looked up by name, type
                    // and package as SlidingAdapter does; getIdentifier gives 0 when none exists.
                    String thumbFilename = str + "_thumb";

                    int imageResource = getResources().getIdentifier(thumbFilename, "drawable", getActivity().getPackageName());
                    try {
                        image.setImageResource(imageResource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The tag carries the code to the click listener, which reads it back from the
                    // image view.
                    image.setTag(str);
                    try {
                        text.setText(names.get(j));
                        text.setTypeface(robotoTypeface(getContext()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // Remembers the thumbnail matching the requested code so its marker and
                        // scroll can be set after the loop.
                        if (str.equals(selectedCode)) {
                            selectedThumb = layout;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    // The previous thumbnail's marker is hidden before this one's
                                    // is shown, so at most one marker is visible at a time.
                                    if (selectedThumb != null) {
                                        selectedThumb.findViewById(R.id.remixRel).setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    try {
                                        view.findViewById(R.id.remixRel).setVisibility(View.VISIBLE);
                                        selectedThumb = view;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    String thisCode = image.getTag().toString();
                                    // A different code starts that effect fresh at remixIndex 0.
                                    // Tapping the code already applied instead raises remixIndex
                                    // by one, producing another variation of the same effect.
                                    if (!thisCode.equals(currentEffect)) {

                                        try {
                                            // The rotation on the remix icon plays only when
                                            // memoryClass is above 100.
                                            if (memoryClass > 100) {
                                                YoYo
                                                        .with(Techniques.RotateIn)
                                                        .duration(300)
                                                        .playOn(view.findViewById(R.id.remixRelImg));

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            AppConfig.trackEvent("Effects page", "Effect from thumb", AppConfig.simCountry, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        remixIndex = 0;
                                        applyEffects(buildEffectSettings(thisCode), remixIndex);
                                        // currentEffect changes only after applyEffects returns,
                                        // so a failed build leaves the previous value in place.
                                        currentEffect = thisCode;
                                    } else {
                                        try {
                                            if (memoryClass > 100) {
                                                YoYo
                                                        .with(Techniques.RotateIn)
                                                        .duration(300)
                                                        .playOn(view.findViewById(R.id.remixRelImg));

                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        remixIndex++;
                                        applyEffects(buildEffectSettings(thisCode), remixIndex);
                                        try {
                                            AppConfig.trackEvent("Effects page", "Remix from thumb", AppConfig.simCountry, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Only the first 21 remixes are counted and written to
                                            // prefs; after that the stored value stays 21.
                                            if (remixClickCount < 21) {
                                                remixClickCount++;
                                                prefs.edit().putInt("remixClicked", remixClickCount).apply();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    try {
                                        selectedCode = thisCode;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // When AppConfig.deviceType is "p", the strip scrolls so
                                        // the tapped thumbnail's left edge sits at the start of
                                        // the scroll view.
                                        if (AppConfig.deviceType != null && AppConfig.deviceType.equals("p")) {

                                            try {
                                                effectScroll.smoothScrollTo((int) view.getX(), 0);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thumbContainer.addView(layout);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                j++;
            }
            try {
                // Once all thumbnails exist, the requested effect is applied at remixIndex 0, even
                // if no thumbnail matched its code.
                if (selectedCode != null && !selectedCode.isEmpty()) {
                    remixIndex = 0;
                    applyEffects(buildEffectSettings(selectedCode), remixIndex);
                    currentEffect = selectedCode;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                if (selectedThumb != null) {
                    final View selected = selectedThumb;
                    selectedThumb.findViewById(R.id.remixRel).setVisibility(View.VISIBLE);

                    // The scroll runs 300 ms later on the scroll view's queue, and the thumbnail's
                    // x position is read at that moment.
                    effectScroll.postDelayed(new Runnable() {
                        public void run() {
                            try {
                                effectScroll.smoothScrollTo((int) selected.getX(), 0);
                                if (remixClickCount == 0) {
                                    // A 300 ms timer with a 1000 ms interval acts as a one-shot
                                    // delay. The hint is offered only to users who have never
                                    // remixed, and it uses selectedThumb as it is when the timer
                                    // fires, so a thumbnail tapped in between gets it.
                                    new CountDownTimer(300, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            try {
                                                showHint(selectedThumb.findViewById(R.id.remixRelImg), "remix");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 300);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves the same as showBeautifiedPath: it records the path in refreshedUri and, while
     * beautify is on, loads it and shows the snackbar.
     */
    public void showBeautifiedPathAgain(String path) {
        try {
            refreshedUri = Uri.parse("file://" + path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (beautifyEnabled) {
            try {
                currentUri = Uri.parse("file://" + path);

                loadImage(currentUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Snackbar snackbar = Snackbar
                        .make(rootView, R.string.imageBeautified, Snackbar.LENGTH_SHORT);
                snackbar.setActionTextColor(Color.CYAN);
                try {
                    View sbView = snackbar.getView();
                    TextView sbText =
                            sbView.findViewById(R.id.snackbar_text);
                    sbText.setTextColor(Color.WHITE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                snackbar.show();
                try {
                    AppConfig.trackEvent("Effects page", "Image beautified snackbar", AppConfig.simCountry, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public int watermarkResource(String dpi) {
        // Picks the watermark drawable for a bucket name from screenDensityBucket in two steps,
        // name to number and number to drawable. For example, "XHDPI" gives 3 and then
        // watermark_xhdpi; LDPI and HDPI both give watermark_hdpi. Any other name, including
        // "unknown", leaves res at -1 and falls to the default; a null name throws in the string
        // switch, and the catch returns def, the same drawable.
        int def = R.drawable.watermark_xxxhdpi;
        try {
            int res = -1;
            switch (dpi) {
                case "XXHDPI":
                    res = 4;
                    break;
                case "XXXHDPI":
                    res = 5;
                    break;
                case "HDPI":
                    res = 2;
                    break;
                case "LDPI":
                    res = 0;
                    break;
                case "MDPI":
                    res = 1;
                    break;
                case "XHDPI":
                    res = 3;
                    break;
            }
            switch (res) {
                case 0:
                    return R.drawable.watermark_hdpi;
                case 1:
                    return R.drawable.watermark_mdpi;
                case 2:
                    return R.drawable.watermark_hdpi;
                case 3:
                    return R.drawable.watermark_xhdpi;
                case 4:
                    return R.drawable.watermark_xxhdpi;
                case 5:
                    return R.drawable.watermark_xxxhdpi;
                default:
                    return R.drawable.watermark_xxxhdpi;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return def;
    }

    /**
     * Switches the displayed image between the beautified copy and the original, then calls
     * loadImage, which reapplies adjustments and the current effect. If the preferred URI is null,
     * currentUri keeps its previous value.
     */
    public void reloadCurrentImage() {
        try {
            if (beautifyEnabled) {
                if (refreshedUri != null) {
                    currentUri = refreshedUri;
                }
            } else {
                if (!beautifyEnabled) {
                    if (selectedUri != null) {
                        currentUri = selectedUri;
                    }

                }
            }
            loadImage(currentUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the display from the file: it decodes currentUri, applies a brightness and
     * saturation group through imageProcessor, shows the result in gpuImageView, and reapplies the
     * current effect on gpuImage. Each createFilter reads the fields set on filterRenderer just
     * before it, so the assignments must come first. When it ends, imageProcessor holds a
     * brightness-only filter, which the next loadImage applies before its brightness check.
     */
    void applyAdjustments() {
        try {
            GPUImageFilterGroup adjustmentFilters = new GPUImageFilterGroup();
            //Majorly reduced brightness adjustment
            filterRenderer.remixIndex = remixIndex;
            filterRenderer.resourceId = 0;
            filterRenderer.stickerId = 0;
            filterRenderer.mixLevel = 0;
            filterRenderer.label = "";
            // Darkening is halved toward 50. Level 20 gives 20 + 30 / 2 = 35, while levels of 50
            // or more pass through, so 80 stays 80.
            if (brightnessLevel < 50) {
                filterRenderer.intensity = brightnessLevel + ((50 - brightnessLevel) / 2);
            } else
                filterRenderer.intensity = brightnessLevel;
            Log.e("Image brightness", "" + filterRenderer.intensity);
            adjustmentFilters.addFilter(filterRenderer.createFilter(getActivity().getApplicationContext(), filterRenderer.filterList.filters.get(filterRenderer.filterList.names.indexOf("Brightness"))));

            //Major reduce for saturation adjustment
            filterRenderer.remixIndex = remixIndex;
            filterRenderer.resourceId = 0;
            filterRenderer.stickerId = 0;
            filterRenderer.mixLevel = 0;
            filterRenderer.label = "";
            // Boosts above 50 are halved toward 50. Level 80 gives 80 + (-30 / 2) = 65, and level
            // 51 stays 51 because -1 / 2 truncates to 0. Levels up to 50 pass through.
            if (saturationLevel > 50) {
                filterRenderer.intensity = saturationLevel + ((50 - saturationLevel) / 2);
            } else {
                filterRenderer.intensity = saturationLevel;
            }

            Log.e("Image saturation", "" + filterRenderer.intensity);
            adjustmentFilters.addFilter(filterRenderer.createFilter(getActivity().getApplicationContext(), filterRenderer.filterList.filters.get(filterRenderer.filterList.names.indexOf("Saturation"))));

            imageProcessor.setFilter(adjustmentFilters);
            // The image is decoded from the file again instead of reusing the displayed bitmap, so
            // repeated adjustments never compound.
            Bitmap img = MediaStore.Images.Media
                    .getBitmap(getActivity().getContentResolver(), currentUri);
            img = imageProcessor.getBitmapWithFilterApplied(img);
            gpuImageView.setImage(img);

            GPUImageFilterGroup filterBrightness = new GPUImageFilterGroup();
            //The filter brightness adjustment
            filterRenderer.remixIndex = remixIndex;
            filterRenderer.resourceId = 0;
            filterRenderer.stickerId = 0;
            filterRenderer.mixLevel = 0;
            filterRenderer.label = "";
            // This intensity goes to the filter left in imageProcessor. Level 20 gives 20 + 30 *
            // 1.5 = 65, level 80 gives 80 - 15 = 65, and 50 stays 50.
            if (brightnessLevel < 50) {
                filterRenderer.intensity = (int) (brightnessLevel + ((50 - brightnessLevel) * 1.5));
            } else if (brightnessLevel > 50) {
                filterRenderer.intensity = brightnessLevel - ((brightnessLevel - 50) / 2);
            } else if (brightnessLevel == 50) {
                filterRenderer.intensity = 50;
            }

            Log.e("Filter brightness", "" + filterRenderer.intensity);
            filterBrightness.addFilter(filterRenderer.createFilter(getActivity().getApplicationContext(), filterRenderer.filterList.filters.get(filterRenderer.filterList.names.indexOf("Brightness"))));

            // Not applied here; the next loadImage runs its bitmap through this filter.
            imageProcessor.setFilter(filterBrightness);

            // The effect group is rebuilt with the current remixIndex. An empty currentEffect
            // leaves gpuImage's existing filter as it is.
            if (currentEffect != null) {
                if (!currentEffect.isEmpty()) {
                    applyEffects(buildEffectSettings(currentEffect), remixIndex);
                }
            }

            gpuImageView.requestRender();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {
            // These items must already be in the host's menu. findItem returns null otherwise, and
            // the exception is only logged.
            menu.findItem(R.id.action_next).setVisible(true);


            menu.findItem(R.id.turn_off).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout and sets up state in an order the later steps need. filterRenderer is
     * created and initialised, and imageProcessor created, before loadImage, because
     * applyAdjustments builds filters with both. selectedCode is read from the arguments before
     * loadEffectThumbnails applies it. Listeners for the image, the seek bar and the four tool
     * buttons are attached last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        rootView = inflater.inflate(R.layout.activity_gallery_new,
                container, false);
        filterRenderer = new FilterManager(this);
        try {
            memoryClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A longer delay before the first overlay hide; onResume's timer lowers it to 700 for
        // later resumes.
        countdownMillis = 1600;
        try {
            // Preferences file named after the package; it supplies the remix counter that the
            // thumbnail clicks write back.
            prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
            remixClickCount = prefs.getInt("remixClicked", 0);
            adjustTutorialShown = prefs.getBoolean("adjustTutorial", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gpuImageView = rootView
                .findViewById(R.id.gpuimage);

        thumbContainer = rootView.findViewById(R.id.linScrollView);
        progressView = rootView.findViewById(R.id.progressView);
        explainText = rootView.findViewById(R.id.explainText);
        explainTextView = rootView.findViewById(R.id.explainTextView);

        try {
            ((TextView) progressView.findViewById(R.id.progressText))
                    .setText(R.string.loading_image);

            ((TextView) progressView.findViewById(R.id.progressText)).setTypeface(robotoTypeface(getContext()));
            progressView.setVisibility(View.VISIBLE);
            try {
                progressWheel = progressView.findViewById(R.id.progress_wheel);
            } catch (Exception e) {
                e.printStackTrace();
            }
            explainTextView.setVisibility(View.INVISIBLE);
            explainText.setTypeface(robotoTypeface(getContext()));

            // The empty listener makes the overlay clickable, so taps on it are consumed and go no
            // further.
            progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    return;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        effectScroll = rootView.findViewById(R.id.horizontalScrollView);

        try {
            // In right-to-left locales the thumbnail strip keeps left-to-right order.
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                effectScroll.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                effectScroll.invalidate();
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        frameLayout = rootView.findViewById(R.id.framelayout1);
        try {
            seekBar = rootView.findViewById(R.id.seekBarGallery);
            seekBarView = rootView.findViewById(R.id.seekBarGalleryView);
            brightnessButton = rootView.findViewById(R.id.brightnessButton);
            maskButton = rootView.findViewById(R.id.maskButton);
            saturationButton = rootView.findViewById(R.id.saturationButton);
            beautifyButton = rootView.findViewById(R.id.beautifyButton);
        } catch (Exception e) {
            e.printStackTrace();
        }
        gpuImage = gpuImageView.getGPUImage();

        try {
            // A separate GPUImage not tied to any view; applyAdjustments uses it to bake levels
            // into a bitmap before handing it to gpuImageView.
            imageProcessor = new GPUImage(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            // getRealMetrics, available from API 17, includes the areas taken by system bars;
            // older devices use getMetrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
            else {
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            }
            int screenHeight = displaymetrics.heightPixels;
            screenWidth = displaymetrics.widthPixels;
            // On phones the image frame is a square as wide as the screen. Elsewhere it is
            // screenWidth / 1.1, for example 1600 gives 1454, and it is centred horizontally.
            if (getString(R.string.screen_type).equals("phone")) {
                RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
                frameParams.width = screenWidth;
                frameParams.height = screenWidth;
                frameLayout.setLayoutParams(frameParams);
            } else {
                RelativeLayout.LayoutParams frameParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
                frameParams.width = (int) (screenWidth / 1.1);
                frameParams.height = (int) (screenWidth / 1.1);
                frameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                frameLayout.setLayoutParams(frameParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            filterRenderer.init(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // currentUri is already set when onCreateView runs again on the same instance, such as
            // on return from the share screen's back stack, so the arguments are read only the
            // first time.
            if (currentUri == null) {
                try {
                    selectedUri = Uri.parse("file://" + getArguments().getString("selectedImageUri"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        if (getArguments().getString("refreshedImageUri") != null) {
                            refreshedUri = Uri.parse("file://" + getArguments().getString("refreshedImageUri"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With beautify on, the beautified copy is preferred whenever the arguments
                    // supplied one.
                    if (beautifyEnabled) {
                        if (refreshedUri != null) {
                            currentUri = refreshedUri;
                        } else {
                            currentUri = selectedUri;
                        }
                    } else {
                        currentUri = selectedUri;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    // Fallback to the original image if choosing between the two URIs throws.
                    try {
                        selectedUri = Uri.parse("file://" + getArguments().getString("selectedImageUri"));
                        currentUri = selectedUri;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // This runs before selectedCode is known. On first creation currentEffect is still "",
            // so only adjustments are applied until loadEffectThumbnails applies the effect.
            loadImage(currentUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Only filled from the arguments when unset, so a thumbnail chosen earlier survives a
            // view rebuild.
            if (selectedCode == null) {
                selectedCode = getArguments().getString("code");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            loadEffectThumbnails();
            try {
                AppConfig.trackEvent("Effects page", "setup effects complete", AppConfig.simCountry, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Effects page", "started", AppConfig.simCountry, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tapping the image remixes the current effect, but only when a thumbnail is selected and
        // an effect is applied. The tracking event is sent on every tap.
        gpuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (selectedThumb != null && !currentEffect.isEmpty()) {
                        try {
                            if (memoryClass > 100) {
                                YoYo
                                        .with(Techniques.RotateIn)
                                        .duration(300)
                                        .playOn(selectedThumb.findViewById(R.id.remixRelImg));

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        remixIndex++;
                        applyEffects(buildEffectSettings(currentEffect), remixIndex);

                    }
                    try {
                        AppConfig.trackEvent("Effects page", "remix from image", AppConfig.simCountry, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }


            }
        });
        // The empty listener makes the seek bar panel consume taps so they go no further.
        seekBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });
        // Opens the saturation bar, or closes it and clears all button tints when it is already
        // open. Opening tints only this button, loads saturationLevel into the shared seek bar,
        // shows an explanation, and hides that explanation 500 ms after its zoom animation ends.
        saturationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (activeAdjustment.equals("saturation")) {
                        try {
                            activeAdjustment = "";
                            seekBarView.setVisibility(View.GONE);
                            maskButton.clearColorFilter();
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        pendingAdjustment = "saturation";
                        activeAdjustment = "saturation";
                        try {
                            explainText.setText(R.string.saturation);
                            explainTextView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            maskButton.clearColorFilter();
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                            saturationButton.setColorFilter(getContext().getResources().getColor(R.color.accent));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The seek bar is shared with brightness, so it is set to this
                        // adjustment's stored level before it is shown.
                        seekBar.setProgress(saturationLevel);
                        seekBarView.setVisibility(View.VISIBLE);
                        // The landing animations on the bar and the button need memoryClass above
                        // 100; the explanation's zoom plays on every device.
                        if (memoryClass > 100) {
                            YoYo
                                    .with(Techniques.Landing)
                                    .duration(300)
                                    .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                        }
                                    })
                                    .playOn(seekBar);
                        }

                        if (memoryClass > 100) {
                            YoYo
                                    .with(Techniques.Landing)
                                    .duration(300)
                                    .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                        }
                                    })
                                    .playOn(saturationButton);
                        }

                        YoYo
                                .with(Techniques.ZoomIn)
                                .duration(350)
                                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                        // A 500 ms timer with a 1000 ms interval fires onFinish
                                        // once and never ticks.
                                        new CountDownTimer(500, 1000) {

                                            public void onTick(long millisUntilFinished) {
                                                // not used
                                            }

                                            public void onFinish() {
                                                try {
                                                    explainTextView.setVisibility(View.INVISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                    }
                                })
                                .playOn(explainText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Mirrors the saturation button with brightnessLevel and the intensity text, opening the
        // bar or closing it on a second tap.
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (activeAdjustment.equals("brightness")) {
                        try {
                            activeAdjustment = "";
                            seekBarView.setVisibility(View.GONE);
                            maskButton.clearColorFilter();
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            explainText.setText(R.string.intensity);
                            explainTextView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        pendingAdjustment = "brightness";
                        activeAdjustment = "brightness";
                        try {
                            maskButton.clearColorFilter();
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                            brightnessButton.setColorFilter(getContext().getResources().getColor(R.color.accent));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        seekBar.setProgress(brightnessLevel);
                        seekBarView.setVisibility(View.VISIBLE);
                        if (memoryClass > 100) {
                            YoYo
                                    .with(Techniques.Landing)
                                    .duration(300)
                                    .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                        }
                                    })
                                    .playOn(seekBar);
                        }

                        if (memoryClass > 100) {
                            YoYo
                                    .with(Techniques.Landing)
                                    .duration(300)
                                    .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                        }
                                    })
                                    .playOn(brightnessButton);
                        }

                        YoYo
                                .with(Techniques.ZoomIn)
                                .duration(350)
                                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                        new CountDownTimer(500, 1000) {

                                            public void onTick(long millisUntilFinished) {
                                                // not used
                                            }

                                            public void onFinish() {
                                                try {
                                                    explainTextView.setVisibility(View.INVISIBLE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.start();
                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                    }
                                })
                                .playOn(explainText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Levels change only when the user releases the thumb, so applyAdjustments, which decodes
        // the file again, runs once per drag rather than on every progress step. pendingAdjustment
        // names the level to update; with "" no level changes, but the image is still rebuilt.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                switch (pendingAdjustment) {
                    case "brightness":
                        brightnessLevel = seekBar.getProgress();
                        break;
                    case "saturation":
                        saturationLevel = seekBar.getProgress();
                        break;
                }
                applyAdjustments();
            }
        });
        // Toggles the glow layer. It flips glowEnabled, swaps the bulb icon and message, closes
        // any open adjustment bar, and rebuilds the current effect so layer 0 uses the other
        // drawable. remixIndex is kept, so the same variation stays on screen.
        maskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    glowEnabled = !glowEnabled;
                    try {
                        if (!glowEnabled) {
                            maskButton.setImageResource(R.drawable.bulb_off);
                            try {
                                explainText.setText(R.string.glow_off);
                                explainTextView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                explainText.setText(R.string.glow_on);
                                explainTextView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            maskButton.setImageResource(R.drawable.bulb_on);

                        }

                        try {
                            seekBarView.setVisibility(View.GONE);
                            activeAdjustment = "";
                            pendingAdjustment = "";
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                            maskButton.clearColorFilter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (memoryClass > 100) {
                        YoYo
                                .with(Techniques.Landing)
                                .duration(300)
                                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                    }
                                })
                                .playOn(maskButton);
                    }

                    YoYo
                            .with(Techniques.ZoomIn)
                            .duration(350)
                            .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                    new CountDownTimer(500, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                            // not used
                                        }

                                        public void onFinish() {
                                            try {
                                                explainTextView.setVisibility(View.INVISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }

                                @Override
                                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                }
                            })
                            .playOn(explainText);
                    applyEffects(buildEffectSettings(currentEffect), remixIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Toggles beautify the same way, then calls reloadCurrentImage. That switches to the
        // beautified file or the original and reapplies adjustments and the effect.
        beautifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    beautifyEnabled = !beautifyEnabled;
                    try {
                        if (!beautifyEnabled) {
                            beautifyButton.setImageResource(R.drawable.wand_magic_off);
                            try {
                                explainText.setText(R.string.beautify_off);
                                explainTextView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                explainText.setText(R.string.beautify_on);
                                explainTextView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            beautifyButton.setImageResource(R.drawable.wand_magic);

                        }

                        try {
                            seekBarView.setVisibility(View.GONE);
                            activeAdjustment = "";
                            pendingAdjustment = "";
                            saturationButton.clearColorFilter();
                            brightnessButton.clearColorFilter();
                            beautifyButton.clearColorFilter();
                            maskButton.clearColorFilter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (memoryClass > 100) {
                        YoYo
                                .with(Techniques.Landing)
                                .duration(300)
                                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                    }
                                })
                                .playOn(beautifyButton);
                    }

                    YoYo
                            .with(Techniques.ZoomIn)
                            .duration(350)
                            .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                                    new CountDownTimer(500, 1000) {

                                        public void onTick(long millisUntilFinished) {
                                            // not used
                                        }

                                        public void onFinish() {
                                            try {
                                                explainTextView.setVisibility(View.INVISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }.start();
                                }

                                @Override
                                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                                }

                                @Override
                                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                                }
                            })
                            .playOn(explainText);
                    reloadCurrentImage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving runs in SaveImageTask off the UI thread; the item still falls through to super.
        if (item.getItemId() == R.id.action_next) {
            try {
                new SaveImageTask(getActivity())
                        .execute(new Void[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Each resume checks the offline state, restores the action bar title and up arrow, and hides
     * the loading overlay after countdownMillis: 1600 ms on the first resume after onCreateView,
     * 700 ms afterwards. This also takes down the overlay left up by a successful save when the
     * user comes back from the share screen.
     */
    @Override
    public void onResume() {
        try {
            showNoInternetSnackbar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.apply);
        } catch (Exception e) {
            e.printStackTrace();
        }

        new CountDownTimer(countdownMillis, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                try {
                    progressView.setVisibility(View.GONE);
                    countdownMillis = 700;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onResume();
    }

    /**
     * Saves the on-screen result as a JPEG in the appFolderName folder under the public Pictures
     * directory and opens ShareFragment with its content URI. onPreExecute shows the overlay and
     * may request an interstitial on the UI thread, doInBackground renders and writes the file,
     * and onPostExecute hands the File to onImageSaved. It extends the raw AsyncTask type, so
     * results travel as Object and are cast back.
     */
    public class SaveImageTask extends AsyncTask {
        Bitmap bitmap;
        String fileName, albumName;
        Context context;

        public SaveImageTask(Context con) {
            try {
                context = con;
                albumName = appFolderName;
                try {
                    // The file name is the construction time in milliseconds followed by ".jpg",
                    // fixed when the task is created.
                    fileName = System.currentTimeMillis() + ".jpg";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the background thread. It returns null when no bitmap is produced or the file
         * can't be written, and the post step then only takes the overlay down.
         */
        protected File compressAndSave(Void... params) {
            try {
                // gpuImage renders its image, which already has the adjustments baked in, through
                // the current effect group.
                bitmap = gpuImage.getBitmapWithFilterApplied();
            } catch (Exception e) {
                e.printStackTrace();
            }
            File file = null;
            try {
                if (bitmap != null) {
                    try {
                        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
                        String dpiSize = screenDensityBucket(getActivity());
                        int wmId = watermarkResource(dpiSize);
                        if (!AppConfig.isPremium) {
                            try {
                                // Images at least 1000 px on both sides get a 180 px wide
                                // watermark, all others 100 px. A 1080 x 720 image gets 100 px
                                // because its height is under 1000.
                                if (bitmap.getWidth() >= 1000 && bitmap.getHeight() >= 1000) {
                                    Bitmap avatarWM = BitmapFactory.decodeResource(context.getResources(), wmId);
                                    bitmap = applyWatermark(bitmap, avatarWM, 180);
                                } else {
                                    Bitmap avatarWM = BitmapFactory.decodeResource(context.getResources(), wmId);
                                    bitmap = applyWatermark(bitmap, avatarWM, 100);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }

                        if (!dir.exists() && !dir.isDirectory()) {
                            dir.mkdirs();
                        }
                        file = new File(dir, fileName);
                        try {
                            if (file.createNewFile()) {
                                file.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Written at JPEG quality 100. If applyWatermark returned null, compress
                        // throws here, and the catch deletes the file created above and returns
                        // null.
                        try {

                            FileOutputStream fos = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            try {
                                fos.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            file.delete();
                            file = null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The bitmap is recycled whether or not the write succeeded.
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return file;
        }

        /**
         * Runs on the UI thread with the result of compressAndSave. With a file, it builds a
         * content URI through GenericFileProvider for the share screen and a plain file URI for
         * the media scanner. It then replaces the fragment_switch content with ShareFragment on
         * the back stack, so Back returns here. The overlay stays up with only its wheel hidden;
         * onResume removes it on return. With null, the overlay is hidden and the user stays here.
         */
        protected void onImageSaved(File file) {
            if (file != null) {
                try {
                    // The authority must match the one declared for GenericFileProvider: the
                    // package name plus this fixed suffix.
                    Uri contentUri = GenericFileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", file);
                    sharedUri = Uri.fromFile(file);
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", contentUri.toString());
                        bundle.putString("effect", currentEffect);
                        Fragment shareFragment = new ShareFragment();
                        shareFragment.setArguments(bundle);
                        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                                .beginTransaction();
                        ft.replace(R.id.fragment_switch, shareFragment, "Share Fragment");
                        ft.addToBackStack("share fragment");
                        try {
                            progressWheel.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ft.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Asks the media scanner to index the new file so gallery apps list it.
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sharedUri));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("Share page", "Image saved", AppConfig.simCountry, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                progressView.setVisibility(View.GONE);
            }
        }


        @Override
        protected Object doInBackground(Object[] params) {
            return compressAndSave((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImageSaved((File) result);

        }

        @Override
        protected void onPreExecute() {
            try {
                ((TextView) progressView.findViewById(R.id.progressText)).setText(R.string.applying_effect);
                progressView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The static MainActivity.savesSinceInterstitial counts saves across fragment
            // instances. Once it reaches AppConfig.photoAdFrequency, and if this fragment has not
            // yet shown an interstitial and the user is not premium, one is requested. The counter
            // resets only when showInterstitial reports success, so a failed request tries again
            // on the next save. With a frequency of 3, the first two saves only count and the
            // third requests the ad.
            try {
                MainActivity.savesSinceInterstitial++;
                if (MainActivity.savesSinceInterstitial >= AppConfig.photoAdFrequency && !interstitialShown && !AppConfig.isPremium) {
                    interstitialShown = ((MainActivity) getActivity()).showInterstitial();
                    if (interstitialShown) {
                        MainActivity.savesSinceInterstitial = 0;
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
