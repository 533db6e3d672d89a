package com.garrivia.mayphotoeditor.fragment;

import static com.garrivia.mayphotoeditor.fragment.ShareFragmentTest.CAPTION;
import static com.garrivia.mayphotoeditor.fragment.ShareFragmentTest.cardRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.ActivityCamera2;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * MainActivity.onBackPressed ends the process (Process.killProcess, then System.exit(1)) after
 * its dialog's buttons and on a saved picture; System.exit would end the test JVM, so those
 * branches are left untested and the back-press test stops at the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFragment2Test {


    /**
     * Written by each openFromNotification call; assertSharesPicture and the delete and reset
     * checks compare against it, and every call holds the same Pictures/May/May_1.jpg path.
     */
    File picture;

    /** MainActivity as MayService's notification starts it. */
    MainActivity openFromNotification() throws Exception {
        picture = ShareFragmentTest.savedPicture();
        String fileUri = Uri.fromFile(picture).toString();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "viewFragment").putExtra("uri", fileUri).putExtra("title", "May Magic!")
                .putExtra("googlead", "true").putExtra("selectedeffect", "pink_sky")
                .putExtra("refreshedImageUri", fileUri).putExtra("selectedImageUri", fileUri);
        // setup() takes the activity through create, start and resume; the idle then runs the work
        // it posted, so the fragment and its views exist before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View card(MainActivity activity, int place) {
        // The scroll view's first child is the card row, so place is a card's index in it: with
        // WhatsApp installed, 0 is "Save image", 1 is WhatsApp and 2 is "Others".
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(place);
    }

    static AlertDialog latestDialog() {
        // Idles first, so a dialog shown from posted work exists before ShadowAlertDialog is asked
        // for the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // The idle after the click lets the button's handler finish its posted work, such as
        // starting the next activity or finishing this one.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone refuses a file:// URI leaving the app: the share hands on the provider's content URI. */
    void assertSharesPicture(MainActivity activity, Intent send) throws Exception {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the scheme and authority are compared, so any path under the provider passes.
        assertEquals("content://com.garrivia.mayphotoeditor.my.package.name.provider", stream.getScheme() + "://" + stream.getAuthority());
        // Reading through the content resolver checks that the provider maps the URI back to the
        // saved file, byte for byte.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void notificationOpensPreviewCardsAndSaveCardMarksSaved() throws Exception {
        ShareFragmentTest.install("com.whatsapp", "WhatsApp");
        MainActivity activity = openFromNotification();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof ShareFragment2);
        assertEquals("May", activity.getSupportActionBar().getTitle().toString());
        // The preview is 200 wide like the saved picture, and (100, 75) is its centre; magenta
        // comes back from the JPEG as red and blue above 230 and green below 25.
        Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageViewView)).getDrawable()).getBitmap();
        assertEquals(200, preview.getWidth());
        int pixel = preview.getPixel(100, 75);
        assertTrue(Color.red(pixel) > 230 && Color.green(pixel) < 25 && Color.blue(pixel) > 230);
        // The save card comes first and "Others" last, with the one installed app between them.
        assertArrayEquals(new String[]{"Save image", "WhatsApp", "Others"}, cardRow(activity));

        card(activity, 1).performClick();
        // getNextStartedActivity takes the intent off the queue, so each click's intent is read
        // once and in order.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        // The effect extra "pink_sky" shows up in camel case as "pinkSky" in the caption.
        assertEquals(String.format(CAPTION, "pinkSky"), send.getStringExtra(Intent.EXTRA_TEXT));
        assertSharesPicture(activity, send);
        // "others": the chooser's target hands on the same picture
        card(activity, 2).performClick();
        // The chooser's SEND intent sits in its EXTRA_INTENT.
        assertSharesPicture(activity, shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));

        card(activity, 0).performClick();
        // The snackbar only shows after the posted save work has run.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(R.id.snackbar_text);
        assertEquals("Image saved", snackbar.getText().toString());
        assertTrue(ShareFragment2.imageSaved);

        // once saved, the save button goes straight home
        activity.findViewById(R.id.button2).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCamera2.class.getName(), home.getComponent().getClassName());
        assertEquals("gallery", home.getStringExtra("type"));
        // Once it has started ActivityCamera2, the activity is finishing.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveButtonDialogSavesOrDeletesAndBackPressAsks() throws Exception {
        // save: home as gallery, the picture stays in the media store
        MainActivity activity = openFromNotification();
        activity.findViewById(R.id.button2).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Do you want to save this image?", shadowOf(dialog).getMessage().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCamera2.class.getName(), home.getComponent().getClassName());
        assertEquals("gallery", home.getStringExtra("type"));
        assertTrue(activity.isFinishing());
        // The shadow resolver keeps a record of delete calls; an empty one shows that saving kept
        // the picture's media store entry.
        assertTrue(shadowOf(activity.getContentResolver()).getDeleteStatements().isEmpty());

        // delete: the file's media store entry goes, then home
        activity = openFromNotification();
        activity.findViewById(R.id.button2).performClick();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        ShadowContentResolver.DeleteStatement delete = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Files.getContentUri("external"), delete.getUri());
        // The delete selects the media store row by the picture's canonical path.
        assertArrayEquals(new String[]{picture.getCanonicalPath()}, delete.getSelectionArgs());
        assertEquals(ActivityCamera2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // reset: EffectsFragment with the selected effect on the two photos
        activity = openFromNotification();
        activity.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment effects = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        assertTrue(effects instanceof EffectsFragment);
        assertEquals("pink_sky", effects.getArguments().getString("code"));
        assertEquals(picture.getPath(), effects.getArguments().getString("selectedImageUri"));
        assertEquals(picture.getPath(), effects.getArguments().getString("refreshedImageUri"));

        // menu "turn off": autoMayBool false
        activity = openFromNotification();
        // Set to true first: the read below defaults to true, so it can only be false if the
        // dialog wrote false.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().putBoolean("autoMayBool", true).commit();
        shadowOf(activity).clickMenuItem(R.id.turn_off);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("autoMayBool", true));

        // back press on the unsaved picture asks save or delete (its buttons end the process)
        activity.onBackPressed();
        dialog = latestDialog();
        assertEquals("Do you want to save this image?", shadowOf(dialog).getMessage().toString());
        assertEquals("Delete", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog is waiting and the activity is still open.
        assertFalse(activity.isFinishing());
    }
}
