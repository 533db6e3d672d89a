/*
 * Tests the premium purchase on MainActivity. They use the store service's static owned set, the
 * static fields of AppConfig and the app's SharedPreferences. A purchase result or a restore at
 * start turns premium on, stores "mayPremium", shows a dialog and logs an analytics event.
 * Cancelled or malformed results change nothing. Because the premium flag and the owned set are
 * static and outlive a single activity, they are reset around every test. One test also relies on
 * the order of several starts within itself.
 */
package com.garrivia.mayphotoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import com.android.vending.billing.StoreService;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /**
     * The product id the purchase intent, the purchase JSON, the owned set and the "product_id"
     * analytics parameter must all agree on.
     */
    private static final String SKU = "may_premium_watermark_iap";

    @Before
    public void free() {
        // Static flags survive from one test to the next in the same JVM, so each test begins as a
        // free user with nothing owned.
        AppConfig.isPremium = false;
        StoreService.owned.clear();
    }

    @After
    public void clearStore() {
        StoreService.owned.clear();
    }

    /**
     * Idling the main looper after setup lets posted work run before the test looks at the
     * activity, such as the store connection and fragment transactions.
     */
    private static MainActivity start(String fragment) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragment", fragment)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SharedPreferences prefs(Activity activity) {
        // The preferences file is named after the package, so any activity of the app reaches the
        // same stored values.
        return activity.getSharedPreferences(activity.getPackageName(), 0);
    }

    /**
     * RESPONSE_CODE 0 with purchase data and a signature is the shape of a successful store
     * result; only the JSON inside varies between cases.
     */
    private static Intent purchase(String data) {
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
    }

    @Test
    public void storePriceDialogAndPurchaseTurnPremiumOn() {
        MainActivity activity = start("about");
        // The store connected: its price is read, and restore found nothing owned.
        assertEquals("$2.99", AppConfig.monthlyPrice);
        assertEquals("$2.99", prefs(activity).getString("monthlyPrice", null));
        // The stored "price_macro" is the price times one million: 2.99 becomes 2990000.
        assertEquals("2990000", prefs(activity).getString("price_macro", null));
        assertFalse(AppConfig.isPremium);

        activity.findViewById(R.id.RemoveAds).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("$2.99", ((TextView) dialog.findViewById(R.id.textPrice)).getText().toString());
        TextView struck = dialog.findViewById(R.id.textPriceOFF);
        // The struck-out figure and the label agree with the live price: 2.99 is about 60% of
        // 4.98, which shows as 40% OFF.
        assertEquals("$4.98", struck.getText().toString());
        assertTrue((struck.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("40% OFF", ((TextView) dialog.findViewById(R.id.textPriceOFFpercentage)).getText().toString());

        dialog.findViewById(R.id.premiumcardview).performClick();
        // The purchase is launched through an IntentSender under request code 1001, the same code
        // the results below are delivered with.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreService.PURCHASE_ACTION, buy.getAction());
        assertEquals(SKU, buy.getStringExtra("sku"));

        // The result is delivered straight to onActivityResult with a JSON that holds a product id
        // and a purchase token, as the store would return it.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                purchase("{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"tok\",\"orderId\":\"o1\",\"purchaseState\":0}"));
        assertTrue(AppConfig.isPremium);
        assertTrue(prefs(activity).getBoolean("mayPremium", false));
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(welcome.isShowing());
        assertEquals(activity.getString(R.string.welcome_premium), shadowOf(welcome).getTitle().toString());
        FirebaseAnalytics.LoggedEvent iap = null;
        // The loop keeps the last event named "iap", so any other logged events are skipped.
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getInstance(activity).getLoggedEvents()) {
            if (event.name.equals("iap")) {
                iap = event;
            }
        }
        assertNotNull(iap);
        assertEquals(SKU, iap.params.getString("product_id"));
    }

    @Test
    public void cancelledOrMalformedResultChangesNothing() {
        MainActivity activity = start("about");
        String valid = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"tok\"}";
        // Four results that must all be ignored: a cancel, data that is not JSON, JSON with no
        // purchase token, and an intent with no extras at all.
        activity.onActivityResult(1001, Activity.RESULT_CANCELED, purchase(valid));
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("not json"));
        activity.onActivityResult(1001, Activity.RESULT_OK, purchase("{\"productId\":\"" + SKU + "\"}"));
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertFalse(AppConfig.isPremium);
        assertFalse(prefs(activity).getBoolean("mayPremium", false));
        // No alert dialog at all means no welcome was shown for any of the four results.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void restoreKeepsPremiumOnlyWhileTheStoreOwnsTheItem() {
        // Nothing owned: the user stays free and an interstitial is tried (and never fills).
        MainActivity free = start("about");
        assertFalse(AppConfig.isPremium);
        assertFalse(prefs(free).getBoolean("mayPremium", true));
        assertFalse(free.showInterstitial());
        // A free user's attempt to show an interstitial still logs under the InterstitialAd tag,
        // which the premium case below checks is absent.
        assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());

        // Bought before, installed again: the store owns the item, so premium comes back, and
        // OK on "welcome back" goes to the home screen.
        StoreService.owned.add(SKU);
        MainActivity reinstalled = start("about");
        assertTrue(AppConfig.isPremium);
        assertTrue(prefs(reinstalled).getBoolean("mayPremium", false));
        AlertDialog welcomeBack = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(reinstalled.getString(R.string.welcome_premium_back), shadowOf(welcomeBack).getTitle().toString());
        // The welcome-back OK is posted, so the looper is idled before the home-screen intent is
        // looked for.
        welcomeBack.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(reinstalled).getNextStartedActivity();
        assertEquals(ActivityCamera2.class.getName(), home.getComponent().getClassName());
        assertEquals("none", home.getStringExtra("target"));
        assertTrue(reinstalled.isFinishing());

        // A premium user's next start, the store owning the item: premium stays on, with the
        // premium theme, and no ad code runs.
        prefs(free).edit().putBoolean("mayPremium", true).apply();
        // Clearing the log drops the free start's ad lines, so the checks below see only this
        // start.
        ShadowLog.clear();
        MainActivity premium = start("about");
        assertTrue(AppConfig.isPremium);
        assertTrue(prefs(premium).getBoolean("mayPremium", false));
        // The premium start uses its own theme, read back through the colorPrimary attribute.
        assertEquals(premium.getResources().getColor(R.color.premium_primary, null), primaryColor(premium));
        assertFalse(premium.showInterstitial());
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MobileAds").isEmpty());

        // The item no longer owned: the next start drops premium.
        StoreService.owned.clear();
        // With the owned set emptied, the restore at start must clear both the flag and the stored
        // preference.
        MainActivity dropped = start("about");
        assertFalse(AppConfig.isPremium);
        assertFalse(prefs(dropped).getBoolean("mayPremium", true));
    }

    private static int primaryColor(Activity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a colour reference is followed to its value, so data holds the
        // final ARGB colour.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }
}
