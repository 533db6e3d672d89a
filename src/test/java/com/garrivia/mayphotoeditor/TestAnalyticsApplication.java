package com.garrivia.mayphotoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StoreService;

import org.robolectric.Robolectric;

/**
 * The application Robolectric uses in tests ("Test" + the manifest's application class): the app,
 * with the store's billing service (the stand-in, which answers unpaid) bound the way the device
 * would bind it for the intent MainActivity binds with.
 */
public class TestAnalyticsApplication extends AnalyticsApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Intent bind = new Intent(StoreService.BIND_ACTION).setPackage(StoreService.STORE_PACKAGE);
        StoreService store = Robolectric.buildService(StoreService.class, bind).create().get();
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(StoreService.STORE_PACKAGE, StoreService.class.getName()), store.onBind(bind));
    }
}
