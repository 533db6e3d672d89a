package com.garrivia.mayphotoeditor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.JsonObject;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.garrivia.mayphotoeditor.AnalyticsApplication;
import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.UrlPatterns;
import com.garrivia.mayphotoeditor.fragment.AboutFragment;
import com.garrivia.mayphotoeditor.fragment.EffectsFragment;
import com.garrivia.mayphotoeditor.fragment.ShareFragment;
import com.garrivia.mayphotoeditor.fragment.ShareFragment2;
import com.garrivia.mayphotoeditor.fragment.SlidingFragment;
import com.garrivia.mayphotoeditor.fragment.WebViewFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
    public static int initialStartCount = 1;
    public static int savesSinceInterstitial = 1;
    /**
     * Set to true by loadSplashConfig once it has processed a non-null splashJson, whether or not
     * it chose to show a dialog.
     */
    public boolean splashShown = false;
    public AppConfig appConfig = null;
    /**
     * Progress of the server round trip: "uploading" when an UploadImageTask starts, "noInternet"
     * when onCreate finds no connection, "downloading" once downloadImage starts and "complete"
     * after the result file arrives. A last attempt that fails leaves the value where it was.
     */
    public String uploadStatus = "none";
    public Uri refreshedUri = null;
    /**
     * Holds the "splash" object from SplashTask's response; it stays null until that request
     * succeeds, and loadSplashConfig does nothing while it is null.
     */
    public JsonObject splashJson = null;
    /**
     * Attempt counter shared by the upload and download callbacks: each callback adds one, a
     * successful upload resets it to zero before the download starts, and neither retries once it
     * reaches three.
     */
    public int retryCount = 0;
    public com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Null until billingConnection connects and again after a disconnect; every billing call goes
     * through it and ends in its catch block while it is null.
     */
    IInAppBillingService billingService;
    /**
     * Limits loadPremiumPrice to the first connection of this activity instance; it is never
     * cleared, so a reconnect does not reload the price.
     */
    boolean billingConnected = false;
    /**
     * Dot-prefixed folder name created under the public Pictures directory for both temporary
     * JPEGs; onDestroy deletes the whole folder.
     */
    String tempFolderName = ".MayTemp";
    SharedPreferences prefs;
    /**
     * Target for the server result; UploadImageTask gives it a fresh timestamped name before each
     * upload, and downloadImage writes into it.
     */
    File downloadFile = null;
    /**
     * Locally compressed copy written by BeautifyTask, or null when writing it failed.
     */
    File beautifiedFile = null;
    /**
     * Temporary folder assigned by both background tasks; onDestroy deletes it only when at least
     * one of them got that far.
     */
    File tempDir = null;
    /**
     * Text of the splash JSON's "unlimited" key, "false" when absent; the value "true" makes the
     * splash dialog show even if its message was already acknowledged.
     */
    String unlimitedFlag = "false";
    /**
     * Latest EffectsFragment from showEffectsFragment; the refresh methods push new paths into it
     * only when it is set, otherwise the paths just wait in the URI fields.
     */
    EffectsFragment effectsFragment = null;
    Uri selectedImageUri = null, refreshedLocalUri = null;
    String slidingMode = "sliding";
    static boolean googleAdRequested;
    /**
     * Pending network requests, kept so onDestroy can cancel them.
     */
    com.koushikdutta.async.future.Future<JsonObject> uploadFuture = null;
    com.koushikdutta.async.future.Future<File> downloadFuture = null;
    /**
     * destroyed stops upload and download retries after onDestroy; splashFetchStarted limits
     * SplashTask to one run per activity instance.
     */
    boolean destroyed = false, splashFetchStarted = false;
    /**
     * Filled from splashJson by loadSplashConfig and read later by the splash dialog's click
     * handler.
     */
    String splashMessage = "", splashType = "", splashUrl = "", splashDeepLink = "", splashImage = "", splashButton = "", splashIndex = "0";
    boolean splashReady = false;
    /**
     * Created in onCreate only for non-premium users, so it can be null; the ad helpers then fall
     * into their catch blocks.
     */
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;

    /**
     * Removes the media-store row that points at the file, matching the _data column first against
     * the canonical path and then against the absolute path. Example: for a file reached through a
     * symbolic link the two paths differ, so a miss on the resolved path is retried with the path
     * as given. Every failure is printed and swallowed.
     */
    public static void removeFromMediaStore(ContentResolver contentResolver, File file) {
        try {
            String canonicalPath;
            try {
                canonicalPath = file.getCanonicalPath();
            } catch (IOException e) {
                canonicalPath = file.getAbsolutePath();
            }
            Uri contentUri = MediaStore.Files.getContentUri("external");
            // delete returns the number of rows removed; the second path is tried only when
            // nothing matched, and only if it differs from the first.
            if (contentResolver.delete(contentUri, "_data=?", new String[]{canonicalPath}) == 0) {
                String absolutePath = file.getAbsolutePath();
                if (!absolutePath.equals(canonicalPath)) {
                    contentResolver.delete(contentUri, "_data=?", new String[]{absolutePath});
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Builds a custom share chooser for a plain-text message. Each activity that handles a text
     * SEND becomes a LabeledIntent unless its package name contains one of the excluded
     * substrings, and the list order decides which target the chooser features. Any failure,
     * including an empty list, is printed and no chooser opens.
     */
    public static void shareApp(Context context, String shareText) {
        try {
            Resources resources = context.getResources();
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            PackageManager packageManager = context.getPackageManager();
            // Used only to discover candidate activities; each one gets its own explicit intent
            // below.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            List<LabeledIntent> targetIntents = new ArrayList<>();
            for (int i = 0; i < resolveInfos.size(); i++) {
                ResolveInfo resolveInfo = resolveInfos.get(i);
                String packageName = resolveInfo.activityInfo.packageName;
                // These are substring tests on the package name, so any package containing one of
                // these fragments is left out, this app's own package included.
                if (!packageName.contains("garrivia") && !packageName.contains("translate")) {
                    if (!packageName.contains("nfc")) {
                        Intent targetIntent = new Intent();
                        targetIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
                        targetIntent.setAction("android.intent.action.SEND");
                        // Packages in the first group get plain text only. Mail-style packages in
                        // the next branch also get a fixed subject and the message/rfc822 type,
                        // and all the others get plain text.
                        if (packageName.contains("facebook") || packageName.contains("twitter")) {
                            targetIntent.setType("text/plain");
                            targetIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else if (packageName.contains("android.apps.inbox") || packageName.contains("android.gm")) {
                            targetIntent.setAction("android.intent.action.SEND");
                            targetIntent.putExtra("android.intent.extra.TEXT", shareText);
                            targetIntent.putExtra("android.intent.extra.SUBJECT", "Check out this app");
                            targetIntent.setType("message/rfc822");
                        } else {
                            try {
                                targetIntent.setType("text/plain");
                            } catch (Exception e) {
                                targetIntent.setType("text/plain");
                                e.printStackTrace();
                            }
                            targetIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        // Ordering rules: a bluetooth package goes to the front, a listed
                        // messaging package goes to index 1 when the list is not empty, and
                        // everything else is appended. Example: discovery order A, then a
                        // bluetooth target, then a messaging target gives [A], then [BT, A], then
                        // [BT, M, A].
                        if (packageName.contains("bluetooth")) {
                            targetIntents.add(0, new LabeledIntent(targetIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                        } else if ((targetIntents.size() > 0 && packageName.contains("messaging")) || packageName.contains("whatsapp") || packageName.contains("android.talk") || packageName.contains("com.facebook.orca") || packageName.contains("telegram.messenger") || packageName.contains("com.bsb.hike") || packageName.contains("viber.voip") || packageName.contains("com.tencent.mm") || packageName.contains("line.android") || packageName.contains(".android.talk")) {
                            // Messaging apps go right after the first entry when there is one
                            if (targetIntents.size() > 0) {
                                targetIntents.add(1, new LabeledIntent(targetIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                            } else {
                                targetIntents.add(new LabeledIntent(targetIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                            }
                        } else {
                            targetIntents.add(new LabeledIntent(targetIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
                        }
                    }
                }
            }
            // The first entry becomes the chooser's main intent and is removed so it is not listed
            // twice; the rest are passed as extra initial intents. In the example above, BT is the
            // main target and M and A follow it. An empty list throws here, so nothing opens.
            Intent chooserIntent = Intent.createChooser(targetIntents.get(0), resources.getString(R.string.share_with_friends));
            targetIntents.remove(0);
            chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", targetIntents.toArray(new LabeledIntent[targetIntents.size()]));
            context.startActivity(chooserIntent);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Sends shareText as a plain-text SEND. When target is the literal "share" it goes through the
     * system chooser; otherwise it goes straight to the package named by target. If that package
     * has no matching activity, the ActivityNotFoundException is printed and nothing else happens.
     */
    public static void shareTextToPackage(Context context, String target, String shareText) {
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            intent.setType("text/plain");
            try {
                if (target.equals("share")) {
                    context.startActivity(Intent.createChooser(intent, "Share Lune"));
                } else {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Setting the package sends the intent only to that app, so no chooser
                    // appears.
                    intent.setPackage(target);
                    context.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Routes an in-app link or a plain URL. The app's custom scheme prefix is first rewritten to
     * the host form, a catdisplayname= parameter can supply the title, and the link is tracked;
     * then the first matching path decides the action. Paths that need an argument throw when the
     * pattern split yields fewer than two pieces, and the outer catch swallows that, so a
     * malformed link opens nothing.
     */
    public static void handleDeepLink(String url, String title, Context context) {
        Intent intent;
        try {
            // After this rewrite, the custom-scheme form and the host form are handled the same
            // way.
            if (url.contains("mayphotoeditor://app")) {
                url = url.replace("mayphotoeditor://app", "imagetool.example");
            }
            try {
                if (url.contains("catdisplayname=")) {
                    // Takes the text after the first catdisplayname= (up to any later one) and
                    // URL-decodes it. Example: a link ending in catdisplayname=Summer%20Looks
                    // gives the title Summer Looks.
                    title = URLDecoder.decode(url.split("catdisplayname=")[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AppConfig.trackEvent("Deeplink", url, AppConfig.simCountry, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The checks below run in order and use substring matching, so the first path found
            // anywhere in the URL wins.
            if (url.contains("imagetool.example")) {
                if (url.contains("imagetool.example/referralurl/")) {
                    // The piece after the split point is the referral target; the split patterns
                    // come from UrlPatterns.
                    String[] parts = UrlPatterns.referralPattern.split(url);
                    if (parts != null && parts.length > 1) {
                        String referralUrl = parts[1];
                        Intent webIntent = new Intent(context, MainActivity.class);
                        webIntent.putExtra("fragment", "webview");
                        Bundle bundle = new Bundle();
                        bundle.putString("url", referralUrl);
                        try {
                            bundle.putString("title", context.getString(R.string.referFriendsTitle));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // A #noparams marker anywhere in the target sets the params flag to false
                        // for WebViewFragment; otherwise the flag is true.
                        if (parts[1].contains("#noparams")) {
                            bundle.putBoolean("params", false);
                        } else {
                            bundle.putBoolean("params", true);
                        }
                        bundle.putBoolean("referal", true);
                        // Replaces the title stored above: a null or empty title falls back to
                        // AppConfig.appName.
                        bundle.putString("title", (title == null || title.isEmpty()) ? AppConfig.appName : title);
                        webIntent.putExtra("args", bundle);
                        context.startActivity(webIntent);
                        return;
                    }
                    throw new Exception();
                } else if (url.contains("imagetool.example/share/")) {
                    String[] parts = UrlPatterns.sharePattern.split(url);
                    if (parts != null && parts.length > 1) {
                        // The target has the form app/text. Example: msg/Hello/world gives the app
                        // key msg and, once msg/ is removed, the text Hello/world. A target
                        // without a slash returns without sharing. The replace removes every
                        // occurrence of the key followed by a slash, not only the leading one.
                        String[] shareParts = parts[1].split("/");
                        if (shareParts != null && shareParts.length > 1) {
                            shareToSocialApp(context, shareParts[0], parts[1].replace(shareParts[0] + "/", ""));
                        }
                        return;
                    }
                    throw new Exception();
                } else if (url.contains("imagetool.example/buypremium")) {
                    // Works only when the context is this activity; any other context fails the
                    // cast, and the error is printed.
                    try {
                        ((MainActivity) context).launchPurchase(AppConfig.watermarkIapProductId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (url.contains("imagetool.example/openurl/")) {
                    // openurl/ and openurl2/ build the same WebViewFragment request and differ
                    // only in the split pattern they use.
                    String[] parts = UrlPatterns.openUrlPattern.split(url);
                    if (parts != null && parts.length > 1) {
                        Intent webIntent = new Intent(context, MainActivity.class);
                        webIntent.putExtra("fragment", "webview");
                        Bundle bundle = new Bundle();
                        bundle.putString("url", parts[1]);
                        if (parts[1].contains("#noparams")) {
                            bundle.putBoolean("params", false);
                        } else {
                            bundle.putBoolean("params", true);
                        }
                        bundle.putString("title", (title == null || title.isEmpty()) ? AppConfig.appName : title);
                        webIntent.putExtra("args", bundle);
                        context.startActivity(webIntent);
                        return;
                    }
                    throw new Exception();
                } else if (url.contains("imagetool.example/openurl2/")) {
                    String[] parts = UrlPatterns.openUrl2Pattern.split(url);
                    if (parts == null || parts.length <= 1) {
                        throw new Exception();
                    }
                    Intent webIntent = new Intent(context, MainActivity.class);
                    webIntent.putExtra("fragment", "webview");
                    Bundle bundle = new Bundle();
                    bundle.putString("url", parts[1]);
                    if (parts[1].contains("#noparams")) {
                        bundle.putBoolean("params", false);
                    } else {
                        bundle.putBoolean("params", true);
                    }
                    bundle.putString("title", (title == null || title.isEmpty()) ? AppConfig.appName : title);
                    webIntent.putExtra("args", bundle);
                    context.startActivity(webIntent);
                    return;
                } else if (url.contains("imagetool.example/openurlexternally/")) {
                    String[] parts = UrlPatterns.openUrlExternallyPattern.split(url);
                    if (parts == null || parts.length <= 1) {
                        throw new Exception();
                    }
                    url = parts[1];
                } else if (url.contains("imagetool.example/review")) {
                    try {
                        // Opens this package's store listing after showing a toast; if no activity
                        // can take the market link, the failure is ignored.
                        intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + context.getPackageName()));
                        Toast.makeText(context, context.getString(R.string.review_on_play), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                    try {
                        context.startActivity(intent);
                    } catch (Exception e) {
                    }
                    return;
                } else if (url.contains("imagetool.example/feedback")) {
                    // Feedback opens the web view with an empty URL and the feedback flag set.
                    Intent feedbackIntent = new Intent(context, MainActivity.class);
                    feedbackIntent.putExtra("fragment", "webview");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("feedback", true);
                    bundle.putString("url", "");
                    bundle.putString("title", "Feedback");
                    feedbackIntent.putExtra("args", bundle);
                    context.startActivity(feedbackIntent);
                    return;
                } else if (url.contains("imagetool.example/goback")) {
                    try {
                        ((Activity) context).onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
            // Reached for non-host URLs, for rewritten openurlexternally targets and for host URLs
            // that match no known path.
            openUri(url, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens url with a VIEW intent unless it still contains the app's custom scheme prefix, in
     * which case nothing happens. The new-task flag lets the call work from a context that is not
     * an activity; a missing handler is printed.
     */
    public static void openUri(String url, Context context) {
        if (!url.contains("mayphotoeditor://app")) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shares text with one app chosen by a short key. The first switch turns the key into a
     * number, and the second maps that number to a package name for shareTextToPackage. Keys with
     * no package, including "all" and any unknown key, fall to shareApp's full chooser. String
     * switches compare with equals, so a key that differs only in case is unknown. A null key
     * throws in the first switch and ends the method before the tracking step.
     */
    public static void shareToSocialApp(Context context, String appName, String shareText) {
        try {
            // 65535 is the largest char value and no case uses it, so an unknown key reaches the
            // default branch.
            char c = 65535;
            switch (appName) {
                case "messenger":
                    c = 3;
                    break;
                case "telegram":
                    c = 6;
                    break;
                case "tumbler":
                    c = 13;
                    break;
                case "twitter":
                    c = 14;
                    break;
                case "wechat":
                    c = 5;
                    break;
                case "flicker":
                    c = 18;
                    break;
                case "pinterest":
                    c = 16;
                    break;
                case "vk":
                    c = 17;
                    break;
                case "BBM":
                    c = 12;
                    break;
                case "all":
                    c = 21;
                    break;
                case "imo":
                    c = 8;
                    break;
                case "kick":
                    c = 15;
                    break;
                case "line":
                    c = 4;
                    break;
                case "plus":
                    c = 19;
                    break;
                case "instagram":
                    c = 2;
                    break;
                case "gmail":
                    c = 20;
                    break;
                case "skype":
                    c = 11;
                    break;
                case "viber":
                    c = 7;
                    break;
                case "snapchat":
                    c = 9;
                    break;
                case "facebook":
                    c = 1;
                    break;
                case "hangout":
                    c = 10;
                    break;
                case "whatsapp":
                    c = 0;
                    break;
                default:
                    break;
            }
            String packageName;
            // Example: the key "all" gives 21, which has no case here, so it goes to shareApp like
            // an unknown key.
            switch (c) {
                case 0:
                    packageName = "com.whatsapp";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 1:
                    packageName = "com.facebook.katana";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 2:
                    packageName = "com.instagram.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 3:
                    packageName = "com.facebook.orca";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 4:
                    packageName = "jp.naver.line.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 5:
                    packageName = "com.tencent.mm";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 6:
                    packageName = "org.telegram.messenger";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 7:
                    packageName = "com.viber.voip";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 8:
                    packageName = "com.imo.android.imoim";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 9:
                    packageName = "com.snapchat.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 10:
                    packageName = "com.google.android.talk";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 11:
                    packageName = "com.skype.raider";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 12:
                    packageName = "com.bbm";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 13:
                    packageName = "com.tumblr";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 14:
                    packageName = "com.twitter.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 15:
                    packageName = "kik.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 16:
                    packageName = "com.pinterest";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 17:
                    packageName = "com.vkontakte.android";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 18:
                    packageName = "com.yahoo.mobile.client.android.flickr";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 19:
                    packageName = "com.google.android.apps.plus";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                case 20:
                    packageName = "com.google.android.gm";
                    shareTextToPackage(context, packageName, shareText);
                    break;
                default:
                    shareApp(context, shareText);
                    break;
            }
            try {
                AppConfig.trackEvent("Referral", "User shared referal url", appName, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Asks the billing service (API version 3) for owned in-app items and updates
     * AppConfig.isPremium and the "mayPremium" preference from the reply. A non-zero RESPONSE_CODE
     * returns with nothing changed, and any exception is swallowed silently.
     */
    private void restorePurchases() {
        try {
            Bundle purchases = this.billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
            if (purchases.getInt("RESPONSE_CODE") != 0) {
                return;
            }
            ArrayList itemList = purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            purchases.getString("INAPP_CONTINUATION_TOKEN");
            int i = 0;
            boolean foundPurchase = false;
            // Every owned in-app item marks the user as premium
            while (i < purchaseDataList.size()) {
                // The three lists are read at the same index, so they must have equal length; a
                // shorter one throws, and the catch ends the method with the flags already
                // written.
                String purchaseData = (String) purchaseDataList.get(i);
                String signature = (String) signatureList.get(i);
                String sku = (String) itemList.get(i);
                // Only SKUs containing "premium" can trigger the welcome-back dialog, and only
                // when the user was not already premium in this process.
                if (sku != null && !sku.isEmpty() && sku.contains("premium")) {
                    try {
                        if (!AppConfig.isPremium) {
                            AppConfig.isPremium = true;
                            new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.welcome_premium_back).setMessage(R.string.welcome_premium_message).setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    try {
                                        Intent intent = new Intent(MainActivity.this, ActivityCamera2.class);
                                        intent.addFlags(335544320);
                                        intent.putExtra("target", "none");
                                        MainActivity.this.finish();
                                        MainActivity.this.startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).create().show();
                        }
                        AppConfig.isPremium = true;
                        this.prefs.edit().putBoolean("mayPremium", true).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    AppConfig.isPremium = true;
                    this.prefs.edit().putBoolean("mayPremium", true).apply();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    AppConfig.trackEvent("Premium user open the app", AppConfig.simCountry, "PREMIUM", false);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                i++;
                foundPurchase = true;
            }
            // Reached only when the reply lists no items: premium is switched off both in memory
            // and in the preference, so an item the service stops reporting no longer counts.
            if (!foundPurchase) {
                AppConfig.isPremium = false;
                this.prefs.edit().putBoolean("mayPremium", false).apply();
                try {
                    analytics.setUserProperty("premiumUser", "true");
                } catch (Exception e4) {
                    e4.printStackTrace();
                }
            }
        } catch (Exception e5) {
        }
    }

    /**
     * Requests a new interstitial for non-premium users unless one is already loading or loaded,
     * so repeated calls from showInterstitial and onAdClosed do not start parallel requests. The
     * request registers a fixed set of test-device IDs; when interstitialAd is null the call
     * throws, and the error is printed.
     */
    private void loadInterstitialAd() {
        if (!AppConfig.isPremium) {
            try {
                if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(new AdRequest.Builder().addTestDevice("D4D9E99790A535954722A725CBEB1B46").addTestDevice("4A2811467F200ABFDD19FC95BEFA22A2").addTestDevice("B8EF53D9E8C428556E8E8D6A964FEF1E").addTestDevice("ED2199A29E80F539D0C6E8326DE15153").addTestDevice("BAFA8ADD62B540569C5DA6C94B36C27B").build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new Typeface from the bundled asset on each call; nothing is cached.
     */
    public Typeface loadFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    /**
     * Turns splashJson into the promotional dialog and returns whether it decided to show it; the
     * dialog itself appears later, and only after its image loads. The message, image, button and
     * type keys are required: a missing one throws into the outer catch, and the method returns
     * false.
     */
    public Boolean loadSplashConfig(boolean flag) {
        boolean showDialog = false;
        try {
            if (this.splashJson != null) {
                try {
                    this.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.splashMessage = this.splashJson.get("message").getAsString();
                this.splashImage = this.splashJson.get("image").getAsString();
                this.splashButton = this.splashJson.get("button").getAsString();
                this.splashIndex = "0";
                this.splashType = this.splashJson.get("type").getAsString();
                // A "url" type also reads the url key, and an "inapp" type reads the fragment key
                // as a deep link; other types need neither.
                if (!(this.splashType == null || this.splashType.equals("null") || this.splashType.isEmpty())) {
                    if (this.splashType.toLowerCase().equals("url")) {
                        this.splashUrl = this.splashJson.get("url").getAsString();
                    } else if (this.splashType.toLowerCase().equals("inapp")) {
                        this.splashDeepLink = this.splashJson.get("fragment").getAsString();
                    }
                }
                // A missing or non-string unlimited value leaves the flag at "false".
                try {
                    this.unlimitedFlag = this.splashJson.get("unlimited").getAsString();
                } catch (Exception e) {
                    try {
                        this.unlimitedFlag = "false";
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                try {
                    // Show rule: the message differs from the last acknowledged one (default
                    // "empty"), or unlimited is "true". Example: saved "Hi" and new "Hi" with no
                    // unlimited key gives false; the same with unlimited "true" gives true.
                    if (!this.prefs.getString("messageSplash", "empty").equals(this.splashMessage)) {
                        showDialog = true;
                    }
                    try {
                        if (this.unlimitedFlag != null && this.unlimitedFlag.equals("true")) {
                            showDialog = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (showDialog) {
                    try {
                        final Dialog dialog = new Dialog(this);
                        dialog.setCancelable(true);
                        try {
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.setContentView(R.layout.flash_dialog);
                        final ImageView flashButton = dialog.findViewById(R.id.flashButton);
                        final ImageView flashImage = dialog.findViewById(R.id.imageFlash);
                        TextView flashText = dialog.findViewById(R.id.textFlash);
                        TextView buttonText = dialog.findViewById(R.id.buttonText);
                        final ImageView closeButton = dialog.findViewById(R.id.flashClose);
                        flashText.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
                        flashText.setText(this.splashMessage);
                        buttonText.setText(this.splashButton);
                        try {
                            buttonText.setTypeface(loadFont(getApplicationContext()));
                            flashText.setTypeface(loadFont(getApplicationContext()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog only appears once its image has loaded
                        ImageLoader.getInstance().displayImage(this.splashImage, flashImage, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                            public void onLoadingStarted(String str, View view) {
                            }

                            public void onLoadingComplete(String str, View view, Bitmap bitmap) {
                                try {
                                    dialog.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    AppConfig.trackEvent("Splash dialog shown", MainActivity.this.splashMessage, "AppVersion: " + MainActivity.this.appConfig.versionName, false);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }

                            // A failed image load shows nothing, even though the method has
                            // already returned true.
                            public void onLoadingFailed(String str, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            }

                            public void onLoadingCancelled(String str, View view) {
                            }
                        });
                        // Closing does not store the message, so the same splash is offered again
                        // on the next fetch.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    AppConfig.trackEvent("Splash dialog Cancelled", MainActivity.this.splashMessage, "AppVersion: " + MainActivity.this.appConfig.versionName, false);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                        });
                        // Shared by the button and the image. A click stores the message as
                        // acknowledged, tracks the click and then acts by type: display just
                        // closes; url opens the link and closes; inapp converts the link, hands it
                        // to handleDeepLink and closes. Any other or blank type leaves the dialog
                        // open.
                        View.OnClickListener clickListener = new View.OnClickListener() {
                            public void onClick(View view) {
                                try {
                                    MainActivity.this.prefs.edit().putString("messageSplash", MainActivity.this.splashMessage).apply();
                                } catch (Exception e) {
                                    try {
                                        e.printStackTrace();
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                        return;
                                    }
                                }
                                try {
                                    try {
                                        AppConfig.trackEvent("Splash dialog clicked", MainActivity.this.splashMessage, "AppVersion: " + MainActivity.this.appConfig.versionName, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (MainActivity.this.splashType != null && !MainActivity.this.splashType.equals("null") && !MainActivity.this.splashType.isEmpty()) {
                                        if (MainActivity.this.splashType.toLowerCase().equals("display")) {
                                            try {
                                                dialog.cancel();
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                        } else if (MainActivity.this.splashType.toLowerCase().equals("url")) {
                                            if (MainActivity.this.splashUrl != null && !MainActivity.this.splashUrl.isEmpty()) {
                                                try {
                                                    Intent intent = new Intent("android.intent.action.VIEW");
                                                    intent.setData(Uri.parse(MainActivity.this.splashUrl));
                                                    MainActivity.this.startActivity(intent);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            try {
                                                dialog.cancel();
                                                return;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return;
                                            }
                                        } else if (MainActivity.this.splashType.toLowerCase().equals("inapp")) {
                                            if (MainActivity.this.splashDeepLink == null || MainActivity.this.splashDeepLink.isEmpty()) {
                                                try {
                                                    dialog.cancel();
                                                    return;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            } else {
                                                // This short scheme is not one that handleDeepLink
                                                // rewrites itself, so it is converted to the host
                                                // form here; a link still lacking the host form is
                                                // dropped.
                                                if (MainActivity.this.splashDeepLink.contains("may://app")) {
                                                    MainActivity.this.splashDeepLink = MainActivity.this.splashDeepLink.replace("may://app", "imagetool.example");
                                                }
                                                if (MainActivity.this.splashDeepLink.contains("imagetool.example")) {
                                                    MainActivity.handleDeepLink(MainActivity.this.splashDeepLink, "", MainActivity.this);
                                                }
                                                try {
                                                    dialog.cancel();
                                                    return;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    return;
                                                }
                                            }
                                        } else {
                                            return;
                                        }
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        };
                        flashButton.setOnClickListener(clickListener);
                        flashImage.setOnClickListener(clickListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.splashShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return showDialog;
    }

    /**
     * Downloads the processed image named by the first element of the response's url array into
     * downloadFile, with a two-minute timeout and the app's header. response must carry a
     * non-empty url array, and downloadFile must already be set by UploadImageTask; otherwise the
     * exception is printed and uploadStatus stays "downloading".
     */
    void downloadImage(final JsonObject response) {
        try {
            this.uploadStatus = "downloading";
            this.downloadFuture = Ion.with(this).load(response.getAsJsonArray("url").get(0).getAsString()).setTimeout(120000).setHeader("bolton", getString(R.string.colour)).write(this.downloadFile).setCallback(new FutureCallback<File>() {
                public void onCompleted(Exception exception, File file) {
                    // Counted before the error check. Example starting from zero: fail gives 1 and
                    // retries, fail gives 2 and retries, fail gives 3 and stops, so at most three
                    // download attempts run.
                    MainActivity.this.retryCount += 1;
                    if (exception != null) {
                        // Retry while fewer than three attempts were made
                        if (!MainActivity.this.destroyed && MainActivity.this.retryCount < 3) {
                            MainActivity.this.downloadImage(response);
                            return;
                        }
                        return;
                    }
                    try {
                        MainActivity.this.uploadStatus = "complete";
                        // refreshFromServer receives the path of the written file, which is
                        // downloadFile's path.
                        MainActivity.this.refreshFromServer(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes children before the directory, because File.delete fails on a non-empty directory.
     * If listFiles returns null, the loop throws and that directory stays in place; the failure is
     * printed.
     */
    void deleteRecursively(File file) {
        try {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a new EffectsFragment over the current one. It passes the server result path when
     * there is one, else the local one, along with the selected image and the effect code. The
     * fragment is added to the back stack, so back returns to the previous fragment. A null
     * selectedImageUri throws, and no fragment is shown.
     */
    public void showEffectsFragment(String code) {
        try {
            this.effectsFragment = new EffectsFragment();
            Bundle bundle = new Bundle();
            if (this.refreshedUri != null) {
                bundle.putString("refreshedImageUri", this.refreshedUri.getPath());
            } else if (this.refreshedLocalUri != null) {
                bundle.putString("refreshedImageUri", this.refreshedLocalUri.getPath());
            }
            bundle.putString("selectedImageUri", this.selectedImageUri.getPath());
            bundle.putString("code", code);
            this.effectsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_switch, this.effectsFragment, "june effects");
            transaction.addToBackStack("june effects");
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshFromServer(String path) {
        try {
            this.refreshedUri = Uri.parse("file://" + path);
            if (this.effectsFragment != null) {
                this.effectsFragment.showBeautifiedPath(path);
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Main Activity", "refresh from server", AppConfig.simCountry, false);
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    /**
     * Local counterpart of refreshFromServer: keeps BeautifyTask's output as refreshedLocalUri and
     * forwards it through showBeautifiedPathAgain. Once a server URI exists, showEffectsFragment
     * still prefers it.
     */
    public void refreshLocally(String path) {
        try {
            Log.e("smoothen", "smoothen refresh working");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            this.refreshedLocalUri = Uri.parse("file://" + path);
            if (this.effectsFragment != null) {
                this.effectsFragment.showBeautifiedPathAgain(path);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Main Activity", "refresh localy", AppConfig.simCountry, false);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    /**
     * Requests a buy intent for sku from the billing service (API version 3, in-app type, with a
     * fixed payload string) and launches it with request code 1001. A null billingService or a
     * reply without BUY_INTENT throws and is printed, and no purchase screen opens.
     */
    void launchPurchase(String sku) {
        try {
            startIntentSenderForResult(((PendingIntent) this.billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ").getParcelable("BUY_INTENT")).getIntentSender(), 1001, new Intent(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Starts a fresh UploadImageTask for the same selected image, which compresses it again and
     * picks a new downloadFile name. retryCount is not reset here, so the callback stops retrying
     * once the count reaches three.
     */
    public void retryUpload() {
        try {
            new UploadImageTask(getApplicationContext(), this.selectedImageUri).execute();
            this.uploadStatus = "uploading";
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Main Activity", "retry server upload", AppConfig.simCountry, false);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Shows the purchase dialog to non-premium users, with the localized price and a computed
     * pre-discount price; tapping either clickable card launches the purchase. The dialog opens
     * only when AppConfig.monthlyPrice is something other than empty or "0", which
     * PremiumCheckTask sets after the billing service connects.
     */
    public void showPremiumDialog() {
        if (!AppConfig.isPremium) {
            try {
                try {
                    AppConfig.trackEvent("Premium Option", "premium dialog shown", " Country- " + AppConfig.simCountry, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Dialog dialog = new Dialog(this);
                dialog.setCancelable(true);
                try {
                    dialog.requestWindowFeature(1);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                dialog.setContentView(R.layout.flash_dialog_premium);
                CardView cardView = (CardView) dialog.findViewById(R.id.premiumcardview);
                CardView cardView2 = (CardView) dialog.findViewById(R.id.premiumcardImage);
                CardView cardView3 = (CardView) dialog.findViewById(R.id.maincardview);
                TextView textView = (TextView) dialog.findViewById(R.id.textFlash);
                textView.setTypeface(loadFont(this));
                ((TextView) dialog.findViewById(R.id.textFlash2)).setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));
                TextView textView2 = (TextView) dialog.findViewById(R.id.textView);
                textView2.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
                textView2.setText("Get " + getString(R.string.app_name) + " Gold");
                TextView textView3 = (TextView) dialog.findViewById(R.id.topchiptext);
                textView3.setTypeface(loadFont(this));
                TextView textView4 = (TextView) dialog.findViewById(R.id.textPrice);
                textView4.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Black_2.ttf"));
                TextView textView5 = (TextView) dialog.findViewById(R.id.textPriceOFF);
                textView5.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));
                textView5.setPaintFlags(textView5.getPaintFlags() | 16);
                TextView textView6 = (TextView) dialog.findViewById(R.id.textPriceOFFpercentage);
                textView6.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf"));
                textView4.setText(AppConfig.monthlyPrice);
                // Shows a struck-through original price as if the current one were 40% off
                float price = Float.parseFloat(AppConfig.priceMacro) / 1000000.0f;
                float discountPercent = Float.parseFloat("40");
                float originalPrice = price / (1.0f - (discountPercent / 100.0f));
                // With a fixed 40 percent, this test fails only for a price of zero or below.
                if (originalPrice > price) {
                    textView6.setText(String.format("%.0f", new Object[]{Float.valueOf(discountPercent)}) + "% OFF");
                    // The currency prefix is what remains of the localized price after dots and
                    // then digits are stripped; the computed value is appended to it. Example:
                    // "$2.99" becomes "$299", then "$", then "$4.98".
                    textView5.setText(AppConfig.monthlyPrice.replace(".", "").replaceAll("\\d", "") + String.format("%.2f", new Object[]{Float.valueOf(originalPrice)}));
                } else {
                    textView6.setVisibility(8);
                }
                // Both cards launch the same purchase and track the same event.
                cardView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            AppConfig.trackEvent("Premium Option", "buy premium from dialog", " Country- " + AppConfig.simCountry, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            MainActivity.this.launchPurchase(AppConfig.watermarkIapProductId);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
                cardView3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            AppConfig.trackEvent("Premium Option", "buy premium from dialog", " Country- " + AppConfig.simCountry, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            MainActivity.this.launchPurchase(AppConfig.watermarkIapProductId);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
                if (!(AppConfig.monthlyPrice == null || AppConfig.monthlyPrice.isEmpty() || AppConfig.monthlyPrice.equals("0"))) {
                    dialog.show();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Sets the product id used for the price lookup and for purchases, then runs PremiumCheckTask,
     * whose completion also reruns restorePurchases.
     */
    public void loadPremiumPrice() {
        try {
            AppConfig.watermarkIapProductId = "may_premium_watermark_iap";
            new PremiumCheckTask().execute(new Void[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a loaded ad was shown. Premium users get false at once. Otherwise a
     * missing or unloaded ad starts a load and returns false, so a later call may succeed.
     */
    public boolean showInterstitial() {
        if (AppConfig.isPremium) {
            return false;
        }
        try {
            Log.e("ad", "showing");
            if (this.interstitialAd == null || !this.interstitialAd.isLoaded()) {
                loadInterstitialAd();
                Log.e("ad", "failed");
                return false;
            }
            this.interstitialAd.show();
            Log.e("ad", "shown");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles the purchase flow's result; a null intent throws into the outer catch. Only
     * RESULT_OK, whose value is -1, continues. productId and purchaseToken must be present in the
     * purchase JSON, while orderId and purchaseState default to "unknown". On success, premium is
     * turned on in memory and in preferences, the welcome dialog is shown and the purchase is
     * logged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1001 is the request code used by launchPurchase
        if (requestCode == 1001) {
            try {
                int intExtra = intent.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
                if (resultCode != -1) {
                    return;
                }
                String productId;
                String purchaseToken;
                String orderId;
                String purchaseState;
                try {
                    JSONObject jSONObject = new JSONObject(purchaseData);
                    productId = jSONObject.getString("productId");
                    purchaseToken = jSONObject.getString("purchaseToken");
                    orderId = "unknown";
                    try {
                        orderId = jSONObject.getString("orderId");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    purchaseState = "unknown";
                    try {
                        purchaseState = jSONObject.getString("purchaseState");
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    String query = "?type=premium&subsciptionid=" + URLEncoder.encode(productId) + "&purchasetoken=" + URLEncoder.encode(purchaseToken) + "&purchaseState=" + URLEncoder.encode(purchaseState) + "&orderId=" + URLEncoder.encode(orderId);
                    try {
                        query = query + "&responsecode=" + URLEncoder.encode(String.valueOf(intExtra));
                        query = query + "&signature=" + URLEncoder.encode(signature);
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    AppConfig.isPremium = true;
                    this.prefs.edit().putBoolean("mayPremium", true).apply();
                    new AlertDialog.Builder(this).setCancelable(true).setTitle(R.string.welcome_premium).setMessage(R.string.welcome_premium_message).setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                Intent intent = new Intent(MainActivity.this, ActivityCamera2.class);
                                intent.addFlags(335544320);
                                intent.putExtra("target", "none");
                                MainActivity.this.finish();
                                MainActivity.this.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).create().show();
                    try {
                        AppConfig.trackEvent("User purchased premium", productId, AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("product_id", productId);
                        Long valueOf = Long.valueOf(0);
                        try {
                            bundle.putString("product_name", "monthly premium cookbook");
                            // Long.valueOf needs a whole number, so a formatted price such as
                            // "$2.99" throws, and value and price are logged as 0.
                            valueOf = Long.valueOf(AppConfig.monthlyPrice);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        bundle.putLong("value", valueOf.longValue());
                        bundle.putLong("price", valueOf.longValue());
                        bundle.putString("currency", AppConfig.simCountry);
                        bundle.putInt("quantity", 1);
                        this.analytics.logEvent("iap", bundle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On the ShareFragment2 screen, back does not pop a fragment. An unsaved image gets a
     * save-or-delete dialog, and a saved one ends the process at once. Other screens get the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        try {
            final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
            if (fragment != null && fragment instanceof ShareFragment2 && !ShareFragment2.imageSaved) {
                // Both buttons finish the activity and kill the process; delete first removes the
                // image's media-store row.
                new AlertDialog.Builder(this).setCancelable(false).setMessage("Do you want to save this image?").setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            dialogInterface.cancel();
                            // The fragment's imageUri path identifies the row that
                            // removeFromMediaStore deletes.
                            removeFromMediaStore(MainActivity.this.getContentResolver(), new File(((ShareFragment2) fragment).imageUri.getPath()));
                            MainActivity.this.finish();
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            AppConfig.trackEvent("MayMagic", "dialog", "delete button clicked", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            dialogInterface.cancel();
                            MainActivity.this.finish();
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            AppConfig.trackEvent("MayMagic", "dialog", "save button clicked", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();
                try {
                    // Called while the dialog is up; an ad appears only if one is already loaded.
                    showInterstitial();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (fragment != null && fragment instanceof ShareFragment2) {
                // A saved image needs no prompt, so the activity and the process end immediately.
                finish();
                Process.killProcess(Process.myPid());
                System.exit(1);
            } else {
                // Pops the back stack when EffectsFragment is on it; otherwise leaves the
                // activity.
                super.onBackPressed();
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            try {
                super.onBackPressed();
            } catch (Exception e22) {
                e22.printStackTrace();
            }
        }
    }

    /**
     * Sets up the theme, analytics, billing and ads, then shows the fragment named by the
     * "fragment" extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The theme has to be set before super.onCreate and setContentView so the views
            // inflate with it; the preference is read directly here because prefs is not assigned
            // yet.
            if (getSharedPreferences(getPackageName(), 0).getBoolean("mayPremium", false)) {
                setTheme(R.style.Base_Theme_JuneDesignPremium);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        setContentView(R.layout.activity_main_fragmented);
        try {
            // Private preference file named after the package. onResume, the splash code and the
            // billing code all read it, and a failure here leaves it null.
            this.prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e6) {
            e6.printStackTrace();
        }
        Tracker tracker = null;
        try {
            tracker = ((AnalyticsApplication) getApplication()).getTracker();
        } catch (Exception e7) {
            e7.printStackTrace();
        }
        try {
            this.analytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e8) {
            e8.printStackTrace();
        }

        try {
            // Created once per instance; the same AppConfig supplies the query strings for the
            // splash and upload requests.
            if (this.appConfig == null) {
                this.appConfig = new AppConfig(this, tracker, this.analytics);
            }
        } catch (Exception e9) {
            e9.printStackTrace();
        }
        try {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            intent.setPackage("com.android.vending");
            // Binding is asynchronous; the price load and the restore that follows it run in
            // billingConnection once it connects.
            bindService(intent, this.billingConnection, 1);
        } catch (Exception e10) {
            e10.printStackTrace();
        }
        try {
            // billingService is still null at this point, because the connection callback is
            // delivered later on the main thread, so this call ends in restorePurchases' own catch
            // without changing state.
            restorePurchases();
        } catch (Exception e11) {
            e11.printStackTrace();
        }
        try {
            // A missing googlead extra throws on equals, and the error is ignored.
            if (getIntent().getStringExtra("googlead").equals("true")) {
                googleAdRequested = true;
            }
        } catch (Exception e12) {
        }
        // Checks the premium flag as it stands now; a later restore or purchase does not remove an
        // ad object that was already created.
        if (!AppConfig.isPremium) {
            try {
                // Initializes the ads SDK with the app id from resources before the interstitial
                // is created.
                MobileAds.initialize(this, getString(R.string.google_ads_appid));
                this.interstitialAd = new InterstitialAd(this);
                this.interstitialAd.setAdUnitId(getString(R.string.google_inter_id));
                this.interstitialAd.setAdListener(new AdListener() {
                    // Loads the next ad as soon as one is closed, so showInterstitial can find one
                    // ready.
                    public void onAdClosed() {
                        try {
                            MainActivity.this.loadInterstitialAd();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                loadInterstitialAd();
            } catch (Exception e13) {
                e13.printStackTrace();
            }
        }
        try {
            AppConfig.trackEvent("Main Activity", "started", "", true);
        } catch (Exception e14) {
            e14.printStackTrace();
        }
        try {
            // A missing extra makes the switch throw on null; the outer catch prints the error,
            // and no fragment is shown.
            String fragmentName = getIntent().getStringExtra("fragment");
            switch (fragmentName) {
                // Starts local and server processing of the same image. Both tasks use execute(),
                // which is AsyncTask's serial executor, so the beautify step's background work
                // runs before the upload's.
                case "sliding":
                    try {
                        // A missing uri extra throws here; the SlidingFragment below is still
                        // shown because it sits in its own try.
                        this.selectedImageUri = Uri.parse(getIntent().getStringExtra("uri"));
                        this.refreshedLocalUri = null;
                        this.refreshedUri = null;
                        try {
                            new BeautifyTask(getApplicationContext(), this.selectedImageUri).execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // refreshConnectivity decides between starting the upload and marking
                        // noInternet; the local BeautifyTask runs in either case.
                        if (AppConfig.refreshConnectivity(this, true)) {
                            new UploadImageTask(getApplicationContext(), this.selectedImageUri).execute();
                            this.uploadStatus = "uploading";
                        } else {
                            this.uploadStatus = "noInternet";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        SlidingFragment slidingFragment = new SlidingFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // Not added to the back stack, unlike the EffectsFragment that
                        // showEffectsFragment stacks on top of it.
                        transaction.replace(R.id.fragment_switch, slidingFragment, "sliding Fragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case "share":
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", getIntent().getStringExtra("uri"));
                        Fragment shareFragment = new ShareFragment();
                        shareFragment.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_switch, shareFragment, "Home Fragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case "about":
                    try {
                        AboutFragment aboutFragment = new AboutFragment();
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_switch, aboutFragment, "about Fragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                case "webview":
                    try {
                        // Passes through the args bundle built by handleDeepLink, carrying url,
                        // title and the params, referal and feedback flags.
                        Bundle bundleExtra = getIntent().getBundleExtra("args");
                        Fragment webViewFragment = new WebViewFragment();
                        webViewFragment.setArguments(bundleExtra);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_switch, webViewFragment, "Home Fragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                // Opens ShareFragment2 with the four image and effect extras copied from the
                // intent.
                case "viewFragment":
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("uri", getIntent().getStringExtra("uri"));
                        bundle.putString("selectedeffect", getIntent().getStringExtra("selectedeffect"));
                        bundle.putString("refreshedImageUri", getIntent().getStringExtra("refreshedImageUri"));
                        bundle.putString("selectedImageUri", getIntent().getStringExtra("selectedImageUri"));
                        Fragment shareFragment2 = new ShareFragment2();
                        googleAdRequested = true;
                        shareFragment2.setArguments(bundle);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.fragment_switch, shareFragment2, "view Fragment");
                        transaction.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        try {
            // Hides the next and turn-off items of the shared main menu on this screen.
            menu.findItem(R.id.action_next).setVisible(false);
            menu.findItem(R.id.turn_off).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set first so that network callbacks arriving during teardown do not start retries.
        this.destroyed = true;
        try {
            if (this.uploadFuture != null) {
                this.uploadFuture.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.downloadFuture != null) {
                this.downloadFuture.cancel();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            if (this.tempDir != null) {
                // Removes both temporary JPEGs, then asks the media scanner to rescan the folder
                // path.
                deleteRecursively(this.tempDir);
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(this.tempDir)));
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        super.onDestroy();
        try {
            if (this.billingService != null) {
                // Unbinds only while billingService is set; after onServiceDisconnected it is
                // null, and this step is skipped.
                unbindService(this.billingConnection);
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action-bar up arrow goes through onBackPressed, so it gets the same save prompt.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        try {
            // Runs SplashTask once per activity instance, and not over ShareFragment2; the
            // thread-pool executor keeps it from waiting behind the serial beautify and upload
            // tasks.
            if (!this.splashFetchStarted) {
                this.splashFetchStarted = true;
                if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_switch) instanceof ShareFragment2)) {
                    try {
                        new SplashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        try {
            // One-shot request: the flag is cleared before the dialog is shown, so a failure in
            // showPremiumDialog does not repeat on every resume.
            if (this.prefs.getBoolean("showPremium", false)) {
                this.prefs.edit().putBoolean("showPremium", false).apply();
                showPremiumDialog();
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * On connection, the binder becomes the billing interface and, the first time only, the
     * product price is loaded, which in turn reruns restorePurchases.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                MainActivity.this.billingService = IInAppBillingService.Stub.asInterface(iBinder);
                try {
                    if (!MainActivity.this.billingConnected) {
                        MainActivity.this.loadPremiumPrice();
                        MainActivity.this.billingConnected = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Clearing the field makes later billing calls fail into their catch blocks and makes
        // onDestroy skip unbinding.
        public void onServiceDisconnected(ComponentName componentName) {
            MainActivity.this.billingService = null;
        }
    };

    /**
     * Builds the splash request URL in the background, then starts an asynchronous JSON fetch
     * whose callback stores the response's "splash" object in splashJson. It does not show
     * anything itself; loadSplashConfig builds the dialog from the stored object.
     */
    public class SplashTask extends AsyncTask<Void, Void, Void> {
        String url;

        SplashTask() {
        }

        protected Void buildSplashUrl(Void... params) {
            try {
                this.url = "https://splashfeed.example/splash.php" + MainActivity.this.appConfig.buildQueryString(MainActivity.this.getApplicationContext());
                this.url += "&apppage=share";
                // The first launch adds pass=1 once and clears the flag, so later launches omit it
                // even if this fetch fails.
                if (MainActivity.this.prefs.getBoolean("firstAppLaunch", true)) {
                    this.url += "&pass=1";
                    MainActivity.this.prefs.edit().putBoolean("firstAppLaunch", false).apply();
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return buildSplashUrl(params);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs on the main thread after the URL is built. A failed request passes a null JSON
         * object, the lookup throws, and splashJson keeps its previous value.
         */
        protected void fetchSplash(Void result) {
            Ion.with(MainActivity.this.getApplicationContext()).load(this.url).setTimeout(60000).setHeader("bolton", MainActivity.this.getString(R.string.colour)).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                public void onCompleted(Exception exception, JsonObject jsonObject) {
                    try {
                        MainActivity.this.splashJson = jsonObject.getAsJsonObject("splash");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        protected void onPostExecute(Void result) {
            fetchSplash(result);
        }
    }

    /**
     * Looks up the product's localized price and micros amount and stores them in AppConfig and
     * the preferences for showPremiumDialog, then reruns restorePurchases. The lookup sits in
     * onPreExecute, so it runs on the main thread before the empty background step.
     */
    public class PremiumCheckTask extends AsyncTask<Void, Void, Void> {

        protected Void runInBackground(Void... params) {
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPreExecute() {
            try {
                ArrayList<String> arrayList = new ArrayList<>();
                arrayList.add(AppConfig.watermarkIapProductId);
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("ITEM_ID_LIST", arrayList);
                // Needs a connected service; loadPremiumPrice is called only from the connection
                // callback, so the field is set by then.
                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", bundle);

                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    // Entries that fail to parse are skipped, and only the entry whose productId
                    // matches the watermark id is stored. Example values: price "$2.99",
                    // price_amount_micros "2990000".
                    for (String thisResponse : responseList) {
                        try {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            String micros = object.getString("price_amount_micros");

                            if (sku.equals(AppConfig.watermarkIapProductId)) {
                                AppConfig.monthlyPrice = price;
                                prefs.edit().putString("monthlyPrice", price).apply();
                                AppConfig.priceMacro = micros;
                                prefs.edit().putString("price_macro", micros).apply();
                            }
                        } catch (Exception e2) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void refreshPurchases(Void result) {
            try {
                restorePurchases();
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            refreshPurchases(result);
        }
    }

    /**
     * Compresses the selected image, posts it to the processing server as multipart data and, on a
     * JSON reply, hands it to downloadImage. Failed uploads retry through retryUpload, which
     * starts a new task, until retryCount reaches three.
     */
    private class UploadImageTask extends AsyncTask<Void, Void, Void> {
        Context context;
        File file = null;

        protected Void uploadImage(Void... params) {
            try {
                if (file != null) {
                    String processorUrl = "https://imagetool.example/processor/oilify.php";
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
                    // Both tasks assign the same folder path; it is created here if missing.
                    MainActivity.this.tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.this.tempFolderName);
                    if (!MainActivity.this.tempDir.exists() && !MainActivity.this.tempDir.isDirectory()) {
                        MainActivity.this.tempDir.mkdirs();
                    }
                    String fileName = "temp";
                    try {
                        fileName = fileName + System.currentTimeMillis() + ".jpg";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Timestamped name for the server result; each attempt picks a new name and
                    // replaces the previous target.
                    MainActivity.this.downloadFile = new File(MainActivity.this.tempDir, fileName);
                    // HD output caps width and height at 1280 pixels and also asks the server for
                    // quality factor 100; otherwise the cap is 900.
                    if (AppConfig.hdOutput) {
                        this.file = new id.zelory.compressor.Compressor(context).setMaxWidth(1280).setMaxHeight(1280).compressToFile(this.file);
                    } else {
                        this.file = new id.zelory.compressor.Compressor(context).setMaxWidth(900).setMaxHeight(900).compressToFile(this.file);
                    }
                    BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
                    String qualityParam = "";
                    if (AppConfig.hdOutput) {
                        qualityParam = "&quality_factor=100";
                    }
                    // The query string comes from appConfig, and the compressed file goes in the
                    // fileToUpload part beside a fixed goop field. The future is kept so onDestroy
                    // can cancel it.
                    MainActivity.this.uploadFuture = Ion.with(this.context).load(processorUrl + MainActivity.this.appConfig.buildQueryString(this.context) + qualityParam).setTimeout(120000).setHeader("bolton", MainActivity.this.getString(R.string.colour)).setMultipartParameter("goop", "noop").setMultipartFile("fileToUpload", "image/jpeg", this.file).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
                        public void onCompleted(Exception exception, JsonObject result) {
                            try {
                                MainActivity.this.retryCount += 1;
                                // Example with retryCount starting at 0: fail gives 1 and retries,
                                // fail gives 2 and retries, fail gives 3 and stops. After that
                                // third failure, result is null, so neither branch runs and
                                // uploadStatus stays "uploading".
                                if (exception != null && MainActivity.this.retryCount < 3) {
                                    try {
                                        exception.printStackTrace();
                                        if (!MainActivity.this.destroyed) {
                                            MainActivity.this.retryUpload();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (result != null) {
                                    MainActivity.this.retryCount = 0; // the download gets its own three tries
                                    MainActivity.this.downloadImage(result);
                                    try {
                                        AppConfig.trackEvent("Main Activity", "upload to server", "complete", false);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            } catch (Exception e3) {
                                e3.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return uploadImage(params);
        }

        /**
         * The URI's path is used directly as a file name, so only a URI that holds a local file
         * path gives a readable file.
         */
        UploadImageTask(Context context, Uri uri) {
            try {
                this.context = context;
                this.file = new File(uri.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AppConfig.trackEvent("Main Activity", "upload to server", "started", false);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Compresses the selected image (1600 pixels per side for HD output, else 900), decodes it and
     * writes it as a quality-100 JPEG into the temporary folder, then hands the path to
     * refreshLocally on the main thread.
     */
    private class BeautifyTask extends AsyncTask<Void, Void, Void> {
        Context context;
        File file = null;

        protected Void beautifyImage(Void... params) {
            Bitmap bitmap;
            try {
                if (this.file == null) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                MainActivity.this.tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.this.tempFolderName);
                if (!MainActivity.this.tempDir.exists() && !MainActivity.this.tempDir.isDirectory()) {
                    MainActivity.this.tempDir.mkdirs();
                }
                String fileName = "temp";
                try {
                    fileName = fileName + System.currentTimeMillis() + ".jpg";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (AppConfig.hdOutput) {
                    this.file = new id.zelory.compressor.Compressor(context).setMaxWidth(1600).setMaxHeight(1600).compressToFile(this.file);
                } else {
                    this.file = new id.zelory.compressor.Compressor(context).setMaxWidth(900).setMaxHeight(900).compressToFile(this.file);
                }
                bitmap = BitmapFactory.decodeFile(this.file.getAbsolutePath(), options);
                // A file the decoder cannot read ends the task, with beautifiedFile left as it
                // was.
                if (bitmap == null) {
                    return null;
                }
                try {
                    Log.e("smoothen", "smoothen bitmap working");
                    MainActivity.this.tempDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MainActivity.this.tempFolderName);
                    if (!MainActivity.this.tempDir.exists() && !MainActivity.this.tempDir.isDirectory()) {
                        MainActivity.this.tempDir.mkdirs();
                    }
                    // Reuses the timestamped name computed above, inside the temporary folder.
                    MainActivity.this.beautifiedFile = new File(MainActivity.this.tempDir, fileName);
                    try {
                        if (MainActivity.this.beautifiedFile.createNewFile()) {
                            MainActivity.this.beautifiedFile.createNewFile();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    OutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(MainActivity.this.beautifiedFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        try {
                            fOut.flush();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                        try {
                            fOut.close();
                        } catch (IOException e4) {
                            e4.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Deleting the partial file and clearing the field keeps onBeautified from
                        // refreshing with a broken image.
                        MainActivity.this.beautifiedFile.delete();
                        MainActivity.this.beautifiedFile = null;
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return beautifyImage(params);
        }

        BeautifyTask(Context context, Uri uri) {
            try {
                this.context = context;
                this.file = new File(uri.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AppConfig.trackEvent("Main Activity", "local beautify", "started", false);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        /**
         * Runs on the main thread after beautifyImage, so refreshLocally can update the fragment
         * directly.
         */
        protected void onBeautified(Void result) {
            super.onPostExecute(result);
            try {
                // Null when writing failed or never happened; then only the server result can
                // update the screen.
                if (MainActivity.this.beautifiedFile != null) {
                    MainActivity.this.refreshLocally(MainActivity.this.beautifiedFile.getPath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onBeautified(result);
        }
    }
}
