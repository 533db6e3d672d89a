/*
 * Tests how a picture opened on the sliding screen is beautified. A local copy is written to
 * Pictures/.MayTemp and recorded in refreshedLocalUri, while an upload to ReplacementServer is
 * oil-painted and downloaded into refreshedUri. The tests also cover refused uploads with their
 * retries, an unwritable temp folder, leaving the screen before the result comes back, and the
 * offline snackbar whose retry uploads once the device is online again. The static helpers build a
 * test photo, start MainActivity on the sliding fragment, tap a card, wait while idling the
 * looper, switch connectivity, read snackbars and compare pixels. They are public or package-level
 * so other tests can use them.
 */
package com.garrivia.mayphotoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.fragment.EffectsFragment;
import com.garrivia.mayphotoeditor.fragment.SlidingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import servers.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class BeautifyTest {
    /**
     * One server serves all tests; each test starts with uploads accepted, and the first test
     * turns refusal on for itself.
     */
    ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = ReplacementServer.start();
        server.refuseUploads = false;
    }

    @Test
    public void beautifiesLocallyIntoMayTempAndTriesARefusedUploadThreeTimes() throws Exception {
        server.refuseUploads = true;
        // The number of uploads before this test, so that only the ones it adds are counted.
        int uploads = server.uploadQueries.size();
        File photo = photo(2000, 1500);
        MainActivity main = startSliding(photo);
        // refreshedLocalUri is set once the local beautified copy has been written.
        waitFor(() -> main.refreshedLocalUri != null);
        File beautified = new File(main.refreshedLocalUri.getPath());
        assertEquals(tempDir(), beautified.getParentFile());
        // A mean channel difference under 3 means the local copy stays close to the original.
        assertTrue(diff(ImageIO.read(photo), BitmapFactory.decodeFile(beautified.getPath())) < 3);
        tapCard(main, 0);
        // With every upload refused, tapping the first card shows the local copy.
        assertEquals(beautified.getPath(), currentUri(main).getPath());

        // After the third retry the loop keeps idling for 60 × 50 ms, about 3 s, so that a fourth
        // upload would be counted.
        waitFor(() -> main.retryCount == 3);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(uploads + 3, server.uploadQueries.size());
        // No upload succeeded, so no downloaded result was ever recorded.
        assertNull(main.refreshedUri);
    }

    @Test
    public void beautifiedCopyThatCannotBeWrittenIsNotShown() throws Exception {
        // Offline, so no upload runs alongside the local write.
        setOnline(false);
        tempDir().getParentFile().mkdirs();
        // A plain file takes the folder's path, so .MayTemp cannot be created and writing the copy
        // fails.
        assertTrue(tempDir().createNewFile()); // a file where .MayTemp goes
        // AsyncTasks now run straight away on the calling thread, so the single idle below is
        // enough for their work to finish.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = startSliding(photo(400, 300));
        shadowOf(Looper.getMainLooper()).idle();
        // The failed write leaves refreshedLocalUri unset, so no copy is offered.
        assertNull(main.refreshedLocalUri);
    }

    @Test
    public void serverOilPaintsTheUploadAndEffectsShowsTheDownload() throws Exception {
        MainActivity main = startSliding(photo(2000, 1500));
        tapCard(main, 0);
        // uploadStatus becomes "complete" once the server's result has been downloaded.
        waitFor(() -> "complete".equals(main.uploadStatus));
        File download = new File(main.refreshedUri.getPath());
        assertEquals(tempDir(), download.getParentFile());
        BufferedImage upload = ImageIO.read(server.lastUpload);
        Bitmap result = BitmapFactory.decodeFile(download.getPath());
        // The result differs clearly from the upload (more than 8) but nearly matches the server's
        // own oilPaint of it (under 3), so what was saved is the server's picture and not the
        // local one.
        assertTrue(diff(upload, result) > 8);
        assertTrue(diff(ReplacementServer.oilPaint(upload, 3, 20), result) < 3);
        String query = server.uploadQueries.get(server.uploadQueries.size() - 1);
        // The upload query must name the app, country, version and device type, and ask for
        // quality factor 100.
        for (String key : new String[]{"appname=", "&country=", "&version=", "&devtype=", "&quality_factor=100"}) {
            assertTrue(query, query.contains(key));
        }
        assertEquals(download.getPath(), currentUri(main).getPath());
        // The newest snackbar reports the beautified picture.
        assertEquals(main.getString(R.string.imageBeautified), last(snackbars(main)).getText().toString());
    }

    @Test
    public void backToTheCardsBeforeTheBeautifiedPictureArrivesKeepsTheCards() throws Exception {
        MainActivity main = startSliding(photo(2000, 1500));
        tapCard(main, 0);
        // Still unfinished right after the tap, so going back happens before the result arrives.
        assertNotEquals("complete", main.uploadStatus);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // the pictures arrive for the EffectsFragment whose page is gone
        waitFor(() -> "complete".equals(main.uploadStatus) && main.refreshedLocalUri != null);
        // Five seconds of clock let any delayed work from the late results run before the screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The sliding fragment must still fill fragment_switch, with its card list visible.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof SlidingFragment);
        assertTrue(main.findViewById(R.id.slidingRecycler).isShown());
    }

    @Test
    public void offlineShowsConnectSnackbarWhoseRetryUploadsOnceOnline() throws Exception {
        setOnline(false);
        int uploads = server.uploadQueries.size();
        MainActivity main = startSliding(photo(400, 300));
        // Going offline before start makes the status "noInternet" as soon as the screen is up.
        assertEquals("noInternet", main.uploadStatus);
        // The local copy is still made without a network.
        waitFor(() -> main.refreshedLocalUri != null);
        tapCard(main, 0);
        assertEquals(main.getString(R.string.connect_internet), last(snackbars(main)).getText().toString());

        TextView connect = last(snackbars(main));
        // Retrying while still offline puts up a new snackbar with the same text and uploads
        // nothing.
        clickRetry(main);
        assertNotSame(connect, last(snackbars(main)));
        assertEquals(main.getString(R.string.connect_internet), last(snackbars(main)).getText().toString());
        assertEquals(uploads, server.uploadQueries.size());
        assertEquals("noInternet", main.uploadStatus);
        setOnline(true);
        // Once online, the retry starts the upload at once, and exactly one upload reaches the
        // server.
        clickRetry(main);
        assertEquals("uploading", main.uploadStatus);
        waitFor(() -> "complete".equals(main.uploadStatus));
        assertEquals(uploads + 1, server.uploadQueries.size());
    }

    /** A light grey JPEG with dark 4-pixel specks, which the oil-paint filter wipes out. */
    public static File photo(int width, int height) throws Exception {
        // The picture is painted in 4×4 blocks, each dark with a 1 in 10 chance from a fixed seed,
        // so every run makes the same photo. Block cell i maps to row i / 4 and column i % 4; for
        // example i = 6 is row 1, column 2. Width and height must be multiples of 4, or the writes
        // spill into the next row or past the array.
        int[] pixels = new int[width * height];
        Random random = new Random(7);
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                int colour = random.nextInt(10) == 0 ? 0xff202020 : 0xffc8c8c8;
                for (int i = 0; i < 16; i++) {
                    pixels[(y + i / 4) * width + x + i % 4] = colour;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Always the same photo.jpg in the app's files directory, overwritten on each call.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    public static MainActivity startSliding(File photo) {
        // The "uri" extra carries a plain file path, not a content uri.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", "sliding").putExtra("uri", photo.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling lets the work posted while the screen starts run before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static void tapCard(MainActivity main, int position) {
        RecyclerView cards = main.findViewById(R.id.slidingRecycler);
        // findViewHolderForAdapterPosition returns null for a card that is not laid out, so the
        // position must be one on screen.
        cards.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (moving its clock on) until done, for at most 30 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of 50 ms clock time plus 50 ms real sleep, so both posted tasks and
        // background threads can move on.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    public static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Changes the state of the active NetworkInfo itself, so the app sees the change when it
        // next reads getActiveNetworkInfo.
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    static File tempDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".MayTemp");
    }

    static Uri currentUri(MainActivity main) throws Exception {
        // currentUri is a private field of EffectsFragment, read by reflection from the activity's
        // effectsFragment.
        Field field = EffectsFragment.class.getDeclaredField("currentUri");
        field.setAccessible(true);
        return (Uri) field.get(main.effectsFragment);
    }

    /** The snackbars' texts, oldest first. */
    static List<TextView> snackbars(MainActivity main) {
        List<TextView> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), found);
        return found;
    }

    static void collect(View view, List<TextView> found) {
        // A depth-first walk that visits a parent before its children, in child order, which gives
        // the list its order.
        if (view.getId() == R.id.snackbar_text) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    static TextView last(List<TextView> snackbars) {
        // Throws on an empty list, so a missing snackbar fails the test.
        return snackbars.get(snackbars.size() - 1);
    }

    static void clickRetry(MainActivity main) {
        ((View) last(snackbars(main)).getParent()).findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mean absolute difference per channel of two pictures of one size. */
    static double diff(BufferedImage expected, Bitmap actual) {
        // Both pictures must have the same size, or the comparison fails.
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        long total = 0;
        for (int y = 0; y < actual.getHeight(); y++) {
            for (int x = 0; x < actual.getWidth(); x++) {
                int e = expected.getRGB(x, y);
                int a = actual.getPixel(x, y);
                // Shifts 0, 8 and 16 read blue, green and red; alpha is ignored. For example
                // 0xc8c8c8 against 0xc6c8c8 adds 2.
                for (int shift = 0; shift < 24; shift += 8) {
                    total += Math.abs(((e >> shift) & 0xff) - ((a >> shift) & 0xff));
                }
            }
        }
        // The sum is divided by three channels times the pixel count, so one pixel differing by 2
        // in one channel gives 2 / 3.
        return total / (3.0 * actual.getWidth() * actual.getHeight());
    }
}
