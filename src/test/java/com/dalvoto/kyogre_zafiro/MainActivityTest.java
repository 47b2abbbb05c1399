/*
 * Exercises MainActivity as the launcher: its pager pages and menu, the Play button with no ad
 * loaded, and the back-press dialog filled from the stub games list. Each test builds the activity
 * through Robolectric's full setup and reads started activities from its shadow. waitFor is used
 * where results come back from network threads through the main looper.
 */
package com.dalvoto.kyogre_zafiro;

import static com.dalvoto.kyogre_zafiro.ListServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.imagine.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final ListServer server = new ListServer();

    private static MainActivity start() {
        // setup runs create, start and resume and makes the view visible, so pager pages and the
        // menu already exist.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void showsPlayAndWikiPagesAndMenuOpensMoreGames() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals("Play", pager.getAdapter().getPageTitle(0));
        assertEquals("Wiki", pager.getAdapter().getPageTitle(1));
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        // Both pages must have views, which the ViewPager builds for the current page and its
        // neighbour.
        assertTrue(pages.stream().anyMatch(page -> page instanceof PlayFragment && page.getView() != null));
        assertTrue(pages.stream().anyMatch(page -> page instanceof WikiFragment && page.getView() != null));

        shadowOf(activity).clickMenuItem(R.id.more_games);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MoreGamesActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void playWithNoAdLoadedStartsBuiltInGame() {
        MainActivity activity = start();
        activity.findViewById(R.id.play).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // No server is started here, and the built-in game starts without a filename extra.
        assertEquals(BaseActivity.class.getName(), intent.getComponent().getClassName());
        assertFalse(intent.hasExtra("filename"));
    }

    @Test
    public void backListsServedGamesToOpenInStoreOrExit() throws Exception {
        // Started before the activity, so its list request in onCreate succeeds.
        server.start();
        MainActivity activity = start();
        // The dialog opens before the list has arrived; waitFor then lets the posted setGames fill
        // it in place.
        activity.onBackPressed();
        ListView games = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Three rows come from the stub games list.
        waitFor(() -> games.getChildCount() == 3);
        assertEquals("Tiny Chef", ((TextView) games.getChildAt(2).findViewById(R.id.game_name)).getText().toString());

        // Position 2 is the third game, so the store link must be Tiny Chef's.
        games.performItemClick(games.getChildAt(2), 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.tinychef", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());

        // A second back press builds a new dialog, whose positive Exit button finishes the
        // activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);
    }
}
