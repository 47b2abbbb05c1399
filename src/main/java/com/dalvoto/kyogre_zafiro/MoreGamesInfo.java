/*
 * Holds one game entry as filled by Gson, which sets fields by their names, so the JSON keys must
 * be title, sub_text, icon_url and game_url; that parsing does not go through the setters.
 */
package com.dalvoto.kyogre_zafiro;

public class MoreGamesInfo {

    private String title;
    private String sub_text;
    private String icon_url;
    private String game_url;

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
        this.sub_text = subText;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String iconUrl) {
        this.icon_url = iconUrl;
    }

    public String getGameUrl() {
        return game_url;
    }

    public void setGameUrl(String url) {
        this.game_url = url;
    }
}
