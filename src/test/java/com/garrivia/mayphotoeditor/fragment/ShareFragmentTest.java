/*
 * Robolectric tests for ShareFragment, the screen that follows a save, plus the static helpers
 * that ShareFragment2Test also uses. savedPicture writes a JPEG, install registers a fake app with
 * the package manager, and cardRow and clipboard read back the share row and the caption. Each
 * test builds a content URI for the picture with GenericFileProvider, opens the share screen,
 * clicks cards and checks the started intents, the clipboard and the toasts. Packages installed
 * during a test stay installed for the rest of that test.
 */
package com.garrivia.mayphotoeditor.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.GenericFileProvider;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    /**
     * %s takes the effect name in camel case; for example "neon_glow" becomes "neonGlow".
     * ShareFragment2Test imports it statically.
     */
    static final String CAPTION = "Edited with May Photo Editor #MayPhotoEditor #%s \n"
            + "https://play.google.com/store/apps/details?id=com.garrivia.mayphotoeditor";

    /** A JPEG saved where SaveImageTask and MayService save (Pictures/May). */
    static File savedPicture() throws Exception {
        // The file name is fixed, so each call overwrites the same May_1.jpg.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "May");
        dir.mkdirs();
        File file = new File(dir, "May_1.jpg");
        // The fill is one solid colour, which lets tests check a single pixel of the preview after
        // JPEG compression at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * The package is registered with the shadow package manager along with its label; that label
     * is the title the share card shows.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The package also gets a solid green icon, so looking up its icon returns a drawable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
    }

    /** The titles of the cards in the share row, in their places. */
    static String[] cardRow(MainActivity activity) {
        // Titles are read from each card's shareIconTitle view, in the order the cards sit in the
        // row.
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0);
        String[] titles = new String[row.getChildCount()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = ((TextView) row.getChildAt(i).findViewById(R.id.shareIconTitle)).getText().toString();
        return titles;
    }

    static String clipboard(MainActivity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns null when nothing is on the clipboard, so a test can show that a click copied
        // nothing.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    @Test
    public void shareStartedFromMainActivityShowsCardsAndDoneCloses() throws Exception {
        File file = savedPicture();
        // The content URI is built with the same authority the share screen hands on, and it goes
        // into the intent as a string extra.
        Uri uri = GenericFileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.garrivia.mayphotoeditor.my.package.name.provider", file);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "share").putExtra("uri", uri.toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Share with", activity.getSupportActionBar().getTitle().toString());
        // Opening this screen shows exactly one toast, "Image saved".
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
        // With no listed app installed, only "View image" and "Others" appear.
        assertArrayEquals(new String[]{"View image", "Others"}, cardRow(activity));

        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0);
        row.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the same content URI it was given, not a new one.
        assertEquals(uri, view.getData());
        // whoever holds the URI reads the saved file through GenericFileProvider
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }

        activity.findViewById(R.id.button2).performClick();
        // button2 closes the activity.
        assertTrue(activity.isFinishing());
    }

    /** ShareFragment as SaveImageTask opens it, with the effect name and the content URI. */
    static MainActivity shareSaved(Uri uri, String effect) {
        // The activity is started without extras; the ShareFragment is then put into
        // fragment_switch by hand, and the idle runs the commit.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("uri", uri.toString());
        bundle.putString("effect", effect);
        ShareFragment fragment = new ShareFragment();
        fragment.setArguments(bundle);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_switch, fragment, "Share Fragment").commit();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cardRowTakesTheFirstTwoInstalledAppsAndCaptionCamelCasesTheEffect() throws Exception {
        Uri uri = GenericFileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.garrivia.mayphotoeditor.my.package.name.provider", savedPicture());

        // one listed app: its card sits between "view image" and "others"
        install("com.instagram.android", "Instagram");
        MainActivity activity = shareSaved(uri, "neon_glow");
        assertArrayEquals(new String[]{"View image", "Instagram", "Others"}, cardRow(activity));
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0);
        row.getChildAt(1).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(String.format(CAPTION, "neonGlow"), send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant flag lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Tapping Instagram also puts the caption on the clipboard and shows a toast about it.
        assertEquals(String.format(CAPTION, "neonGlow"), clipboard(activity));
        assertEquals("Caption copied. Paste it into your post.", ShadowToast.getTextOfLatestToast());

        // three listed apps: list order picks whatsapp and facebook, "others" keeps the fourth place
        install("com.whatsapp", "WhatsApp");
        install("com.facebook.katana", "Facebook");
        activity = shareSaved(uri, "pink_sky");
        // Instagram is still installed from the step above but gets no card: only two app cards
        // appear, and WhatsApp and Facebook come first.
        assertArrayEquals(new String[]{"View image", "WhatsApp", "Facebook", "Others"}, cardRow(activity));
        row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0);
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        row.getChildAt(1).performClick();
        send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(String.format(CAPTION, "pinkSky"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(clipboard(activity));
        row.getChildAt(2).performClick();
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getPackage());
        assertEquals(String.format(CAPTION, "pinkSky"), clipboard(activity));

        // "others": caption on the clipboard, then the chooser with the image
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        row.getChildAt(3).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals(uri, target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(String.format(CAPTION, "pinkSky"), clipboard(activity));
        // Opening the chooser leaves the share screen open.
        assertFalse(activity.isFinishing());
    }
}
