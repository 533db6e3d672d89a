/*
 * Drives every card of MainActivity's "about" screen and checks the intent, toast, dialog or
 * preference each tap produces. Fake activities and packages are added to Robolectric's package
 * manager so that share, browser, mail and app-specific paths can be resolved or fail on purpose.
 * The second test covers the Facebook link chosen by app version, and the fallbacks when no
 * Instagram app or mail client is there.
 */
package com.garrivia.mayphotoeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Idling the main looper lets the posted fragment transaction run, so the about views exist
     * before the first findViewById.
     */
    private static MainActivity startAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("fragment", "about")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * getNextStartedActivity removes what it returns, so each tap yields only the intent it
     * caused, or null.
     */
    private static Intent tap(MainActivity activity, int card) {
        activity.findViewById(card).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachCardDoesItsAction() throws Exception {
        // A fake activity that accepts ACTION_SEND with text/plain gives the share card a target
        // to resolve.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(notes);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("text/plain");
        pm.addIntentFilterForActivity(notes, send);
        MainActivity activity = startAbout();
        // These are set after start, so the remove-ads dialog opened below reads them when it
        // opens, not when the activity starts.
        AppConfig.monthlyPrice = "$1.99";
        AppConfig.priceMacro = "1990000";

        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // The share intent is wrapped in a chooser; the inner intent carries the component of the
        // registered share activity and the text with the store link.
        Intent share = tap(activity, R.id.tellFriendRelative).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(notes, share.getComponent());
        assertEquals("Try May Photo Editor for beautiful photo effects: https://play.google.com/store/apps/details?id=com.garrivia.mayphotoeditor", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent terms = tap(activity, R.id.TermsOfUse);
        assertEquals("webview", terms.getStringExtra("fragment"));
        // The terms page opens in the app's "webview" screen, with the app config's query string
        // built for this activity added to the page address.
        assertEquals("https://imagetool.example/terms.php" + activity.appConfig.buildQueryString(activity), terms.getBundleExtra("args").getString("url"));
        assertEquals("Terms of use", terms.getBundleExtra("args").getString("title"));
        Intent instagram = tap(activity, R.id.InstagramRelative);
        // The Instagram card aims at the Instagram app's package first; the fallback is tested
        // below.
        assertEquals("com.instagram.android", instagram.getPackage());
        assertEquals("http://instagram.com/_u/imagetool_page", instagram.getDataString());
        assertEquals("https://www.facebook.com/imagetool_page", tap(activity, R.id.fbShare).getDataString());
        Intent mail = tap(activity, R.id.NeedHelpRelative).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@imagetool.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("market://details?id=com.garrivia.mayphotoeditor", tap(activity, R.id.RateApp).getDataString());
        // Rate-us opens the market link and also shows a toast.
        assertEquals("Please rate us on Google Play", ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Studio", tap(activity, R.id.moreappsRelative).getDataString());
        tap(activity, R.id.RemoveAds);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        TextView autoMayLabel = activity.findViewById(R.id.autoMayarrow);
        // The setting starts on, since the first tap stores false; the label beside the card
        // follows it between "On" and "Off".
        tap(activity, R.id.autoMay);
        assertEquals(false, activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("autoMayBool", true));
        assertEquals("Off", autoMayLabel.getText().toString());
        tap(activity, R.id.autoMay);
        assertEquals(true, activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("autoMayBool", false));
        assertEquals("On", autoMayLabel.getText().toString());
    }

    @Test
    public void facebookByVersionInstagramAndMailFallbacks() throws Exception {
        MainActivity activity = startAbout();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Versions from 3002850 up get the facewebmodal link; one below, 3002849, gets the page
        // link, so the switch lies exactly between these two.
        facebook.versionCode = 3002850;
        pm.installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/imagetool_page", tap(activity, R.id.fbShare).getDataString());
        facebook.versionCode = 3002849;
        // Installing again replaces the package info, so the same name now reports the lower
        // version.
        pm.installPackage(facebook);
        assertEquals("fb://page/imagetool_page", tap(activity, R.id.fbShare).getDataString());

        // No Instagram app and no mail client: only a browser is there.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        pm.addActivityIfNotPresent(browser);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        // The browser only handles VIEW of http links with the default category, so the plain-web
        // Instagram fallback can resolve while the app intent cannot.
        pm.addIntentFilterForActivity(browser, view);
        assertEquals("http://instagram.com/imagetool_page", tap(activity, R.id.InstagramRelative).getDataString());
        tap(activity, R.id.NeedHelpRelative);
        // With no activity to handle the mail intent, the app shows a toast instead.
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }
}
