/*
 * Feeds a list view with game rows parsed from a JSON array and splices native ad views into the
 * rows at a fixed offset inside each period of a resource-defined length. The caller appends games
 * with setGames, asks getMaxAdsNum how many ads to request, and hands each loaded ad to addAd,
 * which turns it into a finished view kept in mAdViews. getView maps a list position either to one
 * of those ad views or, after subtracting the ads above it, to a game index, then fills a new or
 * recycled row with that game's name and icon. Every data change calls notifyDataSetChanged so the
 * list recounts.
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

public class MoreGames2Adapter extends BaseAdapter {

    private final String TAG = "MoreGames2Adapter";

    private Context mContext;
    private List<MoreGamesInfo> mGameList;
    private List<View> mAdViews;
    /**
     * Period length in rows, parsed from a string resource: a non-numeric value makes the
     * constructor throw NumberFormatException, and zero would make the divisions below throw
     * ArithmeticException.
     */
    private int nativeAdsInterval;
    /**
     * Offset of the ad slot inside each period; with an interval of 5 the ads sit at rows 2, 7, 12
     * and so on, for as long as ads exist.
     */
    private int nativeAdIndex = 2;
    private LayoutInflater inflater;

    MoreGames2Adapter(Context context) {
        mContext = context;
        mGameList = new ArrayList<>();
        mAdViews = new ArrayList<>();
        nativeAdsInterval = Integer.parseInt(mContext.getResources().getString(R.string.game_list_ads_int));
    }

    @Override
    public int getCount() {
        // With fewer than two games no ads are counted, so added ad views stay hidden.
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
        // realPosition is the index of the period the row falls in, which is also the index of
        // that period's ad. remain_position is the row's offset inside the period.
        int realPosition = position / nativeAdsInterval;
        int remain_position = position % nativeAdsInterval;

        // Example with an interval of 5 and two ads: position 7 is period 1, offset 2, so ad 1 is
        // returned.
        if (remain_position == nativeAdIndex && mAdViews.size() > realPosition) {
            return mAdViews.get(realPosition);
        } else {
            // Remove the ads above this row: one per earlier period, but never more than exist.
            // Position 8 in that example gives 8 - 1 = 7 here.
            if (realPosition > mAdViews.size()) {
                position = position - mAdViews.size();
            } else {
                position = position - realPosition;
            }
        }

        // Rows after the slot in a period that holds an ad also skip that ad. Rows 0-1 are games
        // 0-1, row 2 is ad 0, rows 3-6 are games 2-5 and row 7 is ad 1, so row 8 ends as game 6.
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
            view = inflater.inflate(R.layout.more_game2_item_layout, null, true);
            holder.game_name = view.findViewById(R.id.game_name);
            holder.game_icon = view.findViewById(R.id.game_icon);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Ad views are inflated without a tag, so a recycled ad view gives a null holder and a
        // fresh game row is inflated instead; the inflater was set by an earlier inflate or by
        // addAd.
        if (holder == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.more_game2_item_layout, null, true);
            holder.game_name = view.findViewById(R.id.game_name);
            holder.game_icon = view.findViewById(R.id.game_icon);

            view.setTag(holder);
        }

        MoreGamesInfo info = mGameList.get(position);
        String name = info.getTitle();
        String icon_url = info.getIconUrl();

        holder.game_name.setText(name);

        RequestOptions options = new RequestOptions()
                .error(R.drawable.game_item)
                .placeholder(R.drawable.game_item);

        Glide.with(mContext)
                .load(icon_url)
                .apply(options)
                .into(holder.game_icon);

        return view;
    }

    /**
     * Parsed games are appended to the current list rather than replacing it.
     */
    void setGames(String jsonString) {
        // An empty string still notifies, so the list redraws with the data it already has.
        if (jsonString.equals("")) {
            notifyDataSetChanged();
            return;
        }

        try {
            JsonParser parser = new JsonParser();
            JsonArray jsonArray = parser.parse(jsonString).getAsJsonArray();
            Gson gson = new Gson();

            // A malformed element or non-array input ends parsing in the catch below; games added
            // before the failure stay.
            for (JsonElement obj : jsonArray) {
                MoreGamesInfo value = gson.fromJson(obj, MoreGamesInfo.class);
                mGameList.add(value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * One ad per full period of games, never fewer than one: 23 games with an interval of 5 give
     * 4, and 3 games give 1.
     */
    int getMaxAdsNum() {
        int ads_num = mGameList.size() / nativeAdsInterval;
        if (ads_num == 0) {
            ads_num++;
        }

        return ads_num;
    }

    /**
     * Null is ignored. Each ad is bound to its own new row and appended in order, so the n-th ad
     * fills period n's slot.
     */
    void addAd(NativeAd ad) {
        if (ad == null) {
            return;
        }

        if (inflater == null) {
            inflater = LayoutInflater.from(mContext);
        }

        // Drops any earlier view binding of this ad before inflateAd registers it on the new row.
        ad.unregisterView();

        View adView = inflater.inflate(R.layout.native_ads_item_layout, null);
        inflateAd(ad, adView);
        mAdViews.add(adView);
        notifyDataSetChanged();
    }

    MoreGamesInfo getGame(int position) {
        return mGameList.get(position);
    }

    /**
     * Copies the ad's texts into the row and replaces the options container's content with one
     * options view. It then registers the row with the icon view, so that only the title and
     * call-to-action react to clicks.
     */
    private void inflateAd(NativeAd nativeAd, View adView) {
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
     * Caches a game row's child views in its tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView game_name;
        private ImageView game_icon;
    }
}
