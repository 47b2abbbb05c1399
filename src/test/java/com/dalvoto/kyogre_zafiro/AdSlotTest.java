/*
 * Checks, for each of the four list adapters, that one native ad is placed at row 2 and that every
 * game entry still shows once, in order, in the other rows. Each adapter is fed a Gson-built JSON
 * array of n entries and given one or two NativeAd objects, then every row is inflated through
 * getView into a throwaway parent.
 */
package com.dalvoto.kyogre_zafiro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Expected titles "Game 0" to "Game n-1"; the same list feeds json, so input and expected
     * output match exactly.
     */
    private static List<String> titles(int count) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add("Game " + i);
        }
        return titles;
    }

    /**
     * Each entry gets a title, a game_name of the title plus ".gba", and game_type GBA; the same
     * JSON feeds all four adapters.
     */
    private static String json(int count) {
        JsonArray entries = new JsonArray();
        for (String title : titles(count)) {
            JsonObject entry = new JsonObject();
            entry.addProperty("title", title);
            entry.addProperty("game_name", title + ".gba");
            entry.addProperty("game_type", "GBA");
            entries.add(entry);
        }
        return new Gson().toJson(entries);
    }

    /** The titles of all rows; the row at 2 must be the ad. */
    private List<String> rowsAroundAd(BaseAdapter adapter, int titleId) {
        FrameLayout parent = new FrameLayout(context);
        List<String> titles = new ArrayList<>();
        // getCount includes the ad row: 25 entries must give 26 rows for the 25 collected titles
        // to come out whole.
        for (int position = 0; position < adapter.getCount(); position++) {
            View row = adapter.getView(position, null, parent);
            if (position == 2) {
                assertNotNull(row.findViewById(R.id.native_ad_title));
            } else {
                // A row other than 2 that lacks the title view makes findViewById return null and
                // the test fails, so a second ad row anywhere is caught here.
                titles.add(((TextView) row.findViewById(titleId)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void oneAdSitsAtSlotTwoAndEveryEntryShowsOnce() {
        WikiAdapter roms = new WikiAdapter(context, null, null);
        roms.addRoms(json(25));
        roms.addAd(new NativeAd(context, "native"));
        assertEquals(titles(25), rowsAroundAd(roms, R.id.title));

        // One interval of entries, as a search may leave, while two ads are loaded.
        WikiAdapter searched = new WikiAdapter(context, null, null);
        searched.addRoms(json(10));
        searched.addAd(new NativeAd(context, "native"));
        // Two ads are loaded but only one may appear: 10 entries plus one ad row.
        searched.addAd(new NativeAd(context, "native"));
        assertEquals(titles(10), rowsAroundAd(searched, R.id.title));

        MoreGamesAdapter games = new MoreGamesAdapter(context, null);
        games.setGames(json(12));
        games.addAd(new NativeAd(context, "native"));
        assertEquals(titles(12), rowsAroundAd(games, R.id.title));

        MoreGames2Adapter exitGames = new MoreGames2Adapter(context);
        exitGames.setGames(json(12));
        exitGames.addAd(new NativeAd(context, "native"));
        // This adapter's row layout names its title view game_name instead of title.
        assertEquals(titles(12), rowsAroundAd(exitGames, R.id.game_name));
    }
}
