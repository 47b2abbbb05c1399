/*
 * Feeds a ListView with game entries and interleaves Facebook native ad views among them.
 * mOrigWikiList holds every loaded entry and mWikiList the currently shown, possibly filtered,
 * subset. resetList seeds both with a default game built from resources, addRoms appends entries
 * parsed from JSON, and searchRom rebuilds the shown subset by title. addAd turns each native ad
 * into a ready view in mAdViews. getCount, getItem and getView then map positions so that ad k
 * sits at position k*nativeAdsInterval + nativeAdIndex. Play and like buttons carry the mWikiList
 * index as their tag, so the caller's listeners can resolve the entry through getWikiInfo.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAd;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class WikiAdapter extends BaseAdapter {
    private Context mContext;
    private final String TAG = "WikiAdapter";
    private LayoutInflater inflater;
    private View.OnClickListener mOnPlayClickListener;
    private View.OnClickListener mOnLikeClickListener;
    private List<WikiInfo> mWikiList;
    /**
     * Full unfiltered list; searchRom always filters from here so a narrower search can be undone.
     */
    private List<WikiInfo> mOrigWikiList;

    /**
     * Pre-inflated ad rows in arrival order; entry k fills the ad slot of group k.
     */
    private List<View> mAdViews;

    /**
     * Offset of the ad slot within each group; with an interval of 10, ads land at positions 2,
     * 12, 22 and so on.
     */
    private int nativeAdIndex = 2;
    /**
     * Read from a string resource; it must parse as a positive integer, since getCount, getItem
     * and getView divide by it.
     */
    private int nativeAdsInterval;
    /**
     * Always the first entry after resetList; its type marks it as playable without a ROM file.
     */
    private WikiInfo mDefaultGame;

    WikiAdapter(Context context, View.OnClickListener playListener, View.OnClickListener likeListener) {
        this.mContext = context;
        mOnPlayClickListener = playListener;
        mOnLikeClickListener = likeListener;
        this.mWikiList = new ArrayList<>();
        this.mOrigWikiList = new ArrayList<>();

        mDefaultGame = new WikiInfo();
        mDefaultGame.setTitle(mContext.getResources().getString(R.string.default_game_title));
        mDefaultGame.setGameType(mContext.getResources().getString(R.string.default_game_type));
        mDefaultGame.setGameName(mContext.getResources().getString(R.string.default_game_name));
        mDefaultGame.setIconUrl(mContext.getResources().getString(R.string.default_icon_url));

        mAdViews = new ArrayList<>();

        nativeAdsInterval = Integer.parseInt(mContext.getResources().getString(R.string.rom_list_ads_int));
    }


    void resetList() {
        this.mWikiList.clear();
        this.mOrigWikiList.clear();
        this.mWikiList.add(mDefaultGame);
        this.mOrigWikiList.add(mDefaultGame);
        this.notifyDataSetChanged();
    }

    /**
     * Entries added before a parse error stay in both lists, and the list is refreshed either way.
     */
    void addRoms(String romList) {
        if (romList.equals("")) {
            return;
        }
        try {
            JsonArray jsonArray = new JsonParser().parse(romList).getAsJsonArray();
            Log.d(TAG, "add " + jsonArray.size() + " roms");
            Gson gson = new Gson();
            for (JsonElement jsonElement : jsonArray) {
                WikiInfo rom = gson.fromJson(jsonElement, WikiInfo.class);
                this.mWikiList.add(rom);
                this.mOrigWikiList.add(rom);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Case-insensitive substring match on titles; an empty string matches every entry.
     */
    void searchRom(String str) {
        this.mWikiList.clear();
        for (WikiInfo element : this.mOrigWikiList) {
            String title = element.getTitle().toLowerCase(); // Wiki's title to be match
            if (title.contains(str.toLowerCase())) {
                Log.d(TAG, "search " + str + " from " + title);
                this.mWikiList.add(element);
            }
        }
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // Ads shown are capped at size/interval + 1. With 25 games and interval 10, at most 3 ads
        // are shown, giving 28 rows. The last one is dropped when too few games come before its
        // slot, as with exactly 10 games.
        int ads_num = mWikiList.size() / nativeAdsInterval + 1;
        // With 10 games and interval 10, ads_num starts at 2, and (2-1)*9+2 = 11 > 10 lowers it to
        // 1.
        if((ads_num - 1) * (nativeAdsInterval - 1) + nativeAdIndex > mWikiList.size())
            ads_num--;
        // Lists with fewer entries than nativeAdIndex, such as 0 or 1 games, get no ad rows at
        // all.
        if( mWikiList.size() < nativeAdIndex)
            return mWikiList.size(); //not include ads when the list is too short

        // Adds whichever is smaller: the number of ads loaded or the number of slots allowed.
        if(mAdViews.size() > ads_num)
            return mWikiList.size() + ads_num;
        else
            return mWikiList.size() + mAdViews.size();
    }

    @Override
    public Object getItem(int position) {
        // An ad slot returns its ad View only when that group's ad is loaded. Every other position
        // indexes mWikiList directly by position.
        if(position % nativeAdsInterval == nativeAdIndex) {
            if(position/nativeAdsInterval >= mAdViews.size()){
                return mWikiList.get(position);
            }
            return mAdViews.get(position/nativeAdsInterval);
        }else {
            return mWikiList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Splits the position into an ad group and an offset. With interval 10 and two ads loaded,
        // position 15 gives group 1 and offset 5. It maps to 15 - 1 = 14, minus one for the ad in
        // this group, so item 13. Position 22 has no third ad and maps to item 20.
        int ad_group_index = position/nativeAdsInterval;
        int ad_item_index = position%nativeAdsInterval;
        int item_index = position;
        if(ad_item_index == nativeAdIndex && mAdViews.size() > ad_group_index)
            return mAdViews.get(ad_group_index);
        //do not count ad positions in the item index
        if(ad_group_index > mAdViews.size()){
            // Past the last loaded ad, every loaded ad precedes the position, so their total count
            // is subtracted.
            item_index = position - mAdViews.size();
        }else {
            item_index = position - ad_group_index;
        }

        if(ad_item_index >= nativeAdIndex && (mAdViews.size() > ad_group_index))
            --item_index;

        //ad only, no other data
        if(mWikiList.size() == 0)
            return mAdViews.get(0);
        Log.d(TAG, "ADTEST position:"+ item_index);
        ViewHolder holder = null;
        if (convertView == null) {
                holder = new ViewHolder();
                // The inflater is set here, or in addAd, before any recycled view can reach the
                // reinflation below.
                this.inflater = LayoutInflater.from(this.mContext);
                convertView = this.inflater.inflate(R.layout.wiki_item_layout, null, true);
                holder.text_title = convertView.findViewById(R.id.title);
                holder.item_play = convertView.findViewById(R.id.item_play);
                holder.item_icon = convertView.findViewById(R.id.item_icon);
                holder.sub_text = convertView.findViewById(R.id.sub_text);
                holder.item_like = convertView.findViewById(R.id.item_like);
                convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

            // A recycled view whose tag is null gets a fresh row inflated instead of being reused.
            if (holder == null) {
                holder = new ViewHolder();
                convertView = this.inflater.inflate(R.layout.wiki_item_layout, null, true);
                holder.text_title = convertView.findViewById(R.id.title);
                holder.item_play = convertView.findViewById(R.id.item_play);
                holder.item_icon = convertView.findViewById(R.id.item_icon);
                holder.sub_text = convertView.findViewById(R.id.sub_text);
                holder.item_like = convertView.findViewById(R.id.item_like);
                convertView.setTag(holder);
            }
            WikiInfo wikiInfo = mWikiList.get(item_index);

            // bind the data with the holder.
            String title = wikiInfo.getTitle();
            String subtext = wikiInfo.getSubText();
            String imgUrl = wikiInfo.getIconUrl();
            String gameType = wikiInfo.getGameType();
            // Shows joystick1 when the ROM file is missing from storage, unless it is the default
            // game, which always shows joystick2.
            if (!Utils.checkRomExist(wikiInfo.getGameName()) && !gameType.equals(mContext.getResources().getString(R.string.default_game_type))) {
                Log.d(TAG, "rom not download");
                holder.item_play.setImageResource(R.drawable.joystick1);
            }else {
                Log.d(TAG, "rom downloaded");
                holder.item_play.setImageResource(R.drawable.joystick2);
            }
            holder.text_title.setText(title);
            // The tag is the mWikiList index, not the list position, so listeners must pass it to
            // getWikiInfo.
            holder.item_play.setTag(item_index);
            holder.sub_text.setText(subtext);

            RequestOptions options = new RequestOptions();
            options.error(R.drawable.default_rom);
            options.placeholder(R.drawable.default_rom);

            // Glide loads the icon asynchronously, showing default_rom while loading and on error.
            Glide.with(mContext).load(imgUrl).apply(options).into(holder.item_icon);

            if (mOnPlayClickListener != null) {
                holder.item_play.setOnClickListener(mOnPlayClickListener);
            }

            holder.item_like.setTag(item_index);

            // The like icon reflects whether FavouriteGameManager currently holds this entry.
            if (FavouriteGameManager.getInstance().contains(wikiInfo)) {
                holder.item_like.setImageResource(R.drawable.like_sel);
            } else {
                holder.item_like.setImageResource(R.drawable.like);
            }

            if (mOnLikeClickListener != null) {
                holder.item_like.setOnClickListener(mOnLikeClickListener);
            }


        return convertView;

    }

    /**
     * Expects an mWikiList index, such as a button tag, rather than an adapter position.
     */
    WikiInfo getWikiInfo(int position) {
        return mWikiList.get(position);
    }

    /**
     * Allows one ad per full interval with a minimum of one, so 25 games with interval 10 give 2
     * and 5 games give 1.
     */
    int getMaxAdsNum(){
        int ads_num = mWikiList.size() / nativeAdsInterval;
        if(ads_num == 0)
            return 1;
        else
            return ads_num;

    }

    /**
     * Null ads are ignored, and each accepted ad appends one view that fills the next empty ad
     * group.
     */
    void addAd(NativeAd nativeAd){
        if(nativeAd == null)
            return;
        if(this.inflater == null)
            this.inflater = LayoutInflater.from(this.mContext);

        // Clears any earlier view registration so the ad is bound only to the view built here.
        nativeAd.unregisterView();
        View adView = inflater.inflate(R.layout.native_ads_item_layout, null);
        inflateAd(nativeAd,adView);

        mAdViews.add(adView);
        this.notifyDataSetChanged();
    }

    private void inflateAd(NativeAd nativeAd, View adView) {

        AdIconView nativeAdIcon = adView.findViewById(R.id.native_icon_view);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Create a AdOptionsView
        RelativeLayout adChoicesView = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(mContext, nativeAd, null);
        // Emptied first so the container holds exactly one options view.
        adChoicesView.removeAllViews();
        adChoicesView.addView(adOptionsView, 0);

        // Set the Text.
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());

        // Register the Title and CTA button to listen for clicks.
        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the ad view and clickable views with the native ad instance
        nativeAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }


    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private TextView text_title;
        private ImageView item_play;
        private ImageView item_icon;
        private TextView sub_text;
        private ImageView item_like;
    }
}
