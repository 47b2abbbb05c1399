/*
 * Checks that favourites persist across a fresh load of the manager, and that matching ignores the
 * title but needs both game name and type.
 */
package com.dalvoto.kyogre_zafiro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FavouriteGameManagerTest {

    /**
     * Sets the title alongside the two fields matching depends on, so tests can vary it and show
     * it doesn't count.
     */
    private static WikiInfo rom(String title, String name, String type) {
        WikiInfo info = new WikiInfo();
        info.setTitle(title);
        info.setGameName(name);
        info.setGameType(type);
        return info;
    }

    /** Drops the loaded list, so the next getInstance reads the file again. */
    static FavouriteGameManager reloaded() {
        // Reflection reaches the private static field; the name must match the field in
        // FavouriteGameManager.
        ReflectionHelpers.setStaticField(FavouriteGameManager.class, "instance", null);
        return FavouriteGameManager.getInstance();
    }

    @Test
    public void membershipIsByNameAndTypeAndSurvivesReload() {
        reloaded().addFavourite(rom("Sky Racer", "sky_racer.gba", "GBA"));

        FavouriteGameManager favourites = reloaded();
        // A different title still matches, while a changed type or a changed name does not.
        assertTrue(favourites.contains(rom("Another title", "sky_racer.gba", "GBA")));
        assertFalse(favourites.contains(rom("Sky Racer", "sky_racer.gba", "GBC")));
        assertFalse(favourites.contains(rom("Sky Racer", "cave_quest.gba", "GBA")));

        // Removal also goes by equals, so a different title removes the saved entry, and the
        // reload shows the file was rewritten.
        favourites.removeFavourite(rom("Another title", "sky_racer.gba", "GBA"));
        assertFalse(reloaded().contains(rom("Sky Racer", "sky_racer.gba", "GBA")));
    }
}
