/*
 * Exercises EffectsFragment the way the app reaches it. A generated grey JPEG opens MainActivity's
 * "sliding" screen, then the effect "mars" is shown. The tests then read the fragment's GPUImage
 * filter group, its thumbnail strip, sliders, toggles and saved output. open builds a fresh
 * activity, kept in the activity field, and waits for the background beautify. waitFor pumps the
 * main looper while the background tasks finish. saveAndShare taps "next" and decodes what
 * ShareFragment was given, so the watermark's place can be checked in pixels. The premium flag is
 * static and is set after open, just before saving.
 */
package com.garrivia.mayphotoeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSoftLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/** EffectsFragment as the app opens it: MainActivity "sliding" with a picked photo, then a card's code. */
@RunWith(RobolectricTestRunner.class)
public class EffectsFragmentTest {


    /**
     * The activity made by the latest open; a second open in the same test replaces it, so later
     * checks see the newer activity.
     */
    MainActivity activity;

    /**
     * Picks a size x size JPEG of one grey level and opens code's effects. With grey < 0 the photo
     * is missing, in a folder that does not exist: Robolectric's BitmapFactory.decodeFile (called
     * by the upload and beautify tasks) leaves an empty file at a missing path it can create.
     */
    EffectsFragment open(int grey, int size) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // File names carry grey and size, so opens with different pictures in one test don't
        // overwrite each other's file.
        File photo = new File(app.getCacheDir(), grey < 0 ? "gone/picked.jpg" : "picked" + grey + "_" + size + ".jpg");
        if (grey >= 0) {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // A single grey level makes every pixel predictable: 128 is mid grey, while 0 and 255
            // are the dark and bright extremes.
            bitmap.eraseColor(Color.rgb(grey, grey, grey));
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        // Offline, so no server result (job 4) swaps the picture while a test runs.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent intent = new Intent(app, MainActivity.class).putExtra("fragment", "sliding").putExtra("uri", photo.getAbsolutePath());
        // setup() runs the activity to resume; idling then runs the posted fragment work before
        // the effect is shown.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.showEffectsFragment("mars"); // as SlidingAdapter does for a tapped card
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up by the tag it is added under; the result is captured by the
        // lambda below.
        EffectsFragment fragment = (EffectsFragment) activity.getSupportFragmentManager().findFragmentByTag("june effects");
        if (grey >= 0) {
            waitFor(() -> fragment.refreshedUri != null); // the local beautify's copy has arrived
        }
        return fragment;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each 50 ms round so callbacks posted
        // by background tasks can run on it.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checking once more after the loop turns a timeout into an assertion failure, not a
        // silent return.
        assertTrue(done.getAsBoolean());
    }

    static List<GPUImageFilter> layers(GPUImage gpuImage) {
        // The cast holds only while the fragment's filter is a group, which is how the effect is
        // built.
        return ((GPUImageFilterGroup) gpuImage.getFilter()).getFilters();
    }

    static boolean overlayIs(GPUImageFilter layer, int drawable) {
        Bitmap expected = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        // The second input of a two-input filter is its overlay bitmap; sameAs compares it pixel
        // for pixel with the freshly decoded drawable.
        return ((GPUImageTwoInputFilter) layer).getBitmap().sameAs(expected);
    }

    static View card(EffectsFragment fragment, String code) {
        // There is no upper bound: past the last child, getChildAt returns null, so a code that is
        // missing ends in a NullPointerException.
        for (int i = 0; ; i++) {
            View card = fragment.thumbContainer.getChildAt(i);
            // Each card's thumbnail view carries its effect code as its tag.
            if (code.equals(card.findViewById(R.id.imageViewmask).getTag())) {
                return card;
            }
        }
    }

    @Test
    public void cardCodeAppliesFourLayerEffectWithThumbnailsByDayOfMonth() throws Exception {
        EffectsFragment fragment = open(128, 600);

        ImageView preview = fragment.rootView.findViewById(R.id.gpuimage);
        // The preview shows the photo before the effect, so a pixel of the grey-128 JPEG reads
        // back as grey 128.
        assertEquals(Color.rgb(128, 128, 128), ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(10, 10));
        JSONArray cards = new JSONObject(activity.getString(R.string.may_json)).getJSONArray("cards");
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            codes.add(cards.getJSONObject(i).getString("code"));
        }
        List<String> order = new ArrayList<>(codes);
        // The expected order is rebuilt the same way: the card codes, shuffled with a Random
        // seeded by the day of the month, so the order stays the same all day.
        Collections.shuffle(order, new Random(Calendar.getInstance().get(Calendar.DATE)));
        assertEquals(order.size(), fragment.thumbContainer.getChildCount());
        for (int i = 0; i < order.size(); i++) {
            View card = fragment.thumbContainer.getChildAt(i);
            ImageView thumb = card.findViewById(R.id.imageViewmask);
            assertEquals(order.get(i), thumb.getTag());
            // Names are looked up by code in the unshuffled list, since the JSON stays in its
            // original order.
            String name = cards.getJSONObject(codes.indexOf(order.get(i))).getString("name");
            assertEquals(name, ((TextView) card.findViewById(R.id.textviewViewmask)).getText().toString());
            assertNotNull(order.get(i), thumb.getDrawable());
        }
        // The selected card "mars" shows its remix control.
        assertEquals(View.VISIBLE, card(fragment, "mars").findViewById(R.id.remixRel).getVisibility());

        // Glow texture in soft light, the effect's drawable lightened, then the tone curves may1 and
        // may2 (second points (64, 72) and (96, 100)).
        List<GPUImageFilter> layers = layers(fragment.gpuImage);
        assertEquals(4, layers.size());
        // instanceof is checked first, so overlayIs only casts a layer known to take two inputs.
        assertTrue(layers.get(0) instanceof GPUImageSoftLightBlendFilter && overlayIs(layers.get(0), R.drawable.whitenactual));
        assertTrue(layers.get(1) instanceof GPUImageLightenBlendFilter && overlayIs(layers.get(1), R.drawable.mars));
        assertEquals(72f, ((GPUImageToneCurveFilter) layers.get(2)).getRgbCompositeControlPoints()[1].y, 0);
        assertEquals(100f, ((GPUImageToneCurveFilter) layers.get(3)).getRgbCompositeControlPoints()[1].y, 0);
    }

    @Test
    public void tooDarkOrTooBrightPhotoGetsDialogAndMissingPhotoFinishes() throws Exception {
        // A mid-grey photo passes, so no dialog shows; this also rules out a leftover dialog
        // before the loop.
        open(128, 200);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        for (int grey : new int[]{0, 255}) {
            open(grey, 200);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // The dialog can't be dismissed by cancelling, so its OK button is the only way out,
            // and that finishes the activity.
            assertFalse(shadowOf(dialog).isCancelable());
            assertEquals(activity.getString(R.string.unable_to_process), shadowOf(dialog).getMessage().toString());
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
            // Resetting makes the next round's getLatestAlertDialog return only a dialog shown in
            // that round.
            ShadowAlertDialog.reset();
        }
        // The missing photo also finishes the activity, but without a dialog.
        open(-1, 0);
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void sameCardOrPreviewRemixesAnotherCardStartsAtRemixZero() throws Exception {
        EffectsFragment fragment = open(128, 200);
        // Each remix turns the effect's overlay (256 x 128) a quarter.
        card(fragment, "mars").performClick();
        // Tapping the card already selected remixes it: index 0 becomes 1 and the overlay turns
        // from 256 to 128 pixels wide.
        assertEquals(1, fragment.filterRenderer.remixIndex);
        assertEquals(128, ((GPUImageTwoInputFilter) layers(fragment.gpuImage).get(1)).getBitmap().getWidth());
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName(), 0).getInt("remixClicked", 0));

        fragment.rootView.findViewById(R.id.gpuimage).performClick();
        assertEquals(2, fragment.filterRenderer.remixIndex);
        // A second remix, from tapping the preview, turns it again, so the width is back to 256.
        assertEquals(256, ((GPUImageTwoInputFilter) layers(fragment.gpuImage).get(1)).getBitmap().getWidth());

        View pink = card(fragment, "pink_sky");
        pink.performClick();
        // A different card starts over at remix 0 with its own drawable untouched, and the remix
        // control moves to that card.
        assertEquals(0, fragment.filterRenderer.remixIndex);
        assertTrue(overlayIs(layers(fragment.gpuImage).get(1), R.drawable.pink_sky));
        assertEquals(View.VISIBLE, pink.findViewById(R.id.remixRel).getVisibility());
        assertEquals(View.INVISIBLE, card(fragment, "mars").findViewById(R.id.remixRel).getVisibility());
        // The count stays at 1 after the preview tap and the card switch, so of these taps only
        // the first remix of the card was counted.
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName(), 0).getInt("remixClicked", 0));
    }

    @Test
    public void sliderGlowAndBeautifyButtonsRebuildThePicture() throws Exception {
        EffectsFragment fragment = open(128, 200);
        List<GPUImageFilter> adjustments = new ArrayList<>();
        // A GPUImage that records each filter it is given replaces the fragment's processor, so
        // the adjustment groups can be read back in order.
        fragment.imageProcessor = new GPUImage(activity) {
            @Override
            public void setFilter(GPUImageFilter filter) {
                adjustments.add(filter);
                super.setFilter(filter);
            }
        };

        fragment.brightnessButton.performClick();
        assertEquals(View.VISIBLE, fragment.seekBarView.getVisibility());
        // The slider starts at its midpoint, 50, which the brightness and saturation values below
        // treat as no change.
        assertEquals(50, fragment.seekBar.getProgress());
        fragment.seekBar.setProgress(20);
        // Setting the progress alone does nothing; the rebuild runs when the tracking-stop
        // callback fires.
        shadowOf(fragment.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(fragment.seekBar);
        // Image brightness 20 -> 35 (-0.15) with saturation 50 (1.0), then filter brightness 20 -> 65 (+0.15).
        List<GPUImageFilter> image = ((GPUImageFilterGroup) adjustments.get(0)).getFilters();
        assertEquals(-0.15f, ((GPUImageBrightnessFilter) image.get(0)).getBrightness(), 1e-6);
        assertEquals(1.0f, ((GPUImageSaturationFilter) image.get(1)).getSaturation(), 1e-6);
        // Progress 20 gives the image brightness -0.15 and the filter brightness +0.15, so the two
        // run in opposite directions.
        assertEquals(0.15f, ((GPUImageBrightnessFilter) ((GPUImageFilterGroup) adjustments.get(1)).getFilters().get(0)).getBrightness(), 1e-6);
        fragment.brightnessButton.performClick();
        // Tapping the same button again hides the slider.
        assertEquals(View.GONE, fragment.seekBarView.getVisibility());

        adjustments.clear();
        fragment.saturationButton.performClick();
        assertEquals(50, fragment.seekBar.getProgress());
        fragment.seekBar.setProgress(80);
        shadowOf(fragment.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(fragment.seekBar);
        // For saturation, 30 steps above 50 give 1.3, that is one hundredth per step on top of
        // 1.0.
        assertEquals(1.3f, ((GPUImageSaturationFilter) ((GPUImageFilterGroup) adjustments.get(0)).getFilters().get(1)).getSaturation(), 1e-6);
        fragment.brightnessButton.performClick();
        // Each slider keeps its own value: brightness comes back at 20 after saturation was moved.
        assertEquals(20, fragment.seekBar.getProgress());

        // The glow toggle hides the slider and swaps the soft-light layer's texture between the
        // plain and the glow drawables.
        fragment.maskButton.performClick();
        assertEquals(View.GONE, fragment.seekBarView.getVisibility());
        assertTrue(overlayIs(layers(fragment.gpuImage).get(0), R.drawable.whitenactualnone));
        fragment.maskButton.performClick();
        assertTrue(overlayIs(layers(fragment.gpuImage).get(0), R.drawable.whitenactual));

        fragment.beautifyButton.performClick();
        // Beautify switches the current picture between the picked file and the beautified copy;
        // the two are different URIs.
        assertEquals(fragment.selectedUri, fragment.currentUri);
        assertFalse(fragment.selectedUri.equals(fragment.refreshedUri));
        fragment.beautifyButton.performClick();
        assertEquals(fragment.refreshedUri, fragment.currentUri);
    }

    /** Taps "next" and returns the picture ShareFragment was handed. */
    Bitmap saveAndShare() throws Exception {
        activity.findViewById(R.id.action_next).performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("Share Fragment") != null);
        Fragment share = activity.getSupportFragmentManager().findFragmentByTag("Share Fragment");
        // The picture is passed on as a content URI string from the app's file provider, not as a
        // file path.
        Uri uri = Uri.parse(share.getArguments().getString("uri"));
        assertEquals(activity.getPackageName() + ".my.package.name.provider", uri.getAuthority());
        assertEquals("mars", share.getArguments().getString("effect"));
        // Decoding through the content resolver reads what the provider serves, which is the saved
        // JPEG.
        return BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(uri));
    }

    static boolean magenta(int pixel) {
        // Loose limits let JPEG-shifted watermark pixels still count, while the grey-128
        // background never does.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) > 200;
    }

    @Test
    public void nextSavesWatermarkedJpegInMayAndOpensShare() throws Exception {
        open(128, 1200);
        // The flag is read when the picture is saved, so setting it after open is enough.
        AppConfig.isPremium = false;

        Bitmap saved = saveAndShare();
        File[] inMay = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "May").listFiles();
        // Exactly one JPEG in Pictures/May shows that one save writes one file.
        assertEquals(1, inMay.length);
        assertTrue(inMay[0].getName().endsWith(".jpg"));
        // A 180 px wide mark, its right edge 3% and its bottom 1% in: x 984 to 1164, y 1143 to 1188.
        assertTrue(magenta(saved.getPixel(990, 1185)) && magenta(saved.getPixel(1160, 1146)));
        // The points x 975 and 1175 lie just outside the mark's left and right edges, at its
        // height.
        assertFalse(magenta(saved.getPixel(975, 1165)) || magenta(saved.getPixel(1175, 1165)));
    }

    @Test
    public void saveThatCannotBeWrittenOpensNoShareAndTakesTheOverlayDown() throws Exception {
        EffectsFragment fragment = open(128, 600);
        // a file where the May folder goes, so the picture can't be written
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "May").createNewFile());
        activity.findViewById(R.id.action_next).performClick();
        // The progress overlay going away marks the end of the failed save; by then no share
        // screen may have been added.
        waitFor(() -> fragment.progressView.getVisibility() == View.GONE);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("Share Fragment"));
    }

    @Test
    public void premiumSavesWithoutWatermarkSmallPictureGetsNarrowMark() throws Exception {
        open(128, 1200);
        AppConfig.isPremium = true;
        // The point lies at the centre of where the 1200-pixel mark would sit, between x 984 and
        // 1164, so premium leaves the grey, within JPEG tolerance.
        assertEquals(128, Color.green(saveAndShare().getPixel(1074, 1165)), 3);

        open(128, 600);
        AppConfig.isPremium = false;
        Bitmap saved = saveAndShare();
        // 100 px wide: x 482 to 582, y 569 to 594.
        assertTrue(magenta(saved.getPixel(490, 585)));
        // The point x 470 lies left of the narrow mark, which starts at 482 on a 600-pixel
        // picture.
        assertFalse(magenta(saved.getPixel(470, 585)));
    }
}
