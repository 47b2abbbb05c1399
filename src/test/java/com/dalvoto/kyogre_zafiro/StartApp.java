package com.dalvoto.kyogre_zafiro;

import static com.dalvoto.kyogre_zafiro.ListServer.waitFor;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app under Robolectric, its host here, as the launcher does, against the
 * list server started by hand (see README), and prints what its pages show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /** Only names the host's networks; the list server is the one started by hand. */
    @Rule
    public final ListServer network = new ListServer();

    /**
     * Makes no assertions; the output is printed.
     */
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView roms = activity.findViewById(R.id.wiki_list);
        // The first row is the built-in game, so more than one row means served ROMs have arrived.
        waitFor(() -> roms.getChildCount() > 1);

        System.out.println("Play page: play button " + (activity.findViewById(R.id.play).isShown() ? "shown" : "hidden"));
        System.out.println("Wiki page:");
        for (int i = 0; i < roms.getChildCount(); i++) {
            View row = roms.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.sub_text)).getText() + ")");
        }
    }
}
