/*
 * Covers the Wiki page inside MainActivity: a built-in entry plus the stub server's ROMs, its
 * offline and failure states, title search with saved searches, favourite hearts, and ROM
 * download, play and cancel. Tests drive real widgets and read row views back by title, so helpers
 * map a title to its row's child views and to the drawable resource those were built from. The
 * activity controller is kept in a field so a test can destroy the activity and start a fresh one.
 * Most steps end in waitFor, since list loads and downloads finish on network threads and reach
 * the view through the main looper.
 */
package com.dalvoto.kyogre_zafiro;

import static com.dalvoto.kyogre_zafiro.ListServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.imagine.BaseActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class WikiFragmentTest {
    /**
     * The built-in entry comes first, then the three stub ROMs in served order.
     */
    private static final List<String> ALL = Arrays.asList("Built-in game", "Sky Racer", "Cave Quest", "Block Drop");

    @Rule
    public final ListServer server = new ListServer();
    /**
     * Set by each start call, so it always refers to the latest activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity startLoaded() throws Exception {
        // Server first, so the list request made when the page opens succeeds.
        server.start();
        MainActivity activity = start();
        waitFor(() -> titles(activity).equals(ALL));
        return activity;
    }

    private static List<String> titles(MainActivity activity) {
        // Only rows currently laid out are read, so this is what the screen shows rather than the
        // adapter's full count.
        ListView list = activity.findViewById(R.id.wiki_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static ImageView button(MainActivity activity, String title, int id) {
        ListView list = activity.findViewById(R.id.wiki_list);
        // The title must be on screen: indexOf gives -1 otherwise, and getChildAt(-1) returns
        // null.
        return (ImageView) list.getChildAt(titles(activity).indexOf(title)).findViewById(id);
    }

    private static int drawable(MainActivity activity, String title, int id) {
        // The shadow reports the resource id the drawable was inflated from, which tells like from
        // like_sel and joystick1 from joystick2.
        return shadowOf(button(activity, title, id).getDrawable()).getCreatedFromResId();
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The search bar's text field. */
    private static AutoCompleteTextView searchField(MainActivity activity) {
        // Takes the search bar's first child as that field.
        return (AutoCompleteTextView) ((ViewGroup) activity.findViewById(R.id.searchBar)).getChildAt(0);
    }

    private static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Test
    public void listShowsBuiltInGameThenEachServedRomOnce() throws Exception {
        MainActivity activity = startLoaded();
        long settled = System.currentTimeMillis() + 1000;
        // Waits an extra second before checking, so a late second load adding duplicate rows would
        // show up.
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(ALL, titles(activity));
        // The adapter's count must match too, so no extra rows hide below the screen.
        assertEquals(ALL.size(), ((ListView) activity.findViewById(R.id.wiki_list)).getCount());
        assertFalse(visible(activity, R.id.loading_romlist));

        // The page's view is built anew, as when its fragment is detached and attached again.
        WikiFragment wiki = (WikiFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // Detach then attach rebuilds the fragment's view while the fragment object lives on, and
        // the new view must fill with the same four rows.
        activity.getSupportFragmentManager().beginTransaction().detach(wiki).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(wiki).commitNow();
        waitFor(() -> titles(activity).equals(ALL));
    }

    @Test
    public void leavingBeforeTheNetworkCheckAnswersCrashesNothing() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread, such as a callback touching the destroyed
        // page.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A fresh latch of 1 holds the server's answer to the network check until countDown.
            server.checkGate = new CountDownLatch(1);
            server.start();
            start();
            // The activity is destroyed while the check is still pending.
            controller.pause().stop().destroy();
            server.checkGate.countDown();
            long settled = System.currentTimeMillis() + 1500;
            // Gives the released check 1.5 seconds to come back before asserting that nothing
            // crashed.
            waitFor(() -> System.currentTimeMillis() > settled);
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Restores the previous handler so later tests report crashes normally.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void offlineIconRetriesOnceServerIsUp() throws Exception {
        // No server yet, so the page shows its offline icon.
        MainActivity activity = start();
        waitFor(() -> visible(activity, R.id.image_more_game));
        server.start();
        // Clicking the icon must retry the network check and the list load now that the server
        // answers.
        activity.findViewById(R.id.image_more_game).performClick();
        waitFor(() -> titles(activity).equals(ALL));
        assertFalse(visible(activity, R.id.image_more_game));
    }

    @Test
    public void failedListShowsRefreshThatReloads() throws Exception {
        // Only the list file answers 500; the network check at the root still succeeds.
        server.failingPath = "/roms.json";
        server.start();
        MainActivity activity = start();
        waitFor(() -> visible(activity, R.id.refresh));
        assertFalse(visible(activity, R.id.loading_romlist));
        // Clearing the failure before clicking lets the retry through.
        server.failingPath = null;
        activity.findViewById(R.id.refresh).performClick();
        waitFor(() -> titles(activity).equals(ALL));
    }

    @Test
    public void searchFiltersByTitleAndKeepsConfirmedSearches() throws Exception {
        MainActivity activity = startLoaded();
        AutoCompleteTextView search = searchField(activity);
        // Mixed case still matches Cave Quest, so the filter ignores case.
        search.setText("cAVE");
        waitFor(() -> titles(activity).equals(Arrays.asList("Cave Quest")));
        search.setText("");
        // Emptying the search restores every row, the built-in entry included.
        waitFor(() -> titles(activity).equals(ALL));

        search.setText("quest");
        // Confirming with the search action is what records the query.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        controller.pause().stop().destroy();
        MainActivity again = start();
        AutoCompleteTextView searchAgain = searchField(again);
        // The new activity's suggestions start with the confirmed query, so it was stored beyond
        // the destroyed activity.
        assertEquals("quest", searchAgain.getAdapter().getItem(0));
    }

    @Test
    public void heartTogglesFavouriteThatSurvivesReload() throws Exception {
        // Forces FavouriteGameManager to read its file afresh, dropping state left by earlier
        // tests.
        FavouriteGameManagerTest.reloaded();
        MainActivity activity = startLoaded();
        assertEquals(R.drawable.like, drawable(activity, "Sky Racer", R.id.item_like));
        button(activity, "Sky Racer", R.id.item_like).performClick();
        waitFor(() -> drawable(activity, "Sky Racer", R.id.item_like) == R.drawable.like_sel);
        button(activity, "Sky Racer", R.id.item_like).performClick();
        waitFor(() -> drawable(activity, "Sky Racer", R.id.item_like) == R.drawable.like);
        // A third click leaves Sky Racer a favourite: added, removed, added again.
        button(activity, "Sky Racer", R.id.item_like).performClick();

        // Dropping the singleton and redrawing the rows makes the hearts come from the saved file
        // alone.
        FavouriteGameManagerTest.reloaded();
        ((BaseAdapter) ((ListView) activity.findViewById(R.id.wiki_list)).getAdapter()).notifyDataSetChanged();
        waitFor(() -> drawable(activity, "Sky Racer", R.id.item_like) == R.drawable.like_sel);
        // Only the toggled ROM is marked, since Cave Quest differs by game name.
        assertEquals(R.drawable.like, drawable(activity, "Cave Quest", R.id.item_like));
    }

    @Test
    public void downloadThenPlayRomAndBuiltInGame() throws Exception {
        MainActivity activity = startLoaded();
        // joystick1 marks a ROM not yet in the ROM folder.
        assertEquals(R.drawable.joystick1, drawable(activity, "Sky Racer", R.id.item_play));
        button(activity, "Sky Racer", R.id.item_play).performClick();
        // Clicking a ROM not yet downloaded opens a progress dialog for the download.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog closes and the icon turns to joystick2 only after the file lands in
        // ALL_FILES/ROMS.
        waitFor(() -> !dialog.isShowing() && drawable(activity, "Sky Racer", R.id.item_play) == R.drawable.joystick2);
        assertTrue(storage("ALL_FILES/ROMS/sky_racer.gba").exists());

        button(activity, "Sky Racer", R.id.item_play).performClick();
        Intent rom = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), rom.getComponent().getClassName());
        // A downloaded ROM is launched by its file name alone.
        assertEquals("sky_racer.gba", rom.getStringExtra("filename"));

        button(activity, "Built-in game", R.id.item_play).performClick();
        Intent builtIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), builtIn.getComponent().getClassName());
        // The built-in entry starts the same activity without a filename.
        assertFalse(builtIn.hasExtra("filename"));
    }

    @Test
    public void cancelClosesDialogAndLeavesNoFile() throws Exception {
        MainActivity activity = startLoaded();
        // Turned on after the list has loaded, so only the ROM body is throttled.
        server.slowDownloads = true;
        button(activity, "Cave Quest", R.id.item_play).performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Waiting for progress above 0 makes the cancel hit a download that is already writing.
        waitFor(() -> dialog.getProgress() > 0);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both the dialog and the temporary file must be gone.
        waitFor(() -> !dialog.isShowing() && !storage("ALL_FILES/downloads/cave_quest.gba").exists());
        assertFalse(storage("ALL_FILES/ROMS/cave_quest.gba").exists());
        // The icon stays joystick1, as the ROM never reached its folder.
        assertEquals(R.drawable.joystick1, drawable(activity, "Cave Quest", R.id.item_play));
    }
}
