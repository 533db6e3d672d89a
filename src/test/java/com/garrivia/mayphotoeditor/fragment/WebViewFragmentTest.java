/*
 * Robolectric tests that open web pages in MainActivity, by tapping the privacy card on the about
 * screen and through handleDeepLink. Each step starts a MainActivity from the intent the previous
 * one started, then reads the URL last loaded into its WebView, the action bar title or the mail
 * intent it starts.
 */
package com.garrivia.mayphotoeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private static MainActivity start(Intent intent) {
        // setup() resumes the activity, and the idle then runs posted work, so the WebView has
        // loaded its URL before anything is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void privacyCardOpensThePageWithTheQueryString() {
        MainActivity about = start(new Intent().putExtra("fragment", "about"));
        about.findViewById(R.id.privacyPolicy).performClick();
        // The privacy card starts another MainActivity; starting it from that intent is what
        // renders the page.
        MainActivity page = start(shadowOf(about).getNextStartedActivity());

        String query = page.appConfig.buildQueryString(page);
        // The query begins with the app name parameter and ends with devtype=p; the query itself
        // is passed as the failure message.
        assertTrue(query, query.startsWith("?appname=com.garrivia.mayphotoeditor&") && query.endsWith("&devtype=p"));
        assertEquals("https://imagetool.example/privacy.php" + query, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("Privacy policy", page.getSupportActionBar().getTitle());
    }

    @Test
    public void queryStringOnlyWithParamsAndFeedbackOpensTheMail() {
        MainActivity home = start(new Intent().putExtra("fragment", "about"));
        // An "openurl2/" link loads the given URL with the query string added; the "openurl/" link
        // below loads its URL unchanged.
        MainActivity.handleDeepLink("imagetool.example/openurl2/https://imagetool.example/page.html", "Page", home);
        MainActivity withParams = start(shadowOf(home).getNextStartedActivity());
        assertEquals("https://imagetool.example/page.html" + home.appConfig.buildQueryString(home), shadowOf((WebView) withParams.findViewById(R.id.webView)).getLastLoadedUrl());
        MainActivity.handleDeepLink("imagetool.example/openurl/https://imagetool.example/help.html#noparams", "Help", home);
        MainActivity page = start(shadowOf(home).getNextStartedActivity());
        assertEquals("https://imagetool.example/help.html#noparams", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        MainActivity.handleDeepLink("imagetool.example/feedback", "", home);
        MainActivity feedback = start(shadowOf(home).getNextStartedActivity());
        // The feedback screen starts a chooser that wraps the mail intent.
        Intent mail = shadowOf(feedback).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello@imagetool.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Feedback", feedback.getSupportActionBar().getTitle());
    }
}
