/*
 * Loads app settings from a private SharedPreferences file, detects locale, SIM country, device
 * type, version, memory class and network type, configures the Universal Image Loader, and stores
 * the analytics handles in static fields. The static trackEvent reads the tracker and Firebase
 * instance set by the constructor, so it sends nothing until an AppConfig has been built with
 * them. Most settings are static, so each new instance overwrites them for the whole process.
 * buildQueryString and buildUrlParams turn the collected values into request parameters, and
 * incrementAppLoad persists the launch counter they report.
 */
package com.garrivia.mayphotoeditor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;

public class AppConfig {
    /**
     * Read by trackEvent and set only by the constructor; trackEvent skips Firebase logging while
     * it is null.
     */
    private static FirebaseAnalytics firebaseAnalytics;

    /**
     * Instance flag, so every new AppConfig starts with false and calls initImageLoader again.
     */
    private boolean imageLoaderReady = false;
    public String referrerCode = "";
    public static String simCountry = "US";
    public String country = "US";

    public static String appName = "";

    public static String pendingValue = "";
    /**
     * Becomes "t" when the is_phone resource is false; sent as devtype by both parameter builders.
     */
    public static String deviceType = "p";

    /**
     * Loaded from the "mayPremium" preference; when true, both parameter builders add data=1.
     */
    public static boolean isPremium = false;
    public static String watermarkIapProductId = "may_premium_watermark_iap";
    public static String monthlyPrice = "0";
    public static boolean admobOverridden = false;
    public static boolean hdOutput = true;
    public static int photoAdFrequency = 2;
    public static int effectAdFrequency = 2;
    public static String admobOverride = "false";
    public static String showExitInterstitial = "true";
    public static String priceMacro = "0";

    public static int versionCode = 0     ;
    public String versionName = "";
    public String lang = "en";
    private String pushMessage = "";
    public String inputLang = "";
    private SharedPreferences prefs = null;
    /**
     * Static launch count, reloaded from "total_appload" by each constructor and raised by
     * incrementAppLoad; sent as loadcount.
     */
    private static int totalAppLoads = 0;
    /**
     * Per-app heap limit in megabytes from ActivityManager; keeps 100 if the lookup throws.
     */
    private int memoryClass = 100;
    private static String packageName = "";
    /**
     * Last result of getNetworkType, returned between its real lookups and whenever a lookup
     * fails.
     */
    private static String networkType = "unknown";
    private static Tracker tracker;
    /**
     * Starts at 3 so the first getNetworkType call, which increments before comparing, performs a
     * real lookup.
     */
    private static int networkCheckCounter = 3;
    /**
     * Last result of refreshConnectivity; trackEvent reports it as the online or offline custom
     * dimension.
     */
    private static boolean connected = false;
    // cached connectivity is reused once this reaches 5
    private static int connectionCheckCount = 6 ;

    public AppConfig(Context context, Tracker _tracker, FirebaseAnalytics firebase_analytics) {
        // The preferences file is named after the package and opened in private mode.
        prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        totalAppLoads = prefs.getInt("total_appload", 0);
        photoAdFrequency = prefs.getInt("photoad", 2);
        admobOverride = prefs.getString("admobOverride", "false");
        admobOverride = "true";
        showExitInterstitial = prefs.getString("showExitInter", "true");
        effectAdFrequency = prefs.getInt("effectad", 2);
        pushMessage = prefs.getString("push_message", "none");
        isPremium = prefs.getBoolean("mayPremium", false);
        hdOutput = prefs.getBoolean("HDout", true);
        hdOutput = true; // HD output is always forced on
        monthlyPrice = prefs.getString("monthlyPrice", "0");
        priceMacro = prefs.getString("price_macro", "0");
        lang = prefs.getString("lang", "en");
        // A stored language other than "en" is applied to the application resources; "en", the
        // default, re-applies the device default locale instead. Failures, such as a null stored
        // value, are printed and ignored.
        try {
            if (!lang.toLowerCase().equals("en")) {
                Locale locale = new Locale(lang);
                Configuration config = new Configuration();
                config.locale = locale;
                context.getApplicationContext().getResources().updateConfiguration(config, null);
            } else { // get the default device language
                String defaultLanguage = Locale.getDefault().getLanguage();
                Locale locale = new Locale(defaultLanguage);
                Configuration config = new Configuration();
                config.locale = Locale.getDefault();
                context.getApplicationContext().getResources().updateConfiguration(config, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recomputed on every construction: admobOverridden is true only when the static
        // admobOverride string equals "true", and false when it is null or anything else.
        try {
            admobOverridden = false;
            try {
                if (AppConfig.admobOverride != null) {
                    if (AppConfig.admobOverride.equals("true")) {
                        admobOverridden = true;
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Flags 0 asks only for basic package info; on NameNotFoundException versionName and
            // versionCode keep "" and 0.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        packageName = context.getPackageName();
        // trackEvent sets this name on the tracker before each hit.
        appName = context.getString(R.string.app_name);

        try {
            country = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A stored "simcountry101" of "en", or no stored value, means detect from telephony, and
        // getSimCountry's null result is kept as is; any other stored value is used directly.
        if (prefs.getString("simcountry101", "en").equals("en")) {
            simCountry = getSimCountry(context);
        } else {
            simCountry = prefs.getString("simcountry101", "en");
        }
        inputLang = Locale.getDefault().getLanguage();

        try {
            // A missing is_phone resource throws NotFoundException and leaves deviceType
            // unchanged.
            if (!context.getResources().getBoolean(R.bool.is_phone)) {
                deviceType = "t"; //its a tablet
            }
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }



        try {
            // Failures are printed and leave imageLoaderReady false.
            if (!imageLoaderReady) initImageLoader(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ActivityManager mgr = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            memoryClass = mgr.getMemoryClass();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            // Both handles are static: each construction replaces them for every trackEvent
            // caller, and passing null, as CTReceiver does, turns that analytics path off until a
            // later construction supplies one.
            tracker = _tracker;
            firebaseAnalytics = firebase_analytics;

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            networkType = getNetworkType(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends one Google Analytics event (category, action, label); when isNewPage is true it first
     * sends a screen view named after category with custom dimension 1 as the package name and 2
     * as "online" or "offline". It also logs a Firebase "select_content" event with item_id as
     * category and item_name as action; label and isNewPage are not sent to Firebase. Each backend
     * is skipped while its static handle is null, and exceptions are printed rather than passed to
     * the caller.
     */
    public static void trackEvent(String category, String action, String label, boolean isNewPage) {


        //GOOGLE Analytics
        try {
            if (tracker != null) {
                try {

                    tracker.setAppName(appName);
                    String online = "online";
                    // connected changes only in refreshConnectivity, so this reflects its last
                    // check.
                    if (!connected) {
                        online = "offline";
                    }
                    if (isNewPage) {

                        try {
                            tracker.setScreenName(category); //also record google screen view
                            tracker.send(new HitBuilders.ScreenViewBuilder().setCustomDimension(1, packageName).setCustomDimension(2, online).build());
                        } catch (Exception e) {
                            tracker.setScreenName(category); //also record google screen view
                            tracker.send(new HitBuilders.ScreenViewBuilder().build());
                            e.printStackTrace();
                        }
                    }
                    tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //End Google Analytics code
        //FIREBASE ANALYTICS code

        try {
            if (firebaseAnalytics != null) {
                try {
                    Bundle Params = new Bundle();
                    Params.putString("item_id", category);
                    Params.putString("item_name", action);
                    firebaseAnalytics.logEvent("select_content", Params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //END FIREBASE ANALYTICS CODE

    }

    /**
     * Queries ConnectivityManager when forced, when connectionCheckCount is below 5, or when the
     * last result was offline; each query stores the result in connected and resets the count to
     * 0. Otherwise it increments the count and returns the cached value. If anything throws, it
     * reports true. Example: with the initial count of 6 and connected false, the first call still
     * queries because the state is offline.
     */
    public static boolean refreshConnectivity(Context context, boolean force) {
        try {
            if (force || connectionCheckCount < 5 || !connected) {
                ConnectivityManager cm =
                        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                connected = activeNetwork != null && activeNetwork.isConnected();
                connectionCheckCount = 0; //reset
                return activeNetwork != null &&
                        activeNetwork.isConnected();
            } else {
                connectionCheckCount += 1;

            }

            return connected;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // gets mobile network type (2G, 3G, 4G, wifi)
    private String getNetworkType(Context context) {
        // Queries the system only on every third call: the counter is incremented first and reset
        // to 0 by a lookup, so calls that bring it to 1 or 2 return the cached networkType and the
        // call that brings it to 3 looks again. A null context, or a lookup that throws (for
        // example a null networkInfo when no network is active), returns the last cached value.
        if (context != null) {
            try {
                networkCheckCounter++;
                if (networkCheckCounter < 3) {
                    return networkType;
                } else {
                    try {
                        networkCheckCounter = 0;
                        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        String type;
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            type = "wifi";
                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // Mobile subtypes map to "2G", "3G" or "4G"; the UMTS, EVDO, 1xRTT and
                            // EHRPD group gives lowercase "unknown", while unlisted types reach
                            // default and give "Unknown".
                            switch (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                                default:
                                    type = "Unknown";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                    type = "2G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                    type = "3G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    type = "4G";
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                    type = "unknown";
                                    break;
                            }
                        } else {
                            type = "unknown";
                        }
                        // Only a successful lookup updates the cache.
                        networkType = type;
                        return type;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return networkType;
    }


    /**
     * Returns the SIM's ISO country code in lowercase if it has two letters; otherwise, on
     * non-CDMA phones, the registered network's code under the same rule; otherwise null. Any
     * exception also yields null.
     */
    private String getSimCountry(Context context) {
        String countryCode = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String simCountryIso = telephonyManager.getSimCountryIso();
            if (simCountryIso != null && simCountryIso.length() == 2) // SIM
            {
                countryCode = simCountryIso.toLowerCase(Locale.US);
            } else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // device is not CDMA
                String networkCountryIso = telephonyManager.getNetworkCountryIso();

                if (networkCountryIso != null && networkCountryIso.length() == 2) // network
                {
                    countryCode = networkCountryIso.toLowerCase(Locale.US);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;


    }


    /**
     * Configures the process-wide ImageLoader singleton. Images are cached on disk but not in
     * memory, fade in over 800 ms whether loaded from network, disk or memory, and show
     * tile_default while loading, on failure and for empty URIs. Three download threads share an
     * LRU disk cache of 90,000,000 bytes in the app cache directory, with files named by hash
     * code. imageLoaderReady is set only after init returns.
     */
    private void initImageLoader(Context context) {
        try {
            com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                    .cacheOnDisk(true).cacheInMemory(false).displayer(new FadeInBitmapDisplayer(800, true, true, true))
                    .resetViewBeforeLoading(true)
                    .showImageForEmptyUri(R.drawable.tile_default).showImageOnFail(R.drawable.tile_default).showImageOnLoading(R.drawable.tile_default).build();


            File cacheDir = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context);
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .defaultDisplayImageOptions(options)
                    .threadPoolSize(3)
                    .imageDownloader(new com.nostra13.universalimageloader.core.download.BaseImageDownloader(context, 5000, 20000)) // connectTimeout (5 s), readTimeout (20 s)
                    .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache(cacheDir, new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator(), 90000000L)).build();

            ImageLoader.getInstance().init(config);
            imageLoaderReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds a query string that starts with "?" for appending to a URL without parameters;
     * premium users get "data=1&" first, e.g. "?data=1&appname=...&devtype=p". Only the network
     * value is URL-encoded, lang is read from preferences on each call, and each call advances
     * getNetworkType's three-call counter.
     */
    public String buildQueryString(Context context) {
        String params = "?";
        if (isPremium) {
            params += "data=" + 1 + "&";
        }
        params += "appname=" + packageName + "&country=" + country + "&simcountry=" + simCountry + "&version=" + versionName + "&versioncode=" + versionCode + "&lang=" + prefs.getString("lang", "en")
                + "&inputlang=" + inputLang + "&network=" + URLEncoder.encode(getNetworkType(context)) + "&loadcount=" + totalAppLoads + "&devtype=" + deviceType;
        return params;
    }

    /**
     * apply() writes asynchronously; the static counter the builders read is already updated.
     */
    public void incrementAppLoad() {
        totalAppLoads++;
        prefs.edit().putInt("total_appload", totalAppLoads).apply();
    }

    /**
     * Gives the same parameters as buildQueryString, but each begins with "&" so the result can
     * follow existing parameters, as in CTReceiver: "&data=1&appname=..." for premium users,
     * otherwise "&appname=...".
     */
    public String buildUrlParams(Context context) {
        String params = "";
        if (isPremium) {
            params += "&data=" + 1;
        }
        params += "&appname=" + packageName + "&country=" + country + "&simcountry=" + simCountry + "&version=" + versionName + "&versioncode=" + versionCode + "&lang=" + prefs.getString("lang", "en")
                + "&inputlang=" + inputLang + "&network=" + URLEncoder.encode(getNetworkType(context)) + "&loadcount=" + totalAppLoads + "&devtype=" + deviceType;
        return params;
    }


}
