/*
 * Sends install-referrer broadcasts to the app and checks two things. Every referrer reaches the
 * analytics campaign receiver unchanged. Only referrers that carry a utm_source, plain or
 * URL-encoded, make the app send a ping to the referral server. The pings are sent off the main
 * thread, so the test polls the server's list instead of idling the looper alone.
 */
package com.garrivia.mayphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servers.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

    /**
     * The broadcast is limited to the app's own package, and the main looper is idled so the
     * receivers have run before the caller checks anything.
     */
    static void install(Application app, String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerWithUtmSourcePingsReferralServerAndReachesCampaignReceiver() throws Exception {
        // The server's list may already hold pings from earlier work, so only growth past this
        // size is counted.
        List<String> pings = ReplacementServer.start().referralPings;
        int before = pings.size();
        Application app = RuntimeEnvironment.getApplication();

        // No utm_source here, so this referrer still reaches the campaign receiver but adds no
        // ping; three installs are expected to give two pings.
        install(app, "utm_medium=banner");
        assertEquals("utm_medium=banner", CampaignTrackingReceiver.getLastIntent().getStringExtra("referrer"));
        install(app, "utm_source=google&utm_medium=cpc");
        install(app, "utm_source%3Dnewsletter%26utm_medium%3Demail");
        // Polls every 50 ms for up to 20 s until the two pings are in.
        for (long end = System.currentTimeMillis() + 20000; pings.size() < before + 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // A short extra wait lets any unexpected third ping arrive before the exact count is
        // checked.
        Thread.sleep(300);
        assertEquals(before + 2, pings.size());
        // Shared tail of each ping: the package name with escaped dots, any country, a numeric
        // load count and a device type of p.
        String params = "&appname=com\\.garrivia\\.mayphotoeditor&country=.*&loadcount=\\d+&devtype=p";
        assertTrue(pings.stream().anyMatch(p -> p.matches("devid=\\d{14,15}&src=google&utm_medium=cpc" + params)));
        // In the encoded form the src value keeps everything after the encoded equals sign, still
        // percent-encoded.
        assertTrue(pings.stream().anyMatch(p -> p.matches("devid=\\d{14,15}&src=newsletter%26utm_medium%3Demail" + params)));
        // The receiver holds the last broadcast's referrer exactly as sent, with no decoding.
        assertEquals("utm_source%3Dnewsletter%26utm_medium%3Demail", CampaignTrackingReceiver.getLastIntent().getStringExtra("referrer"));
    }
}
