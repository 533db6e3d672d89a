/*
 * Checks AppConfig under Robolectric: a splash start counts one load and sends the expected
 * tracker hits and Firebase events, both parameter strings carry the same values for free and
 * premium users, and the network type is read anew only every third build of the parameters.
 */
package com.garrivia.mayphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.garrivia.mayphotoeditor.activity.SplashScreen;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    /**
     * Makes type the active, connected network that ConnectivityManager reports.
     */
    static void network(Application app, int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void appStartCountsTheLoadAndReportsScreenViewsAndEvents() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The first start stores 1 under "total_appload" in the preferences named after the
        // package.
        assertEquals(1, app.getSharedPreferences(app.getPackageName(), 0).getInt("total_appload", 0));
        assertTrue(AppConfig.admobOverridden); // the override AppConfig forces on takes effect

        AppConfig.trackEvent("Share", "saved", "US", false); // no new page: the event alone
        List<Map<String, String>> hits = app.getTracker().getSentHits();
        // The splash's true call gave a screen view and an event, the call above only an event;
        // buildActivity does not start the home screen, so it adds none.
        assertEquals(3, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("Splash screen", hits.get(0).get("&cd"));
        assertEquals("event", hits.get(1).get("&t"));
        assertEquals("started", hits.get(1).get("&ea"));
        assertEquals("saved", hits.get(2).get("&ea"));
        assertEquals("US", hits.get(2).get("&el"));
        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getInstance(app).getLoggedEvents();
        // Firebase gets one event per trackEvent call, with the category as item_id and the action
        // as item_name.
        assertEquals(2, events.size());
        assertEquals("select_content", events.get(1).name);
        assertEquals("Share", events.get(1).params.getString("item_id"));
        assertEquals("saved", events.get(1).params.getString("item_name"));
    }

    @Test
    public void queryStringsFreeAndPremium() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("lang", "de").putInt("total_appload", 7).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("FR");
        AppConfig.isPremium = false;
        AppConfig config = new AppConfig(app, null, null);
        // Country, input language and network depend on the test machine, so only their form is
        // matched; the SIM country comes lower-cased.
        String values = "appname=com\\.garrivia\\.mayphotoeditor&country=[A-Z]*&simcountry=fr&version=1\\.0&versioncode=1&lang=de"
                + "&inputlang=[a-z]+&network=[^&]+&loadcount=7&devtype=p";
        assertTrue(config.buildQueryString(app).matches("\\?" + values));
        assertTrue(config.buildUrlParams(app).matches("&" + values));

        // A saved "simcountry101" value takes the place of the SIM's country; the config is
        // rebuilt after saving it.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("simcountry101", "in").commit();
        config = new AppConfig(app, null, null);
        try {
            AppConfig.isPremium = true;
            // Premium puts data=1 in front of the same values.
            assertTrue(config.buildQueryString(app).matches("\\?data=1&" + values.replace("=fr", "=in")));
            assertTrue(config.buildUrlParams(app).matches("&data=1&" + values.replace("=fr", "=in")));
        } finally {
            // isPremium is static, so it is reset here for the other tests.
            AppConfig.isPremium = false;
        }
    }

    @Test
    public void networkTypeIsQueriedEveryThirdCall() {
        Application app = RuntimeEnvironment.getApplication();
        network(app, ConnectivityManager.TYPE_WIFI);
        AppConfig config = new AppConfig(app, null, null);
        // Repeats until wifi has been read at least once, so the value cached before the switch
        // below is wifi.
        for (int i = 0; i < 3 && !config.buildUrlParams(app).contains("&network=wifi&"); i++) {
        }
        network(app, ConnectivityManager.TYPE_MOBILE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        int calls = 1;
        // At most three calls may pass before one reads the network again and reports LTE as 4G.
        while (calls < 4 && !config.buildUrlParams(app).contains("&network=4G&")) {
            calls++;
        }
        assertTrue(calls < 4); // just queried: the next two calls keep 4G
        network(app, ConnectivityManager.TYPE_WIFI);
        // Both builders share the cached value: this call and the next keep 4G, and the one after
        // them reads wifi.
        assertTrue(config.buildUrlParams(app).contains("&network=4G&"));
        assertTrue(config.buildQueryString(app).contains("&network=4G&"));
        assertTrue(config.buildQueryString(app).contains("&network=wifi&"));
    }
}
