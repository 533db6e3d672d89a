/*
 * Builds a share screen for one saved image, whose content Uri and an optional effect name arrive
 * as fragment arguments. On the first onCreateView it inflates the layout, turns the effect name
 * into a hashtag, and lays out tappable cards: a "view image" card, one card per installed app
 * from a fixed package list, and an "others" card that opens the system chooser. The click
 * listeners read the shared imageUri and hashtag fields, so those must be set before any card is
 * tapped. Each onCreateView call also hides the ad area and starts a half-second timer that may
 * show the splash or premium dialog. onResume sets the title and shows a one-time "saved" toast.
 */
package com.garrivia.mayphotoeditor.fragment;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import java.util.ArrayList;
import java.util.Random;

public class ShareFragment extends Fragment {


    /**
     * Vertical container from the layout that receives the horizontal row layouts built in
     * onCreateView.
     */
    LinearLayout scrollLayout;
    /**
     * Parsed from the "uri" argument in onCreateView, then read later by the view, per-app and
     * others click listeners and by shareImage.
     */
    Uri imageUri;
    /**
     * Cached inflated view; once non-null, later onCreateView calls skip all setup and return the
     * same view.
     */
    View rootView;
    /**
     * Starts empty, is replaced by the "effect" argument (possibly null), and is then rewritten
     * from underscore form into camel case for the hashtag.
     */
    String effectName = "";
    /**
     * Taken from MainActivity when available; otherwise a fresh AppConfig built with null extra
     * arguments.
     */
    AppConfig appConfig;
    /**
     * Makes the "image saved" toast appear only once per fragment instance, even though onResume
     * runs many times.
     */
    boolean toastShown = false;
    /**
     * The base tag string plus an optional " #effect" suffix, appended to every share text and
     * clipboard copy.
     */
    String hashtag = "";
    boolean hasEffect = false;


    /**
     * Creates a new Typeface from the asset on every call, and every card title calls it once.
     */
    public Typeface loadFont(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }


    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; data
     * comes in through getArguments() instead.
     */
    public ShareFragment() {


    }

    /**
     * Used by the "others" card: it lets the user choose any app that accepts an image/jpeg send.
     * Failures such as a null context are only printed and are not rethrown.
     */
    public void shareImage(final Uri contentUri) {
        try {

            // The read-permission flag lets the chosen app open the content Uri without holding
            // its own permission for it.
            ShareFragment.this.startActivity(Intent.createChooser(
                    new Intent(android.content.Intent.ACTION_SEND)
                            .setType("image/jpeg")
                            .putExtra(Intent.EXTRA_STREAM, contentUri)
                            .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Share Image"));


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the package is not found; a null activity throws instead.
     */
    public boolean isAppInstalled(String packageName) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // Only whether the lookup throws matters; the returned PackageInfo and its meta-data
            // are discarded.
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the toolbar actions that this screen does not use. If action_next is missing,
        // findItem returns null and the resulting exception skips hiding turn_off as well.
        try {
            MenuItem nextItem = menu.findItem(R.id.action_next);
            nextItem.setVisible(false);

            MenuItem turnOffItem = menu.findItem(R.id.turn_off);
            turnOffItem.setVisible(false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass call comes after the changes, so the visibility set here is what the menu
        // keeps.
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // All setup below runs only on the first call; a recreated view hierarchy reuses the
        // cached rootView together with its listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.share_fragment, container, false);

            try {
                // A host that is not MainActivity throws ClassCastException, which is caught and
                // lands on the same fallback as a null appConfig.
                appConfig = ((MainActivity) getActivity()).appConfig;
                if (appConfig == null) {
                    appConfig = new AppConfig(getActivity(), null, null);
                }
            } catch (Exception e) {
                appConfig = new AppConfig(getActivity(), null, null);
            }


            try {
                // Analytics event for opening the share page; a tracking failure does not block
                // building the screen.
                AppConfig.trackEvent("Share", "Share page", "", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Converts an underscore name to camel case, for example "black_white_fx" becomes
                // "black" + "White" + "Fx" = "blackWhiteFx". A name without "_" is kept unchanged,
                // and null stays null.
                effectName = getArguments().getString("effect");
                if (effectName != null && effectName.contains("_")) {

                    String tokens[] = effectName.split("_");

                    if (tokens != null && tokens.length > 0) {
                        effectName = tokens[0];
                        for (String s : tokens) {
                            // A token equal to the first token is skipped, so "a_b_a" gives "aB".
                            // An empty token from "__" makes substring throw, and the catch then
                            // leaves the partly built name in place.
                            if (!effectName.equals(s))
                                effectName += s.substring(0, 1).toUpperCase() + s.substring(1);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // For example, effectName "blackWhite" yields the tag string followed by "
                // #blackWhite". A null or empty effect leaves only the base tag.
                hashtag = getString(R.string.luneTag);
                if (effectName != null && !effectName.isEmpty())
                    hashtag += " #" + effectName;

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // A missing "uri" argument or null arguments throws here, which skips every card
                // and the done-button setup through the outer catch.
                imageUri = Uri.parse(getArguments().getString("uri"));

                // The order of this list decides the order of the app cards, and only packages
                // that isAppInstalled confirms get a card.
                ArrayList<String> sharingApp = new ArrayList<String>();
                sharingApp.add("com.whatsapp");
                sharingApp.add("com.facebook.katana");
                sharingApp.add("com.instagram.android");
                sharingApp.add("com.facebook.orca");
                sharingApp.add("jp.naver.line.android");
                sharingApp.add("com.tencent.mm");
                sharingApp.add("org.telegram.messenger");

                sharingApp.add("com.viber.voip");
                sharingApp.add("com.imo.android.imoim");
                sharingApp.add("com.snapchat.android");
                sharingApp.add("com.google.android.talk");
                sharingApp.add("com.skype.raider");
                sharingApp.add("com.bbm");
                sharingApp.add("com.tumblr");
                sharingApp.add("com.twitter.android");
                sharingApp.add("kik.android");
                sharingApp.add("com.pinterest");
                sharingApp.add("com.vkontakte.android");
                sharingApp.add("com.yahoo.mobile.client.android.flickr");
                sharingApp.add("com.google.android.apps.plus");
                sharingApp.add("com.google.android.gm");

                // The done button closes the whole host activity, not just this fragment.
                Button doneButton = (Button) rootView.findViewById(R.id.button2);

                final CardView cardView1 = (CardView) rootView.findViewById(R.id.card_view1);
                // This card is hidden and its click handler is empty, so it plays no part in
                // sharing.
                cardView1.setVisibility(View.GONE);

                try {
                /* Set Up Card View Color */
                cardView1.setCardBackgroundColor(Color.parseColor("#484749"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    doneButton.setTypeface(loadFont(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                /* Click events on Card view */
                    cardView1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {

                    scrollLayout = (LinearLayout) rootView.findViewById(R.id.scrollView);

                /* Get the size of the display */

                    Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point screenSize = new Point();
                    int screenWidth = 0, screenHeight = 0;
                    // Display.getSize exists only from API 13. On older devices screenSize stays
                    // (0,0), and the fallback below applies.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        display.getSize(screenSize);
                    }
                    try {
                /* Getting display height and width */
                        screenWidth = screenSize.x;
                        screenHeight = screenSize.y;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A zero size falls back to 1020 pixels, which gives cards of 237 by 138
                    // pixels.
                    if (screenHeight == 0)
                        screenHeight = 1020;
                    if (screenWidth == 0)
                        screenWidth = 1020;
                    // Roughly a quarter of the width per card: a 1080x1920 screen gives 1080/4.3 =
                    // 251 wide and 1920*0.136 = 261 tall, both truncated to int.
                    int cardWidth = (int) (screenWidth / 4.3);
                    int cardHeight = (int) (screenHeight * 0.4 * 0.85 * 0.4);


                    // Card order is fixed: view-image first, then the installed apps in list
                    // order, then "others" last. The row loop below depends on "others" being the
                    // final element.
                    ArrayList<View> shareViews = new ArrayList<View>();

                    /* "View image" card */

                    CardView viewImageCard = (CardView) View.inflate(getContext(), R.layout.share_button_cards, null);
                    LinearLayout cardContainer = (LinearLayout) viewImageCard.findViewById(R.id.cardviewContainer);
                    cardContainer.getLayoutParams().width = cardWidth;
                    cardContainer.getLayoutParams().height = cardHeight;

                    // View.setForeground exists only from API 23, so older devices get no ripple
                    // overlay on the cards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        viewImageCard.setForeground(getResources().getDrawable(R.drawable.ripple));
                    }
                    ImageView cardViewImage;
                    TextView cardTextView;

                    cardViewImage = (ImageView) viewImageCard.findViewById(R.id.shareIconImage);
                    cardTextView = (TextView) viewImageCard.findViewById(R.id.shareIconTitle);

                    cardViewImage.setImageDrawable(getResources().getDrawable(R.drawable.viewimage));

                    cardTextView.setText(R.string.view_image);

                    cardTextView.setTypeface(loadFont(getContext()));

                    viewImageCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(imageUri, "image/*");
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                AppConfig.trackEvent("Share", "button view image", AppConfig.simCountry, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    shareViews.add(viewImageCard);

            /* Getting all sharing options present in device */


                    for (int i = 0; i < sharingApp.size(); i++) {

                        final String packageName = sharingApp.get(i);

                        // Each app card is built inside its own try, so an app whose icon or label
                        // lookup fails is left out without stopping the others.
                        if (isAppInstalled(packageName)) {

                            try {

                                View v = View.inflate(getContext(), R.layout.share_button_cards, null);
                                CardView appView = (CardView) v.findViewById(R.id.cardview);

                                LinearLayout appContainer = (LinearLayout) appView.findViewById(R.id.cardviewContainer);
                                appContainer.getLayoutParams().width = cardWidth;
                                appContainer.getLayoutParams().height = cardHeight;

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    appView.setForeground(getResources().getDrawable(R.drawable.ripple));
                                }


                                ImageView appImage;
                                TextView appTextView;

                                appImage = (ImageView) appView.findViewById(R.id.shareIconImage);
                                appTextView = (TextView) appView.findViewById(R.id.shareIconTitle);

                  /* Setting up app icon for the sharing options */
                                Drawable icon = getActivity().getPackageManager().getApplicationIcon(packageName);
                                appImage.setImageDrawable(icon);

                  /* Getting the app name based on package details */

                                String appName = getActivity().getPackageManager().getApplicationLabel(getActivity().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
                                appTextView.setText(appName);
                                appTextView.setTypeface(loadFont(getContext()));

                                // The clicked package is captured in the final packageName, so
                                // each card's listener targets only its own app.
                                appView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        try {
                 /* Click event on card views */
                                            Intent shareIntent = new Intent();
                                            shareIntent.setAction(Intent.ACTION_SEND);

                                            // setPackage sends the intent directly to that app
                                            // with no chooser. The inner catch for
                                            // ActivityNotFoundException lets the tracking call
                                            // below still run.
                                            shareIntent.setPackage(packageName);

                                            // Text layout: shareText, a space, the hashtag, " \n",
                                            // then shareUrl. The same string is built again for
                                            // the clipboard copies.
                                            String shareBody = getString(R.string.shareText) + " " + hashtag + " \n" + getString(R.string.shareUrl);
                    /* Adding some extra too while sharing */
                                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                            shareIntent.setType("image/jpeg");
                                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            try {
                                                startActivity(shareIntent);
                                            } catch (android.content.ActivityNotFoundException ex) {
                                                ex.printStackTrace();
                                            }
                                            AppConfig.trackEvent("Share", "" + packageName, "", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        try {
                                            // Substring matching covers every listed package
                                            // containing "facebook" (katana and orca) or
                                            // "instagram". For these, the text is also copied to
                                            // the clipboard and the toast tells the user it is
                                            // there to paste.
                                            if (packageName != null && (packageName.contains("facebook") || packageName.contains("instagram"))) {
                                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                                ClipData clip = ClipData.newPlainText("may", getString(R.string.shareText) + " " + hashtag + " \n" + getString(R.string.shareUrl));
                                                clipboard.setPrimaryClip(clip);
                                                try {
                                                    Toast.makeText(getActivity(), getString(R.string.text_to_share), Toast.LENGTH_LONG).show();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                shareViews.add(appView);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    /* "Others" card */

                    CardView othersView = (CardView) View.inflate(getContext(), R.layout.share_button_cards, null);
                    LinearLayout othersContainer = (LinearLayout) othersView.findViewById(R.id.cardviewContainer);
                    othersContainer.getLayoutParams().width = cardWidth;
                    othersContainer.getLayoutParams().height = cardHeight;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        othersView.setForeground(getResources().getDrawable(R.drawable.ripple));
                    }
                    ImageView othersImage;
                    TextView othersTextView;

                    othersImage = (ImageView) othersView.findViewById(R.id.shareIconImage);
                    othersTextView = (TextView) othersView.findViewById(R.id.shareIconTitle);

                    othersImage.setImageDrawable(getResources().getDrawable(R.drawable.share_others));

                    othersTextView.setText(R.string.others);

                    othersTextView.setTypeface(loadFont(getContext()));

                    othersView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The clipboard copy happens first in its own try, so a clipboard or
                            // toast failure still lets the chooser open through shareImage.
                            try {
                                try {
                                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("may", getString(R.string.shareText) + " " + hashtag + " \n" + getString(R.string.shareUrl));
                                    clipboard.setPrimaryClip(clip);
                                    try {
                                        Toast.makeText(getActivity(), getString(R.string.text_to_share), Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                shareImage(imageUri);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    shareViews.add(othersView);

                    // Ceiling of the card count divided by 4: 5 cards give 2 rows, 8 give 2, and 9
                    // give 3.
                    int noOfRows = (shareViews.size() % 4 == 0 ? shareViews.size() / 4 : (shareViews.size() / 4) + 1);
                    // cardIndex counts cards placed across all rows and never passes 4, so only one row is
                    // ever added to scrollLayout; later iterations add no empty layouts.
                    for (int i = 0, cardIndex = 0; i < noOfRows; i++) {
                        // only the first row is filled: the first three cards and the last one
                        if (cardIndex >= 4)
                            continue;
                        // Each row spans the full width, wraps its height, and gets the off-white
                        // background with 8-pixel padding.
                        LinearLayout rowLayout = new LinearLayout(getContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        rowLayout.setBackgroundColor(getResources().getColor(R.color.offwhite));
                        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                        rowLayout.setLayoutParams(layoutParams);
                        rowLayout.setPadding(8, 8, 8, 8);
                        scrollLayout.addView(rowLayout);
                        for (int j = 0; j < 4 && cardIndex < 4; j++, cardIndex++) {
                            // Each addView has its own try, so one card that fails to attach does
                            // not stop the rest of the row.
                            try {
                                if (cardIndex == 3)
                                    rowLayout.addView(shareViews.get(shareViews.size() - 1));
                                else
                                    rowLayout.addView(shareViews.get(cardIndex));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        // Runs on every onCreateView call, including when the cached rootView is reused. A host
        // that is not MainActivity lands in the catch, and the ad area then keeps its layout
        // visibility.
        try {
            com.facebook.ads.InterstitialAd facebookAd = ((MainActivity) getActivity()).facebookAd;
            RelativeLayout ad = (RelativeLayout) rootView.findViewById(R.id.ad_unit);

            if (facebookAd != null && facebookAd.isAdLoaded() && !AppConfig.isPremium) {
                // the ad area stays hidden either way
            }
            ad.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A 500 ms countdown with a 1000 ms tick interval fires onFinish about half a second after
        // start. A new timer starts on every onCreateView call.
        new CountDownTimer(500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    // If the splash has not been shown yet, loadSplashConfig(false) runs first,
                    // and the premium dialog appears only when that call reports it did not handle
                    // the moment.
                    if (!((MainActivity) getActivity()).splashShown) {
                        try {
                            boolean handled = ((MainActivity) getActivity()).loadSplashConfig(false);
                            if (!handled) {
                                ((MainActivity) getActivity()).showPremiumDialog();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Random randomGenerator = new Random();
                        // nextInt(2) returns 0 or 1, so after the splash has been shown the
                        // premium dialog appears on about half of the visits.
                        int randomInt = randomGenerator.nextInt(2);
                        if (randomInt == 1) {

                        /* To display custom premium dialog */
                            ((MainActivity) getActivity()).showPremiumDialog();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onResume() {
        // Sets the toolbar title each time the fragment resumes, because another screen may have
        // changed it in the meantime.
        try {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.share_wit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!toastShown) {
            try {
                // The flag is set before the toast is built, so a toast that throws is not retried
                // on the next resume.
                toastShown = true;
                Toast toast = Toast.makeText(getContext(), getString(R.string.image_Saved), Toast.LENGTH_LONG);
                // Gravity.TOP with zero offsets shows the toast at the top of the screen instead
                // of the default bottom position.
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // super.onResume is called last, after the title and toast have been handled.
        super.onResume();
    }


}
