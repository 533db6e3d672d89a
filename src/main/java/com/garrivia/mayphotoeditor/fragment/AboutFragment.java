/*
 * Builds and wires the About screen. The first onCreateView inflates the layout, resolves an
 * AppConfig from the host activity, and applies an asset font to the text rows. It then attaches
 * click handlers to each card that open social pages, an email chooser, deep links through
 * MainActivity, or the premium dialog. The inflated view is cached in rootView, so later calls
 * return it and skip all setup. Most steps sit in their own try/catch that only prints the stack
 * trace, so one failing row does not stop the rest. The auto toggle lives both in autoMayOn and in
 * the app's private SharedPreferences under the key autoMayBool.
 */
package com.garrivia.mayphotoeditor.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

public class AboutFragment extends Fragment {
    /**
     * Cached layout. It is non-null after the first onCreateView, so later calls reuse it instead
     * of inflating and wiring handlers again.
     */
    View rootView;
    /**
     * Read by the privacy and terms handlers to build their query string. It is assigned in
     * onCreateView before any handler is attached.
     */
    AppConfig appConfig;
    /**
     * In-memory copy of the autoMayBool preference. It starts true, matching the default used when
     * reading the preference, and only the autoMay card's handler flips it after setup.
     */
    Boolean autoMayOn = true;

    /**
     * Tries the Instagram app first by pinning the view intent to its package. If that fails, it
     * falls back to an unpinned intent for the web profile, which any browser can handle.
     */
    public void openInstagram() {
        try {
            Uri appUri = Uri.parse("http://instagram.com/_u/imagetool_page");
            Intent appIntent = new Intent(Intent.ACTION_VIEW, appUri);

            // Pinning the package makes startActivity throw ActivityNotFoundException when the app
            // is absent, and that exception is what selects the web fallback below.
            appIntent.setPackage("com.instagram.android");

            try {
                startActivity(appIntent);
            } catch (android.content.ActivityNotFoundException anfe) {
                try {
                    Uri webUri = Uri.parse("http://instagram.com/imagetool_page");
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(webIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks a URL form based on whether the Facebook app is installed and how new it is, then
     * starts a single ACTION_VIEW intent. Any failure, including no activity for the chosen URL,
     * is only logged.
     */
    public void openFacebook(Context context) {
        try {
            String facebookUrl = "https://www.facebook.com/imagetool_page";
            String facebookID = "imagetool_page";
            String urlToUse;
            PackageManager packageManager = context.getPackageManager();
            try {
                // getPackageInfo throws NameNotFoundException when the app is not installed, which
                // leaves the plain web URL as urlToUse.
                int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
                // For example, a versionCode of 3002850 or higher wraps the web URL in the
                // facewebmodal form, while 3002849 falls to the page form built from the page ID.
                if (versionCode >= 3002850) { // newer versions of fb app
                    urlToUse = "fb://facewebmodal/f?href=" + facebookUrl;
                } else { // older versions of fb app
                    urlToUse = "fb://page/" + facebookID;
                }
            } catch (PackageManager.NameNotFoundException e) {
                urlToUse = facebookUrl; //normal web url
            }

            Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
            facebookIntent.setData(Uri.parse(urlToUse));
            startActivity(facebookIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a fresh Typeface from the asset on each call. onCreateView calls it once per styled
     * TextView, so every view gets its own instance.
     */
    public Typeface loadTypeface(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All setup, including the tracking event and handler wiring, runs only on the first call,
        // while rootView is still null.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.about_fragment, container, false);
            try {
                // The cast throws if the host is not a MainActivity; that case and a null
                // appConfig both fall back to a fresh AppConfig, so appConfig is never null for
                // the click handlers below.
                appConfig = ((MainActivity) getActivity()).appConfig;
                if (appConfig == null) {
                    appConfig = new AppConfig(getActivity(), null, null);
                }
            } catch (Exception e) {
                appConfig = new AppConfig(getActivity(), null, null);
            }

            final CardView ShareApp = (CardView) rootView.findViewById(R.id.tellFriendRelative);
            final CardView privacyPolicy = (CardView) rootView.findViewById(R.id.privacyPolicy);
            final CardView termsOfUse = (CardView) rootView.findViewById(R.id.TermsOfUse);
            final CardView instaRela = (CardView) rootView.findViewById(R.id.InstagramRelative);
            final CardView RateApp = (CardView) rootView.findViewById(R.id.RateApp);
            final CardView NeedHelpRelative = (CardView) rootView.findViewById(R.id.NeedHelpRelative);
            final CardView moreappsRelative = (CardView) rootView.findViewById(R.id.moreappsRelative);
            final CardView fbShare = (CardView) rootView.findViewById(R.id.fbShare);
            final CardView premium = (CardView) rootView.findViewById(R.id.RemoveAds);
            final CardView autoMay = (CardView) rootView.findViewById(R.id.autoMay);
            CardView highQuality;
            // Looked up separately so that a failure leaves highQuality as null instead of
            // aborting setup. findViewById also returns null when the id is not in this layout.
            try {
                highQuality = (CardView) rootView.findViewById(R.id.highquality);
            } catch (Exception e) {
                e.printStackTrace();
                highQuality = null;
            }
            try {
                // Reads this app's own versionName. For example, a versionName of 1.4 produces the
                // label "Version 1.4".
                String version = "Version " + getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
                TextView versionView = ((TextView) rootView.findViewById(R.id.version));
                versionView.setText(version);
                versionView.setTypeface(loadTypeface(getContext()));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                ((TextView) rootView.findViewById(R.id.privacyPolicyText1)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.TermsOfUseText1)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.text1)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.fbSharetext1)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.text2)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.textTag)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.text5)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.text3)).setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.text4)).setTypeface(loadTypeface(getContext()));
                // Kept in a local variable so the premium check below can replace this row's text
                // after styling it.
                TextView text = (TextView) rootView.findViewById(R.id.RemoveAdsText);
                text.setTypeface(loadTypeface(getContext()));
                ((TextView) rootView.findViewById(R.id.autoMayText)).setTypeface(loadTypeface(getContext()));

                try {
                    // Premium users see the premium label instead of the remove-ads text. The same
                    // static flag later decides whether this card gets a click handler at all.
                    if (AppConfig.isPremium) {
                        text.setText(getString(R.string.premium_user));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ((ImageView) rootView.findViewById(R.id.RemoveAdsImg1)).setImageResource(R.drawable.premium_crown);
            } catch (Exception e) {
                e.printStackTrace();
            }


            // The header image opens a deep link through MainActivity, titled with the privacy
            // string, and then logs a tracking event. The two calls are in separate try blocks, so
            // a failed link is still tracked.
            try {
                ((ImageView) rootView.findViewById(R.id.imageView3)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            MainActivity.handleDeepLink("http://imagetool.example/openurlexternally/https://imagetool.example", getString(R.string.privacy), getActivity());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            AppConfig.trackEvent("About fragment", "hero image", AppConfig.simCountry, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Ripple foregrounds are applied only on API 21 and above; older devices keep the
            // cards as inflated. The two-argument getDrawable used for RateApp and fbShare needs
            // API 21, which this guard also covers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    privacyPolicy.setForeground(getResources().getDrawable(R.drawable.ripple));
                    termsOfUse.setForeground(getResources().getDrawable(R.drawable.ripple));
                    ShareApp.setForeground(getResources().getDrawable(R.drawable.ripple));
                    instaRela.setForeground(getResources().getDrawable(R.drawable.ripple));
                    NeedHelpRelative.setForeground(getResources().getDrawable(R.drawable.ripple));
                    moreappsRelative.setForeground(getResources().getDrawable(R.drawable.ripple));
                    RateApp.setForeground(getResources().getDrawable(R.drawable.ripple, null));

                    fbShare.setForeground(getResources().getDrawable(R.drawable.ripple, null));
                    premium.setForeground(getResources().getDrawable(R.drawable.ripple));

                    // The inner try blocks catch only Resources.NotFoundException. Any other
                    // exception falls to the outer catch and skips the remaining foreground calls.
                    try {
                        autoMay.setForeground(getResources().getDrawable(R.drawable.ripple));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }

                    try {
                        highQuality.setForeground(getResources().getDrawable(R.drawable.ripple));
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Because this sits inside the rootView guard, the "started" event is logged once per
            // inflation, not each time the view is shown.
            try {
                AppConfig.trackEvent("About fragment", "started", AppConfig.simCountry, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Reads the saved toggle from the preference file named after the package,
                // defaulting to true. The label is changed only when the stored value is off, so
                // the on state relies on the label text as inflated.
                autoMayOn = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE).getBoolean("autoMayBool", true);
                if (!autoMayOn) {
                    ((TextView) rootView.findViewById(R.id.autoMayarrow)).setText(R.string.off);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each tap flips autoMayOn, sets the label to match, and writes the new value back
            // with apply, which commits asynchronously. The next inflation reads this stored value
            // back into the field.
            autoMay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences mSharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);

                    if (autoMayOn) {
                        autoMayOn = false;
                        ((TextView) rootView.findViewById(R.id.autoMayarrow)).setText(R.string.off);
                    } else {
                        autoMayOn = true;
                        ((TextView) rootView.findViewById(R.id.autoMayarrow)).setText(R.string.on);
                    }
                    mSharedPreferences.edit().putBoolean("autoMayBool", autoMayOn).apply();
                }
            });

            // The shared text is the enjoy string followed directly by the share URL string, with
            // nothing inserted between them.
            ShareApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.shareApp(getActivity(), getActivity().getString(R.string.enjoy) + getString(R.string.shareUrl));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("About fragment", "tell friends", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // This check runs once, at inflation. Non-premium users get a handler on the premium
            // card, premium users get none, and the cached view keeps whichever state it had even
            // if the flag changes later.
            if (!AppConfig.isPremium) {
                premium.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast throws if the host is not a MainActivity; that exception is
                        // caught and only logged, so the tap does nothing but track.
                        try {
                            ((MainActivity) getActivity()).showPremiumDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            AppConfig.trackEvent("About fragment", "remove ads", AppConfig.simCountry, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            privacyPolicy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String title = getString(R.string.privacy);
                        // The query string from appConfig is appended after the page path, so
                        // appConfig must be set before any click.
                        MainActivity.handleDeepLink("http://imagetool.example/openurl/https://imagetool.example/privacy.php" + appConfig.buildQueryString(getContext()), title, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("About fragment", "privacy", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Same pattern as the privacy card: the terms page path plus appConfig's query string,
            // opened with the terms title and followed by its own tracking event.
            termsOfUse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        String title = getString(R.string.terms);
                        MainActivity.handleDeepLink("http://imagetool.example/openurl/https://imagetool.example/terms.php" + appConfig.buildQueryString(getContext()), title, getActivity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        AppConfig.trackEvent("About fragment", "Terms of use", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // openInstagram already catches its own exceptions. The outer try keeps the tracking
            // call independent of it either way.
            instaRela.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        openInstagram();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        AppConfig.trackEvent("About fragment", "Instagram", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            NeedHelpRelative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A send intent typed message/rfc822 carries the recipient array and a
                        // fixed subject. If starting the chooser throws ActivityNotFoundException,
                        // a short toast is shown instead.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"hello@imagetool.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "May Photo editor");
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Email developer"));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                        // Tracking runs after the chooser attempt whether it succeeded or fell
                        // back to the toast, because the ActivityNotFoundException is handled just
                        // above.
                        try {
                            AppConfig.trackEvent("About fragment", "Email developer", AppConfig.simCountry, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Unlike the privacy and terms cards, this handler passes the fragment's context
            // rather than the activity to handleDeepLink, along with a fixed title.
            RateApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        MainActivity.handleDeepLink("imagetool.example/review", "Review app", getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("About fragment", "Rate app", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            moreappsRelative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens a store listing link through handleDeepLink using the fragment's
                        // context, and then logs a separate "More apps" event.
                        MainActivity.handleDeepLink("imagetool.example/openurlexternally/https://play.google.com/store/apps/developer?id=Example+Studio", "Review app", getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        AppConfig.trackEvent("About fragment", "More apps", AppConfig.simCountry, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Unlike the other cards, the Facebook card logs no tracking event and only calls
            // openFacebook with the fragment's context.
            fbShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        openFacebook(getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // getRealMetrics exists from API 17 and reports the full display, including system
                // bars. Earlier versions use getMetrics, which reports the app's usable area.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
                } else {
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                }
                int height = displaymetrics.heightPixels;
                int width = displaymetrics.widthPixels;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every call after the first returns this same cached view instance without re-running any
        // of the setup above.
        return rootView;
    }
}
