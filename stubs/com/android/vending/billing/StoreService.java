// Stand-in for the Play store's billing service (the service an app binds to with
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending). No store
// runs here, so this one answers as the store would for a user who has paid for nothing: it sells
// the premium item (sku details with a price), owns nothing unless a test says so (owned), and hands out a buy intent for its purchase screen. It never completes a purchase
// itself: only a test's own call delivers a purchase result to the app.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class StoreService extends Service {

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    // The store's purchase screen, which the buy intent opens.
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    // The one item on sale and its price in micros of US dollars.
    private static final String PREMIUM_SKU = "may_premium_watermark_iap";
    private static final long PREMIUM_MICROS = 2990000L;

    /**
     * The skus the user owns. Empty: the user has paid for nothing. Only tests add to it.
     */
    public static final Set<String> owned = new LinkedHashSet<String>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            if (skusBundle.getStringArrayList("ITEM_ID_LIST").contains(PREMIUM_SKU)) {
                details.add(skuDetails(type));
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent purchase = new Intent(PURCHASE_ACTION).setPackage(STORE_PACKAGE);
            purchase.putExtra("packageName", packageName);
            purchase.putExtra("sku", sku);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreService.this, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>(owned);
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            for (String sku : items) {
                data.add(purchaseData(packageName, sku));
                // The stand-in holds no signing key: its purchases carry no signature.
                signatures.add("");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static String skuDetails(String type) {
        try {
            return new JSONObject()
                    .put("productId", PREMIUM_SKU)
                    .put("type", type)
                    .put("price", String.format(Locale.US, "$%.2f", PREMIUM_MICROS / 1000000.0))
                    .put("price_amount_micros", PREMIUM_MICROS)
                    .put("price_currency_code", "USD")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String purchaseData(String packageName, String sku) {
        try {
            return new JSONObject()
                    .put("orderId", "GPA.store-" + Math.abs(sku.hashCode()))
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", packageName + "." + sku)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
