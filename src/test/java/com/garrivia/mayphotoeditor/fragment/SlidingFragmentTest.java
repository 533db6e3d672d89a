/*
 * A Robolectric test of the sliding effects strip. It starts the strip through BeautifyTest
 * against a ReplacementServer, waits for refreshedUri, and then checks that there is one card per
 * entry in the may_json resource and that tapping a card opens EffectsFragment with that card's
 * code and both photo paths.
 */
package com.garrivia.mayphotoeditor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garrivia.mayphotoeditor.R;
import com.garrivia.mayphotoeditor.activity.BeautifyTest;
import com.garrivia.mayphotoeditor.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import servers.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class SlidingFragmentTest {

    @Test
    public void oneCardPerEffectAndATapOpensEffectsWithItsCode() throws Exception {
        // Uploads are accepted, and the test then waits until the activity's refreshedUri is set.
        ReplacementServer.start().refuseUploads = false;
        File photo = BeautifyTest.photo(400, 320);
        MainActivity main = BeautifyTest.startSliding(photo);
        BeautifyTest.waitFor(() -> main.refreshedUri != null);

        // The expected cards come from the "cards" array in the may_json string resource.
        JSONArray cards = new JSONObject(main.getString(R.string.may_json)).getJSONArray("cards");
        RecyclerView strip = main.findViewById(R.id.slidingRecycler);
        assertEquals(cards.length(), strip.getAdapter().getItemCount());
        View card = strip.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(cards.getJSONObject(1).getString("name"), ((TextView) card.findViewById(R.id.mainText)).getText().toString());

        View loading = main.findViewById(R.id.slidingLoadingView);
        BeautifyTest.tapCard(main, 1);
        // The loading view is shown once a card has been tapped.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Fragment effects = main.getSupportFragmentManager().findFragmentById(R.id.fragment_switch);
        assertTrue(effects instanceof EffectsFragment);
        Bundle args = effects.getArguments();
        assertEquals(cards.getJSONObject(1).getString("code"), args.getString("code"));
        assertEquals(photo.getPath(), args.getString("selectedImageUri"));
        // The arguments hold plain paths, not URI strings.
        assertEquals(main.refreshedUri.getPath(), args.getString("refreshedImageUri"));
    }
}
