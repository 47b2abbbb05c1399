/*
 * Holds one ROM list entry: display text, icon and download URLs, and the game's name and type.
 * Two entries are equal when their game name and type match. hashCode uses the same two fields, so
 * equal entries behave alike in hash collections and in contains checks.
 */
package com.dalvoto.kyogre_zafiro;

import java.util.Objects;

public class WikiInfo {
    private String title;
    private String sub_text;
    private String icon_url;
    private String game_url;
    private String game_name;
    private String game_type;

    public WikiInfo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubText() {
        return sub_text;
    }

    public void setSubText(String subText) {
        sub_text = subText;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String url) {
        icon_url = url;
    }

    public String getGameUrl() {
        return game_url;
    }

    public void setGameUrl(String url) {
        game_url = url;
    }

    public String getGameName() {
        return game_name;
    }

    public void setGameName(String name) {
        game_name = name;
    }

    public String getGameType() {
        return game_type;
    }

    public void setGameType(String type) {
        game_type = type;
    }

    /**
     * Title, sub text and URLs are ignored. For example, two entries with game_name "a" and
     * game_type "b" are equal even with different titles.
     */
    public boolean equals(Object obj) {
        WikiInfo info = (WikiInfo)obj;
        return this.game_name.equals(info.game_name) && this.game_type.equals(info.game_type);
    }

    public int hashCode() {
        return Objects.hash(game_name, game_type);
    }
}
