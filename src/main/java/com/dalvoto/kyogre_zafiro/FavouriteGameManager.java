package com.dalvoto.kyogre_zafiro;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite games, kept as a JSON list in a file under external storage: read once, written on
 * each change. Membership is by WikiInfo.equals, that is by game name and type.
 */
public class FavouriteGameManager {
    private static final String FILE_NAME = "favourite_games.json";
    private static FavouriteGameManager instance;
    private final List<WikiInfo> favourites;

    private FavouriteGameManager() {
        List<WikiInfo> saved = new Gson().fromJson(Utils.readFile(FILE_NAME),
                new TypeToken<List<WikiInfo>>() {
                }.getType());
        // Gson returns null for null or empty text, so the list then starts empty.
        favourites = saved == null ? new ArrayList<WikiInfo>() : saved;
    }

    public static synchronized FavouriteGameManager getInstance() {
        if (instance == null) {
            instance = new FavouriteGameManager();
        }
        return instance;
    }

    public boolean contains(WikiInfo info) {
        return favourites.contains(info);
    }

    public void addFavourite(WikiInfo info) {
        // There is no contains check, so adding twice stores two equal entries and one remove
        // drops only the first.
        favourites.add(info);
        save();
    }

    public void removeFavourite(WikiInfo info) {
        favourites.remove(info);
        save();
    }

    /**
     * The whole list is rewritten on every change, not appended.
     */
    private void save() {
        Utils.writeFile(FILE_NAME, new Gson().toJson(favourites));
    }
}
