/*
 * Checks MoreGamesActivity both when the stub server answers, filling the list and hiding the
 * spinner, and when nothing is listening, showing the retry image instead.
 */
package com.dalvoto.kyogre_zafiro;

import static com.dalvoto.kyogre_zafiro.ListServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreGamesActivityTest {
    @Rule
    public final ListServer server = new ListServer();

    @Test
    public void listFillsFromServerAndInstallOpensStore() throws Exception {
        server.start();
        MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.more_games_list);
        // Rows arrive from a network thread via the main looper, so the test polls until all three
        // are laid out.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.loading_romlist).getVisibility());

        // Row 1 is the second stub game; its install button opens that game's store page in the
        // Play Store app.
        View row = list.getChildAt(1);
        assertEquals("Word Garden", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.item_install).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.wordgarden", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void serverDownHidesSpinnerAndShowsRetry() {
        // No server.start here, so the list request fails to connect.
        MoreGamesActivity activity = Robolectric.buildActivity(MoreGamesActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.image_more_game).getVisibility() == View.VISIBLE);
        // The spinner must be hidden on failure too, not left running beside the retry image.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_romlist).getVisibility());
    }
}
