/*
 * Calls the static MainActivity.handleDeepLink with each kind of link and checks the intent it
 * starts, or that it starts none. The kinds covered are a referral web page, a share to one app,
 * buying premium, a plain web address and going back. The second test fills the package manager
 * with text senders and checks the share-to-all chooser: which app it targets first, which apps it
 * lists after that and in what order, and which ones it leaves out.
 */
package com.garrivia.mayphotoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.garrivia.mayphotoeditor.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Any activity can run the links; the about fragment is just a starting screen, and idling
     * lets its start finish.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "about")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when the link starts no activity.
     */
    private static Intent open(MainActivity activity, String url, String title) {
        MainActivity.handleDeepLink(url, title, activity);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachLinkDoesItsAction() {
        MainActivity activity = start();

        // The "#noparams" ending stays in the url, and the params flag comes out false.
        Intent referral = open(activity, "mayphotoeditor://app/referralurl/https://imagetool.example/refer.php#noparams", "Refer");
        assertEquals(MainActivity.class.getName(), referral.getComponent().getClassName());
        assertEquals("webview", referral.getStringExtra("fragment"));
        Bundle args = referral.getBundleExtra("args");
        assertEquals("https://imagetool.example/refer.php#noparams", args.getString("url"));
        assertFalse(args.getBoolean("params"));
        // The bundle key is spelled "referal", and the test reads it that way.
        assertTrue(args.getBoolean("referal"));
        assertEquals("Refer", args.getString("title"));

        // No scheme is needed; the text after the app segment, spaces included, becomes the shared
        // text.
        Intent share = open(activity, "imagetool.example/share/whatsapp/Hello there", "");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Hello there", share.getStringExtra(Intent.EXTRA_TEXT));

        open(activity, "imagetool.example/buypremium", "");
        // Buying premium starts an intent sender with request code 1001; starting it leaves
        // isPremium false.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(AppConfig.isPremium);

        Intent plain = open(activity, "https://example.org/page?x=1", "");
        assertEquals(Intent.ACTION_VIEW, plain.getAction());
        assertEquals("https://example.org/page?x=1", plain.getDataString());
        // The flags must equal NEW_TASK exactly, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, plain.getFlags());

        // Going back starts nothing and finishes the activity.
        assertNull(open(activity, "mayphotoeditor://app/goback", ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareAllListsBluetoothFirstAndMessagingAppsAfterTheFirstEntry() throws Exception {
        MainActivity activity = start();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        // The package manager lists them by package name: bluetooth comes last, WhatsApp after notes.
        for (String pkg : new String[]{"com.example.notes", "com.whatsapp", "org.example.bluetooth", "com.google.android.apps.messaging",
                "com.google.android.gm", "com.google.android.apps.translate", "com.android.nfc"}) {
            // Each package gets one ".Send" activity that accepts plain-text SEND.
            ComponentName component = new ComponentName(pkg, pkg + ".Send");
            pm.addActivityIfNotPresent(component);
            pm.addIntentFilterForActivity(component, send);
        }

        Intent chooser = open(activity, "imagetool.example/share/all/Hi there", "");
        // The chooser's main intent targets the bluetooth sender and carries the text.
        Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org.example.bluetooth", first.getComponent().getPackageName());
        assertEquals("Hi there", first.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] rest = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Only these four follow, in this order; translate and NFC are not offered.
        String[] expected = {"com.example.notes", "com.whatsapp", "com.google.android.apps.messaging", "com.google.android.gm"};
        assertEquals(expected.length, rest.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((Intent) rest[i]).getComponent().getPackageName());
        }
        // The Gmail entry uses the message/rfc822 type.
        assertEquals("message/rfc822", ((Intent) rest[3]).getType());
    }
}
