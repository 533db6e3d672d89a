/*
 * Drives the splash-message flow end to end. A campaign JSON and its image are written to a
 * temporary directory and handed to ReplacementServer. MainActivity is started, the test waits for
 * it to parse the response into splashJson, and then checks the dialog's message, button, and what
 * a click on the button, the image or the close view does. The second test also covers
 * loadSplashConfig, which shows a message a second time only when it is marked unlimited. After
 * each test the campaign is cleared so other tests get none.
 */
package com.garrivia.mayphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.activity.MainActivity;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import servers.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SplashMessageTest {

    /**
     * Each round checks the condition, idles the main looper if it is not met, then sleeps 50 ms.
     * It gives up after 20 s, and the final assertTrue turns a timeout into a test failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Serves a campaign with its image beside it; returns the image. */
    static Bitmap campaign(String json) throws Exception {
        // A fresh temporary directory for each call keeps this campaign's promo.png and
        // campaign.json together and apart from other runs.
        File dir = Files.createTempDirectory("campaign").toFile();
        // A single solid colour gives a small, known picture; the first test reuses the returned
        // bitmap as the photo it shares.
        Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(30, 140, 200));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "promo.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File file = new File(dir, "campaign.json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        // From here the server answers splash queries with this file until noCampaign clears it.
        ReplacementServer.start().campaign = file;
        return image;
    }

    static Dialog shownDialog(String message) throws InterruptedException {
        // Waiting for this exact text in textFlash, and not just for any visible dialog, keeps an
        // older or different dialog from passing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textFlash)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void noCampaign() throws Exception {
        ReplacementServer.start().campaign = null; // other tests see no splash message
    }

    @Test
    public void newMessageShowsOnShareScreenAndItsClickOpensTheLink() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // A campaign of type url with a button label, so the button should open the given address.
        Bitmap image = campaign("{\"message\":\"Spring sale\",\"image\":\"http://splashfeed.example/images/promo.png\","
                + "\"button\":\"Open\",\"type\":\"url\",\"url\":\"https://shop.example/sale\"}");
        // A real JPEG at Pictures/May/May_1.jpg gives the share screen a picture to show.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "May/May_1.jpg");
        saved.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(saved)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The position of the first query this test causes, so earlier queries in the list are
        // skipped.
        int asked = server.splashQueries.size();
        // Opens the share fragment with a content uri built by GenericFileProvider under the app's
        // provider authority.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", "share")
                .putExtra("uri", GenericFileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                        "com.garrivia.mayphotoeditor.my.package.name.provider", saved).toString());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> activity.splashJson != null);
        // The query must start with the app name and end with apppage=share&pass=1.
        assertTrue(server.splashQueries.get(asked).matches("appname=com\\.garrivia\\.mayphotoeditor&.*&apppage=share&pass=1"));

        // Plain idle does not move the clock, so the clock is advanced one second for the delayed
        // show to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // ShareFragment's timer
        Dialog dialog = shownDialog("Spring sale");
        assertEquals("Open", ((TextView) dialog.findViewById(R.id.buttonText)).getText().toString());
        // The button both dismisses the dialog and starts an ACTION_VIEW intent for the campaign's
        // url.
        dialog.findViewById(R.id.flashButton).performClick();
        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        // After the click the shown message is stored under messageSplash in the preferences named
        // after the package.
        assertEquals("Spring sale", activity.getSharedPreferences(activity.getPackageName(), 0).getString("messageSplash", null));
    }

    @Test
    public void shownWhenNewOrUnlimitedInAppRunsDeepLinkCloseCancels() throws Exception {
        campaign("{\"message\":\"Spring looks\",\"image\":\"http://splashfeed.example/images/promo.png\",\"button\":\"Go\","
                + "\"type\":\"inapp\",\"fragment\":\"may://app/openurl/http://splashfeed.example/spring\"}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.splashJson != null);

        // loadSplashConfig(false) returns true when it goes on to show the message held in
        // splashJson.
        assertTrue(activity.loadSplashConfig(false));
        // The image is tappable too; its deep link opens MainActivity on the webview fragment with
        // the link's address in the args bundle.
        shownDialog("Spring looks").findViewById(R.id.imageFlash).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("webview", opened.getStringExtra("fragment"));
        assertEquals("http://splashfeed.example/spring", opened.getBundleExtra("args").getString("url"));

        // The same message that was just shown is refused.
        assertFalse(activity.loadSplashConfig(false)); // the same message again
        // splashJson is swapped in place: the same message, now of type display with unlimited
        // given as the string "true".
        activity.splashJson = new JsonParser().parse("{\"message\":\"Spring looks\",\"image\":\"http://splashfeed.example/images/promo.png\","
                + "\"button\":\"Go\",\"type\":\"display\",\"unlimited\":\"true\"}").getAsJsonObject();
        // The unlimited flag lets an already shown message be shown again.
        assertTrue(activity.loadSplashConfig(false));
        Dialog dialog = shownDialog("Spring looks");
        // The close view dismisses the dialog.
        dialog.findViewById(R.id.flashClose).performClick();
        assertFalse(dialog.isShowing());
    }
}
