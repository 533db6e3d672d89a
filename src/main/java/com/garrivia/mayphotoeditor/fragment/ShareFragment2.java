/*
 * Shows the finished image with a save button, an edit button and a single row of share cards, and
 * shares the image to installed apps or to a system chooser. onCreateView does the full setup once
 * and keeps the inflated view in rootView. That setup reads the image and effect details from the
 * arguments and builds a list of cards: a save card, one card per installed app from a fixed
 * package list, and a final others card, of which four are placed in a row. The preview image is
 * reloaded and sized on every call. The static imageSaved flag links the save card to the save
 * button: once the card sets it, the button skips its save-or-delete dialog and returns straight
 * to ActivityCamera2. The options menu offers a dialog that turns the feature off in shared
 * preferences.
 */
package com.garrivia.mayphotoeditor.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.Display;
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
import com.garrivia.mayphotoeditor.GenericFileProvider;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.ActivityCamera2;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Reads the arguments uri, selectedeffect, selectedImageUri and refreshedImageUri. Only uri is
 * used for the preview and the shares; selectedeffect also feeds the hashtag, and all but uri are
 * passed back to EffectsFragment by the edit button.
 */
public class ShareFragment2 extends Fragment {
    /**
     * Inflated once and then reused by later onCreateView calls, so the card row and the listeners
     * are built only on the first call.
     */
    View rootView;
    LinearLayout scrollLayout;
    /**
     * Parsed from the uri argument. Its path is used to load the preview bitmap, as the file
     * handed to GenericFileProvider for sharing, and as the file removed from the media store.
     */
    public Uri imageUri;
    /**
     * Filled from the default display in onCreateView. A value of 0 means it was not measured, and
     * it is replaced by 1020 before the cards are sized.
     */
    int screenWidth = 0;
    int screenHeight = 0;
    /**
     * Hashtag form of the selectedeffect argument, camel-cased from its underscore-separated
     * parts; it stays empty if the argument is absent.
     */
    String effectName = "";
    AppConfig appConfig;
    boolean shareReady = false;
    /**
     * Suffix for the share caption: the luneTag string, plus " #" and effectName when that is
     * non-empty.
     */
    String shareTag = "";
    /**
     * Static, so every instance shares it. It is reset to false when a view is first built, set to
     * true by the save card, and read by the save button to choose between the dialog and a direct
     * return.
     */
    public static boolean imageSaved = false;
    /**
     * Result of the most recent showInterstitial request, made by either the save button or the
     * save card.
     */
    boolean interstitialShown = false;

    /**
     * Passed back as paths to EffectsFragment by the edit button; both stay null until they are
     * read from the arguments.
     */
    Uri selectedImageUri = null, refreshedImageUri = null;
    /**
     * The raw selectedeffect argument, with its underscores kept (unlike effectName); it is handed
     * to EffectsFragment as its code.
     */
    String selectedEffect = null;

    /**
     * Creates a new Typeface from the asset on each call. Both buttons and every card title call
     * it, so each view gets its own copy.
     */
    public Typeface loadTypeface(Context context) {
        return Typeface
                .createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }

    public ShareFragment2() {
        // Required empty public constructor
    }

    /**
     * Opens the system chooser with only the image stream and the JPEG type, and no caption text;
     * the others card uses it. A failure to start the chooser is printed and ignored.
     */
    public void shareImage(Uri contentUri) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(share, "Share Image"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks PackageManager for the package's info. The NameNotFoundException thrown for an unknown
     * package is the only path to a false result; this check filters the fixed share list.
     */
    public boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename,
                    PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hides action_next and shows turn_off in the host's menu. Each change has its own try because
     * findItem returns null for an item that is not in the menu, and the exception that follows
     * must not stop the other change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.findItem(R.id.action_next).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            menu.findItem(R.id.turn_off).setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the whole screen on the first call; later calls only reload and size the preview, as
     * the rootView check shows. Most steps sit in their own try, so one failed step leaves the
     * rest of the screen usable.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {

        try {
            // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
            // fragment.
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.view_fragment, viewGroup,
                    false);

            // Resets the shared flag for the new image, so the save button shows its dialog again
            // until the save card is tapped.
            imageSaved = false;

            try {
                // Uses the host's AppConfig when the host is MainActivity and has one. A null
                // value or a failed cast both fall back to a new AppConfig built on the activity.
                appConfig = ((MainActivity) getActivity()).appConfig;
                if (appConfig == null)
                    appConfig = new AppConfig(getActivity(), null, null);
            } catch (Exception e) {
                appConfig = new AppConfig(getActivity(), null, null);
            }


            try {
                AppConfig.trackEvent("MayMagic", "View Auto may", "", true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                effectName = getArguments().getString("selectedeffect");

                // Turns an underscore-separated name into camel case. For example, oil_paint_soft
                // splits into oil, paint and soft; the name starts as oil, the first part is
                // skipped because it equals the name, and the others append Paint and Soft to give
                // oilPaintSoft. Any part equal to the name built so far is also skipped, and an
                // empty part makes substring throw, which leaves the name as built up to that
                // point.
                if (effectName != null && effectName.contains("_")) {
                    String[] effects = effectName.split("_");
                    if (effects != null && effects.length > 0) {
                        effectName = effects[0];
                        for (String temp : effects) {
                            if (!effectName.equals(temp))
                                effectName = effectName + temp.substring(0, 1).toUpperCase() + temp.substring(1);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // For example, with effectName oilPaintSoft the tag is the luneTag text followed
                // by " #oilPaintSoft"; with no effect it is the luneTag text alone. The tag goes
                // into every caption below.
                shareTag = getString(R.string.luneTag);
                if (effectName != null && !effectName.isEmpty()) {
                    shareTag = shareTag + " #" + effectName;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                // Everything from here to the end of the card row shares this outer try, so an
                // exception at this point skips both buttons and all the cards. The preview block
                // after it still runs.
                imageUri = Uri.parse(getArguments().getString("uri"));

                // Candidate share targets, in the order their cards are built. Only installed
                // packages get a card, and the row shows at most the first two of those.
                final ArrayList<String> appPackages = new ArrayList<>();
                appPackages.add("com.whatsapp");
                appPackages.add("com.facebook.katana");
                appPackages.add("com.instagram.android");
                appPackages.add("com.facebook.orca");
                appPackages.add("jp.naver.line.android");
                appPackages.add("com.tencent.mm");
                appPackages.add("org.telegram.messenger");
                appPackages.add("com.viber.voip");
                appPackages.add("com.imo.android.imoim");
                appPackages.add("com.snapchat.android");
                appPackages.add("com.google.android.talk");
                appPackages.add("com.skype.raider");
                appPackages.add("com.bbm");
                appPackages.add("com.tumblr");
                appPackages.add("com.twitter.android");
                appPackages.add("kik.android");
                appPackages.add("com.pinterest");
                appPackages.add("com.vkontakte.android");
                appPackages.add("com.yahoo.mobile.client.android.flickr");
                appPackages.add("com.google.android.apps.plus");
                appPackages.add("com.google.android.gm");

                // Judged by their listeners below, button2 works as the save button and button1 as
                // the edit button.
                Button saveButton = (Button) rootView
                        .findViewById(R.id.button2);
                Button editButton = (Button) rootView
                        .findViewById(R.id.button1);
                try {
                    saveButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // While the image is not marked saved, the dialog asks whether to
                                // keep it. Both answers leave for ActivityCamera2, but the delete
                                // answer first removes the file from the media store.
                                if (!imageSaved) {
                                    new AlertDialog.Builder(getContext())
                                            .setCancelable(true)
                                            .setMessage(
                                                    "Do you want to save this image?")
                                            .setNegativeButton(
                                                    R.string.delete,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                // Removes the media store entry for the file at
                                                                // imageUri's path. A failure here is printed, and
                                                                // the tracking and navigation below still run.
                                                                dialog.cancel();
                                                                MainActivity
                                                                        .removeFromMediaStore(
                                                                                getActivity().getContentResolver(),
                                                                                new File(
                                                                                        imageUri.getPath()));
                                                            } catch (Exception e22) {
                                                                e22.printStackTrace();
                                                            }

                                                            try {
                                                                AppConfig
                                                                        .trackEvent(
                                                                                "MayMagic",
                                                                                "dialog",
                                                                                "delete button clicked",
                                                                                false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                // Starts ActivityCamera2 with CLEAR_TOP and NEW_TASK
                                                                // and the extras target none and type gallery. The
                                                                // current activity is finished just before the start
                                                                // call.
                                                                Intent mainIntent = new Intent(
                                                                        getContext(),
                                                                        ActivityCamera2.class);
                                                                mainIntent
                                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                mainIntent
                                                                        .putExtra(
                                                                                "target",
                                                                                "none");
                                                                mainIntent
                                                                        .putExtra(
                                                                                "type",
                                                                                "gallery");
                                                                getActivity().finish();
                                                                startActivity(mainIntent);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    })
                                            .setPositiveButton(
                                                    R.string.save,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            // Does no file work and only returns to
                                                            // ActivityCamera2, with the same flags and extras as
                                                            // the delete answer.
                                                            try {
                                                                Intent mainIntent = new Intent(
                                                                        getContext(),
                                                                        ActivityCamera2.class);
                                                                mainIntent
                                                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                mainIntent
                                                                        .putExtra(
                                                                                "target",
                                                                                "none");
                                                                mainIntent
                                                                        .putExtra(
                                                                                "type",
                                                                                "gallery");
                                                                getActivity().finish();
                                                                startActivity(mainIntent);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            try {
                                                                AppConfig
                                                                        .trackEvent(
                                                                                "MayMagic",
                                                                                "dialog",
                                                                                "save button clicked",
                                                                                false);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).create().show();

                                    // The interstitial is requested as soon as the dialog opens,
                                    // not after a choice. A true result resets
                                    // MainActivity.savesSinceInterstitial to 0.
                                    try {
                                        interstitialShown = ((MainActivity) getActivity())
                                                .showInterstitial();
                                        if (interstitialShown) {
                                            MainActivity.savesSinceInterstitial = 0;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                } else {
                                    // Already marked saved: skips both the dialog and the
                                    // interstitial request and returns straight to ActivityCamera2
                                    // with the same flags and extras as the dialog answers.
                                    try {
                                        Intent mainIntent = new Intent(
                                                getContext(),
                                                ActivityCamera2.class);
                                        mainIntent
                                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mainIntent
                                                .putExtra("target", "none");
                                        mainIntent
                                                .putExtra("type", "gallery");
                                        getActivity().finish();
                                        startActivity(mainIntent);
                                        try {
                                            AppConfig.trackEvent("MayMagic",
                                                    "no dialog",
                                                    "already saved", false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Sets the font only after the listener is attached, inside the same try, so a
                    // failure in either step skips the font.
                    saveButton.setTypeface(loadTypeface(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // An exception on one of these reads leaves the fields after it at their
                    // earlier values. The edit click's own try then absorbs any failure caused by
                    // a null Uri.
                    selectedImageUri = Uri.parse(getArguments().getString("selectedImageUri"));
                    refreshedImageUri = Uri.parse(getArguments().getString("refreshedImageUri"));
                    selectedEffect = getArguments().getString("selectedeffect");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    editButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // Opens the effects screen for the same picture, passing the
                                // refreshed and selected image paths and the raw effect code. It
                                // replaces the fragment in fragment_switch and adds the
                                // transaction to the back stack, so Back returns here.
                                EffectsFragment fragment = new EffectsFragment();
                                Bundle b = new Bundle();
                                b.putString("refreshedImageUri", refreshedImageUri.getPath());
                                b.putString("selectedImageUri", selectedImageUri.getPath());
                                b.putString("code", selectedEffect);
                                fragment.setArguments(b);
                                FragmentTransaction transaction = getActivity()
                                        .getSupportFragmentManager().beginTransaction();
                                transaction.replace(
                                        R.id.fragment_switch,
                                        fragment,
                                        "june effects");
                                transaction.addToBackStack("june effects");
                                transaction.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                    // Same font as the save button, loaded again through loadTypeface.
                    editButton.setTypeface(loadTypeface(getContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The row of cards is added to this container, which also anchors the save card's
                // snackbar.
                scrollLayout = (LinearLayout) rootView
                        .findViewById(R.id.scrollView);

                WindowManager wm = (WindowManager) getActivity()
                        .getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();

                // getSize exists only from API 13. Below that, size stays at 0,0 and the 1020
                // fallbacks apply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(size);
                }

                try {
                    screenWidth = size.x;
                    screenHeight = size.y;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                if (screenWidth == 0) {
                    screenWidth = 1020;
                }
                if (screenHeight == 0) {
                    screenHeight = 1020;
                }

                // Cards take about a quarter of the width and 0.136 of the height. On a 1080 by
                // 1920 screen the width is 1080 / 4.3 = 251 and the height is 1920 * 0.136 = 261;
                // with the 1020 fallbacks they are 237 and 138.
                int cardViewWidth = (int) (screenWidth / 4.3);
                int cardViewHeight = (int) (screenHeight * 0.40 * 0.85 * 0.40);

                // Cards in build order: the save card first, then one per installed app, and the
                // others card last. The row reads its slots from this list.
                final ArrayList<View> viewList = new ArrayList<>();
                CardView cardView = (CardView) View.inflate(getContext(),
                        R.layout.view_button_cards, null);
                LinearLayout container = (LinearLayout) cardView
                        .findViewById(R.id.cardviewContainer);

                // Sizing the inner container rather than the card gives every card the same size,
                // taken from the values above.
                container.getLayoutParams().width = cardViewWidth;
                container.getLayoutParams().height = cardViewHeight;

                // The ripple foreground is set only from API 23; older devices show the card
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    cardView.setForeground(getResources().getDrawable(R.drawable.ripple));
                }

                final ImageView shareIcon = (ImageView) cardView
                        .findViewById(R.id.shareIconImage);
                final TextView shareText = (TextView) cardView
                        .findViewById(R.id.shareIconTitle);
                // Fixed icon and label for the save card; the other cards set theirs from
                // PackageManager or from the share_others drawable.
                shareIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.viewimage));
                shareText.setText(R.string.save_image);
                shareText.setTypeface(loadTypeface(getContext()));
                // Writes no file itself. It tracks the tap, requests an interstitial without
                // resetting the saves counter, shows the saved message, and marks the image saved
                // so the save button later skips its dialog.
                cardView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            AppConfig.trackEvent("MayMagic",
                                    "dialog", "save button card clicked", false);
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        try {
                            interstitialShown = ((MainActivity) getActivity())
                                    .showInterstitial();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            final Snackbar snack = Snackbar.make(
                                    scrollLayout,
                                    R.string.image_Saved,
                                    Snackbar.LENGTH_LONG);
                            try {
                                // Turns the snackbar text white through the support library's
                                // snackbar_text id. If the lookup fails only the colour is lost,
                                // and the snackbar still shows.
                                TextView text = (TextView) snack
                                        .getView()
                                        .findViewById(R.id.snackbar_text);
                                text.setTextColor(Color.WHITE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            snack.show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        try {

                            // Because the flag is static, this also affects any other instance's
                            // save button until a new view resets it.
                            imageSaved = true;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                    }
                });

                // Added first, so it lands in the row's first slot.
                viewList.add(cardView);

                // Walks the package list in order and adds a card only for installed packages; an
                // exception for one package drops only that card.
                for (int i = 0; i < appPackages.size(); i++) {

                    if (isPackageInstalled(appPackages.get(i))) {
                        try {

                            // Copied into a final local so that each card's click listener
                            // captures its own package.
                            final String packageName = appPackages.get(i);

                            // Unlike the save card, this card is found by its cardview id inside
                            // the inflated layout.
                            CardView appCard = (CardView) View.inflate(getContext(),
                                    R.layout.view_button_cards, null)
                                    .findViewById(R.id.cardview);
                            LinearLayout appContainer = (LinearLayout) appCard
                                    .findViewById(R.id.cardviewContainer);
                            appContainer.getLayoutParams().width = cardViewWidth;
                            appContainer.getLayoutParams().height = cardViewHeight;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                appCard.setForeground(getResources().getDrawable(R.drawable.ripple));
                            }
                            final ImageView appIcon = (ImageView) appCard
                                    .findViewById(R.id.shareIconImage);
                            final TextView appTitle = (TextView) appCard
                                    .findViewById(R.id.shareIconTitle);

                            // The icon and label are read from PackageManager for this package. A
                            // NameNotFoundException from either call drops the card through the
                            // catch below.
                            appIcon.setImageDrawable(getActivity()
                                    .getPackageManager().getApplicationIcon(packageName));
                            appTitle.setText(getActivity().getPackageManager()
                                    .getApplicationLabel(
                                            getActivity().getPackageManager()
                                                    .getApplicationInfo(
                                                            packageName,
                                                            PackageManager.GET_META_DATA))
                                    .toString());
                            appTitle.setTypeface(loadTypeface(getContext()));
                            appCard.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Sends straight to this one app. The caption goes in
                                        // EXTRA_TEXT and the image as a content URI from
                                        // GenericFileProvider, under the package name plus
                                        // .my.package.name.provider, which has to match the
                                        // provider's declared authority.
                                        Intent share = new Intent();
                                        share.setAction(Intent.ACTION_SEND);
                                        share.setPackage(packageName);
                                        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareText) + " " + shareTag + " \n" + getString(R.string.shareUrl));
                                        share.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".my.package.name.provider", new File(imageUri.getPath())));
                                        share.setType("image/jpeg");
                                        // Lets the receiving app read the provider's content URI.
                                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Has its own try so that a missing target activity still
                                        // lets the share be tracked below.
                                        try {
                                            startActivity(share);
                                        } catch (ActivityNotFoundException ex) {
                                            ex.printStackTrace();
                                        }
                                        AppConfig.trackEvent("MayMagic", packageName, "", true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // For packages whose name contains facebook or instagram
                                        // (katana, orca and instagram in the list), the caption is
                                        // also copied to the clipboard and a toast is shown, on
                                        // top of the EXTRA_TEXT already sent.
                                        if (packageName != null && (packageName.contains("facebook") || packageName.contains("instagram"))) {
                                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                            ClipData clip = ClipData.newPlainText("may", getString(R.string.shareText) + " " + shareTag + " \n" + getString(R.string.shareUrl));
                                            clipboard.setPrimaryClip(clip);
                                            try {
                                                Toast.makeText(getActivity(), getString(R.string.text_to_share), Toast.LENGTH_LONG).show();
                                            } catch (Exception x) {
                                                x.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                            // White background, matching the row it is added to.
                            appCard.setBackgroundColor(getResources().getColor(R.color.white));
                            viewList.add(appCard);

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Always added as the last card, which the row places in its fourth slot.
                CardView othersCard = (CardView) View.inflate(getContext(),
                        R.layout.view_button_cards, null);
                LinearLayout othersContainer = (LinearLayout) othersCard
                        .findViewById(R.id.cardviewContainer);
                othersContainer.getLayoutParams().width = cardViewWidth;
                othersContainer.getLayoutParams().height = cardViewHeight;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    othersCard.setForeground(getResources().getDrawable(R.drawable.ripple));
                }
                final ImageView othersIcon = (ImageView) othersCard
                        .findViewById(R.id.shareIconImage);
                final TextView othersTitle = (TextView) othersCard
                        .findViewById(R.id.shareIconTitle);
                othersIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.share_others));
                othersTitle.setText(R.string.others);
                othersTitle.setTypeface(loadTypeface(getContext()));

                // Copies the caption to the clipboard and shows a toast, then tracks the tap and
                // opens the chooser through shareImage, which carries only the image, using the
                // same provider URI as the app cards.
                othersCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("may", getString(R.string.shareText) + " " + shareTag + " \n" + getString(R.string.shareUrl));
                            clipboard.setPrimaryClip(clip);
                            try {
                                Toast.makeText(getActivity(), getString(R.string.text_to_share), Toast.LENGTH_LONG).show();
                            } catch (Exception x) {
                                x.printStackTrace();
                            }
                        } catch (Exception x) {
                            x.printStackTrace();
                        }
                        try {
                            AppConfig.trackEvent("MayMagic", "others share button", "", true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            shareImage(GenericFileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".my.package.name.provider", new File(imageUri.getPath())));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                othersCard.setBackgroundColor(getResources().getColor(R.color.white));
                viewList.add(othersCard);
                // Only four slots are filled. For example, with four installed apps the list holds
                // six cards (save, four apps, others), and the row shows save, the first two apps
                // and others.
                int NUM_OF_COL = 4;
                int NUM_OF_ROW = (viewList.size() % NUM_OF_COL == 0) ? (viewList
                        .size()) : (viewList.size());
                NUM_OF_ROW = NUM_OF_ROW / NUM_OF_COL;
                int index = 0;
                // Only a single row of cards is shown
                for (int i = 0; i < 1; i++) {
                    try {
                        // index is 0 on this single pass, so the check always passes.
                        if (index < NUM_OF_COL) {
                            LinearLayout rowLayout = new LinearLayout(
                                    getContext());
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1.0f);
                            rowLayout.setBackgroundColor(getResources().getColor(
                                    R.color.white));
                            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                            rowLayout.setLayoutParams(rowParams);
                            // Padding values are in pixels, not dp.
                            rowLayout.setPadding(8, 8, 8, 8);
                            scrollLayout.addView(rowLayout);
                            // Each add has its own try, so when a slot fails (for example when the
                            // list holds fewer than four cards), that slot stays empty, index
                            // still advances, and the loop continues.
                            for (int j = 0; j < NUM_OF_COL; j++) {
                                try {
                                    // The fourth slot always shows the last ("others") card
                                    if (index == 3) {
                                        rowLayout.addView(viewList
                                                .get(viewList.size() - 1));
                                    } else {
                                        rowLayout.addView(viewList.get(index));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                index++;
                            }
                        } else
                            break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Runs on every onCreateView, including when rootView is reused. It loads the bitmap for
        // imageUri through the content resolver and sizes its container.
        try {
            {
                ImageView imageView = (ImageView) rootView
                        .findViewById(R.id.imageViewView);
                LinearLayout imagelayout = (LinearLayout) rootView.findViewById(R.id.linimageViewView);
                imageView.setImageBitmap(MediaStore.Images.Media
                        .getBitmap(getActivity().getContentResolver(), imageUri));
                // screen_type is a resource string, so this branch follows the resources chosen
                // for the device. Phones get a square the full screen width; otherwise the square
                // is width / 1.3 and centred, for example 1536 / 1.3 = 1181 pixels.
                if (getString(R.string.screen_type).equals("phone")) {
                    RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) imagelayout.getLayoutParams();
                    parms.width = screenWidth;
                    parms.height = screenWidth;
                    imagelayout.setLayoutParams(parms);
                } else {
                    RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) imagelayout.getLayoutParams();
                    parms.width = (int) (screenWidth / 1.3);
                    parms.height = (int) (screenWidth / 1.3);
                    parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    imagelayout.setLayoutParams(parms);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only turn_off is handled here; every item, turn_off included, is still passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.turn_off) {
            try {
                // The negative button, labelled turn_off, writes autoMayBool as false to the
                // shared preferences named after the package; the positive cancel button only
                // closes the dialog.
                new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setMessage("Do you want to TURN OFF this feature?")
                        .setNegativeButton(
                                R.string.turn_off,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        try {
                                            AppConfig.trackEvent("MayMagic", "Turn off Auto may", "", true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // apply updates the in-memory preferences at once and
                                            // writes to disk in the background; the dialog is
                                            // cancelled after the edit is made.
                                            getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("autoMayBool", false).apply();

                                            dialog.cancel();
                                        } catch (Exception x) {
                                            x.printStackTrace();
                                        }
                                    }
                                })
                        .setPositiveButton(
                                R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        try {
                                            dialog.cancel();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).create().show();
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the action bar title, then asks the host to load its splash config if it has not shown
     * the splash yet. The title change is guarded but the splashShown check is not, so the host
     * must be MainActivity.
     */
    @Override
    public void onResume() {

        try {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle("May");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!((MainActivity) getActivity()).splashShown) {
            try {
                ((MainActivity) getActivity()).loadSplashConfig(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Called last, after the host's title and splash updates.
        super.onResume();
    }

}
