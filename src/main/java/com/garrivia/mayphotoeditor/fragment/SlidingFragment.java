package com.garrivia.mayphotoeditor.fragment;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garrivia.mayphotoeditor.AppConfig;
import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.MainActivity;
import com.garrivia.mayphotoeditor.adapter.PhotoItem;
import com.garrivia.mayphotoeditor.adapter.SlidingAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The effect cards for the picked photo: a horizontal strip with one card per entry of
 * R.string.may_json. A tap is handled by SlidingAdapter, which shows loadingView and opens
 * EffectsFragment with the card's code.
 */
public class SlidingFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    View loadingView;
    ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

    /**
     * Gradient colours of the cards' text areas, centre and edge, taken in turn.
     */
    static final String[][] CARD_COLOURS = {
            {"#7E57C2", "#311B92"},
            {"#EF5350", "#B71C1C"},
            {"#FFA726", "#E65100"},
            {"#5C6BC0", "#1A237E"},
            {"#26A69A", "#004D40"},
            {"#66BB6A", "#1B5E20"},
            {"#EC407A", "#880E4F"},
            {"#29B6F6", "#01579B"}
    };

    /**
     * One item per card of may_json: the code is the item's name, the display name its title. A
     * card without a code is left out, as it has no drawable to show.
     */
    ArrayList<PhotoItem> buildItems() {
        ArrayList<PhotoItem> list = new ArrayList<PhotoItem>();
        String appName = "";
        try {
            appName = getString(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray cards = new JSONObject(getString(R.string.may_json)).getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                try {
                    JSONObject card = cards.getJSONObject(i);
                    String code = card.optString("code", "");
                    if (code.isEmpty()) {
                        continue;
                    }
                    String[] colours = CARD_COLOURS[list.size() % CARD_COLOURS.length];
                    list.add(new PhotoItem(code, card.optString("name", code), appName, "", colours[0], colours[1]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    Typeface loadTypeface(String asset) {
        try {
            return Typeface.createFromAsset(getActivity().getAssets(), asset);
        } catch (Exception e) {
            e.printStackTrace();
            return Typeface.DEFAULT;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_sliding, container, false);
        recyclerView = rootView.findViewById(R.id.slidingRecycler);
        loadingView = rootView.findViewById(R.id.slidingLoadingView);
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        items = buildItems();

        int screenWidth = 720;
        float density = 2f;
        try {
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            screenWidth = displaymetrics.widthPixels;
            density = displaymetrics.density;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A card takes 70% of the width, so the next one peeks in and shows the strip slides.
        // Below the square image sits a text area 72 dp high.
        int itemWidth = (int) (screenWidth * 0.7f);
        int itemHeight = itemWidth + (int) (72 * density);
        int margin = (int) (16 * density);
        int spacing = (int) (8 * density);

        // The adapter animates taps only on devices with more memory than 100 MB per app, as
        // EffectsFragment does.
        int memoryClass = 0;
        try {
            memoryClass = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            SlidingAdapter adapter = new SlidingAdapter(
                    items,
                    itemHeight,
                    itemWidth,
                    margin,
                    spacing,
                    null,
                    loadTypeface("Roboto-Light.ttf"),
                    loadTypeface("Roboto-Regular.ttf"),
                    false,
                    memoryClass,
                    getResources(),
                    getActivity().getPackageName(),
                    getActivity(),
                    null,
                    loadingView,
                    true);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppConfig.trackEvent("Sliding page", "started", AppConfig.simCountry, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the effects page, the cards are usable again.
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
