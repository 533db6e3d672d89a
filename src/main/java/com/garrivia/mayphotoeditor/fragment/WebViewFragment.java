package com.garrivia.mayphotoeditor.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;

/**
 * An in-app page. Arguments, as MainActivity.handleDeepLink builds them: url, title, params (add
 * AppConfig's query string), referal (the refer-friends page) and feedback (open the support mail).
 */
public class WebViewFragment extends Fragment {
    WebView webView;
    String title = "";

    /**
     * The same mail as the About page's "need help" card.
     */
    void sendFeedbackMail() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"hello@imagetool.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "May Photo editor");
            try {
                startActivity(Intent.createChooser(emailIntent, "Email developer"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
        Bundle args = getArguments();
        String url = args.getString("url", "");
        title = args.getString("title", "");
        try {
            // A url that already has a query gets the app's parameters joined with "&"; one that
            // already carries them (the About pages add them to the link) is loaded as it is.
            if (args.getBoolean("params", false) && !url.isEmpty()) {
                String query = ((MainActivity) getActivity()).appConfig.buildQueryString(getContext());
                if (!url.contains(query.substring(1))) {
                    url += url.contains("?") ? "&" + query.substring(1) : query;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (args.getBoolean("feedback", false)) {
            sendFeedbackMail();
        }
        try {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient());
            if (!url.isEmpty()) {
                webView.loadUrl(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Webview fragment", url, AppConfig.simCountry, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
