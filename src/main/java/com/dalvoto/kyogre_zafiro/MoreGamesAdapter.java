/*
 * Backs the game list in MoreGamesActivity. It parses a JSON array of games, places native ad
 * views at a fixed offset in each period of rows, and binds each game row's title, subtitle, icon
 * and install button. The activity calls setGames with the downloaded JSON, asks getMaxAdsNum how
 * many ads to load, and passes each loaded ad to addAd. getView turns a list position into either
 * an ad view or a game index with the ads above it removed. Each install button carries its game
 * index as a tag, which the shared click listener uses to look the game up through getGame.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.Context;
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

public class MoreGamesAdapter extends BaseAdapter {

    private final String TAG = "MoreGamesAdapter";

    private Context mContext;
    /**
     * Shared by every row's install button; it reads the button's tag to find the game.
     */
    private View.OnClickListener mOnInstallClickListener;
    private List<MoreGamesInfo> mGameList;
    private List<View> mAdViews;
    /**
     * Period length in rows, read from a string resource: a non-number fails parseInt in the
     * constructor, and zero would make the divisions in getView and getItem throw.
     */
    private int nativeAdsInterval;
    /**
     * Offset of the ad slot inside each period.
     */
    private int nativeAdIndex = 2;
    private LayoutInflater inflater;

    MoreGamesAdapter(Context context, View.OnClickListener installListener) {
        mContext = context;
        mOnInstallClickListener = installListener;
        mGameList = new ArrayList<>();
        mAdViews = new ArrayList<>();
        nativeAdsInterval = Integer.parseInt(mContext.getResources().getString(R.string.game_list_ads_int));
    }

    @Override
    public int getCount() {
        // With fewer than two games only the games are counted, so no ad rows appear.
        if (mGameList.size() < nativeAdIndex) {
            return mGameList.size();
        } else {
            return mGameList.size() + mAdViews.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if (i % nativeAdsInterval == nativeAdIndex) {
            if (i / nativeAdsInterval < mAdViews.size()) {
                return mAdViews.get(i / nativeAdsInterval);
            } else {
                return mGameList.get(i);
            }
        } else {
            return mGameList.get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // realPosition is the period index, which is also the index of that period's ad.
        // remain_position is the offset inside the period.
        int realPosition = position / nativeAdsInterval;
        int remain_position = position % nativeAdsInterval;

        // Example with an interval of 4 and one ad: position 2 is period 0, offset 2, so ad 0 is
        // returned.
        if (remain_position == nativeAdIndex && mAdViews.size() > realPosition) {
            return mAdViews.get(realPosition);
        } else {
            // Remove the ads above this row: one per earlier period, capped at the number of ads
            // that exist. Position 9 in that example is period 2, which is past the only ad, so 9
            // - 1 = 8, which is game 8.
            if (realPosition > mAdViews.size()) {
                position = position - mAdViews.size();
            } else {
                position = position - realPosition;
            }
        }

        // Rows after the slot in a period that holds an ad also skip that ad: position 3 becomes 3
        // - 0 - 1, game 2.
        if (remain_position >= nativeAdIndex && mAdViews.size() > realPosition) {
            position = position - 1;
        }

        if (mGameList.size() == 0) {
            return mAdViews.get(0);
        }

        View view;
        ViewHolder holder;

        if (null == convertView) {
            holder = new ViewHolder();
            inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.more_game_item_layout, null, true);
            holder.text_title = view.findViewById(R.id.title);
            holder.item_install = view.findViewById(R.id.item_install);
            holder.item_icon = view.findViewById(R.id.item_icon);
            holder.sub_text = view.findViewById(R.id.sub_text);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // A recycled ad view has no tag, so it cannot serve as a game row and a new row is
        // inflated, using the inflater set earlier by getView or addAd.
        if (holder == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.more_game_item_layout, null, true);
            holder.text_title = view.findViewById(R.id.title);
            holder.item_install = view.findViewById(R.id.item_install);
            holder.item_icon = view.findViewById(R.id.item_icon);
            holder.sub_text = view.findViewById(R.id.sub_text);

            view.setTag(holder);
        }


        MoreGamesInfo info = mGameList.get(position);
        String name = info.getTitle();
        String subTxt = info.getSubText();
        String icon_url = info.getIconUrl();

        // The tag is set again on every bind because rows are recycled, so the button always
        // points at the game it currently shows.
        holder.item_install.setTag(position);
        holder.item_install.setImageResource(R.drawable.install);
        holder.text_title.setText(name);
        holder.sub_text.setText(subTxt);

        RequestOptions options = new RequestOptions()
                                .error(R.drawable.default_rom)
                                .placeholder(R.drawable.default_rom);
        Glide.with(mContext)
                .load(icon_url)
                .apply(options)
                .into(holder.item_icon);

        holder.item_install.setOnClickListener(mOnInstallClickListener);

        return view;
    }

    /**
     * Empty input returns without notifying. Parsed games are appended to those already present,
     * and a parse failure keeps the games added before it while still notifying the list.
     */
    void setGames(String jsonString) {
        if (jsonString.equals("")) {
            return;
        }

        try {
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(jsonString).getAsJsonArray();
            Gson gson = new Gson();

            for (JsonElement obj : jsonArray) {
                MoreGamesInfo value = gson.fromJson(obj, MoreGamesInfo.class);
                mGameList.add(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    MoreGamesInfo getGame(int position) {
        return mGameList.get(position);
    }

    /**
     * One ad per full period of games, minimum one: 10 games with an interval of 4 give 2, and 3
     * games give 1.
     */
    int getMaxAdsNum() {
        int ads_num = mGameList.size() / nativeAdsInterval;
        if (ads_num == 0) {
            ads_num++;
        }

        return ads_num;
    }

    /**
     * Null ads are ignored. Each ad is bound to its own new row and appended, so the n-th ad fills
     * period n's slot, and the list is then refreshed.
     */
    void addAd(NativeAd ad) {
        if (ad == null) {
            return;
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(mContext);
        }

        // Releases any earlier view binding before the ad is registered on this new row.
        ad.unregisterView();

        View adView = inflater.inflate(R.layout.native_ads_item_layout, null);
        inflateAd(ad, adView);
        mAdViews.add(adView);
        notifyDataSetChanged();
    }

    /**
     * Copies the ad's texts into the row and replaces the options container's content with a
     * single options view. It then registers the row with the icon view, so that the title and
     * call-to-action are its clickable parts.
     */
    private void inflateAd(com.facebook.ads.NativeAd nativeAd, View adView) {
        AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(mContext, nativeAd, null);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        nativeAdCallToAction.setVisibility(View.VISIBLE);

        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdSponsoredLabel.setText(nativeAd.getSponsoredTranslation());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());

        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeAd.registerViewForInteraction(adView, nativeAdIconView, clickableViews);

    }

    /**
     * Caches a game row's child views in its tag so recycled rows skip the lookups.
     */
    private class ViewHolder {
        private TextView text_title;
        private TextView sub_text;
        private ImageView item_install;
        private ImageView item_icon;
    }
}
