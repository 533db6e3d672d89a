/*
 * Checks the photo-pick path from the home screen. ActivityCamera2, started with type "gallery",
 * asks at once for any image through ACTION_GET_CONTENT. A cancelled pick opens nothing. A picked
 * content URI is read through the content resolver and handed on to MainActivity's "sliding"
 * screen as a file path whose picture decodes the same as the original bytes. Last, the about
 * button opens the "about" screen.
 */
package com.garrivia.mayphotoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.garrivia.mayphotoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickPhotoTest {

    @Test
    public void pickedPhotoOpensSlidingWithItsFileAndCancelOpensNothing() {
        // One flat colour gives a picture that is easy to compare after the JPEG round trip; the
        // encoded bytes are what the activity will read.
        Bitmap photo = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 40, 90));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The URI has nothing behind it until the same URI is registered on the content resolver
        // below.
        Uri picked = Uri.parse("content://media/external/images/media/42");

        Intent start = new Intent().putExtra("target", "none").putExtra("type", "gallery");
        // setup() runs the activity through create, start and resume, so with type "gallery" the
        // pick request is already queued when the test looks for it.
        ActivityCamera2 home = Robolectric.buildActivity(ActivityCamera2.class, start).setup().get();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A cancelled result with no data must queue no further activity.
        shadowOf(home).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        // The stream is registered before the OK result because the activity reads it while
        // handling that result; a ByteArrayInputStream can be read only once.
        shadowOf(home.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent main = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("sliding", main.getStringExtra("fragment"));
        // The "uri" extra is a file path, so the picked content must have been copied to a file;
        // sameAs then checks the decoded copy pixel for pixel against the decoded original bytes.
        Bitmap opened = BitmapFactory.decodeFile(main.getStringExtra("uri"));
        assertTrue(opened.sameAs(BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size())));

        // Each getNextStartedActivity call removed the intent it returned, so this one sees only
        // the about tap.
        home.findViewById(R.id.aboutButton).performClick();
        assertEquals("about", shadowOf(home).getNextStartedActivity().getStringExtra("fragment"));
    }
}
