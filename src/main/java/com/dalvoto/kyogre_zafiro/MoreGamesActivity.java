/*
 * Shows a list of games to install, with native ads between them and a banner ad. On creation it
 * wires the adapter and banner, then checks connectivity. When the network is reachable it
 * downloads the game list JSON; a successful download fills the adapter and only then requests
 * native ads, sized by how many games arrived. Without a network an icon is shown, and tapping it
 * displays a toast and runs the check again. View changes made from the callbacks are posted
 * through mHandler.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.NativeAdsManager;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MoreGamesActivity extends AppCompatActivity {
    private ListView mListView;
    private MoreGamesAdapter mGameAdapter;
    private Context mContext;
    /**
     * Created along with the activity, so it is bound to the main thread; the connectivity and
     * download callbacks post their view changes through it.
     */
    private Handler mHandler = new Handler();
    /**
     * When set, a successful connectivity check also starts the list download; otherwise the check
     * only updates the icon.
     */
    private boolean mCheckGameListFlag = true;
    private View.OnClickListener onInstallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The adapter stores the game's list index as the install button's tag, so this cast
            // finds the tapped game.
            int position = (int) view.getTag();
            MoreGamesInfo moreGamesInfo = mGameAdapter.getGame(position);
            if (moreGamesInfo != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(moreGamesInfo.getGameUrl()));
                // Restricting the intent to this package means only that app can handle the game
                // link.
                intent.setPackage("com.android.vending");
                startActivity(intent);
            }
        }
    };
    private DownloadUtil.OnDownloadListener mListDownloadListener = new DownloadUtil.OnDownloadListener() {
        @Override
        public void onDownloadSuccess(final String json) {
            // The progress indicator is hidden first; the parse runs later, when the posted
            // runnable reaches the main thread.
            setLoadGameListVisible(false);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mGameAdapter.setGames(json);
                    // Ads are requested only after the games are added, so getMaxAdsNum counts the
                    // new list.
                    loadAds();
                }
            });

        }

        @Override
        public void onDownloading(int progress) {

        }

        @Override
        public void onDownloadFailed() {
            // A failed download only hides the progress indicator; the list keeps its current
            // content and no ads are requested.
            setLoadGameListVisible(false);
        }
    };
    private ProgressBar mLoadGameListProgress;
    private AdView mAdmobAdView;
    private ImageView noInternetIcon;
    private com.facebook.ads.AdView mFacebookAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_games);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContext = this;
        mListView = findViewById(R.id.more_games_list);
        // One install listener serves every row's button.
        mGameAdapter = new MoreGamesAdapter(this, onInstallClickListener);
        mListView.setAdapter(mGameAdapter);
        initAdmob();
        mLoadGameListProgress = findViewById(R.id.loading_romlist);
        mLoadGameListProgress.setIndeterminateDrawable(new Circle());
        noInternetIcon = findViewById(R.id.image_more_game);
        noInternetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show();
                // Each tap runs the check again, which can start another download when the network
                // is back.
                checkNetwork();
            }
        });
        checkNetwork();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        if (mAdmobAdView != null) {
            mAdmobAdView.destroy();
        }

        if (mFacebookAdView != null) {
            mFacebookAdView.destroy();
        }

        super.onDestroy();
    }

    private void checkNetwork() {
        // Progress shows during the check itself; each branch of the callback then sets it again.
        setLoadGameListVisible(true);
        // The Comparable acts as the result callback: compareTo receives the connectivity result
        // as a Boolean.
        Utils.isNetWorkAvailableOfGet(mContext, getResources().getString(R.string.check_network_url), new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean networkConnected) {
                if (networkConnected) {
                    if (mCheckGameListFlag) {
                        setLoadGameListVisible(true);
                        DownloadUtil.get().getJsonList(getResources().getString(R.string.games_url), mListDownloadListener);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            noInternetIcon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    setLoadGameListVisible(false);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            noInternetIcon.setVisibility(View.VISIBLE);
                        }
                    });
                }
                return 0;
            }
        });
    }

    /**
     * Posting lets callers on any thread toggle the indicator; the state left is the one from the
     * last post to run.
     */
    private void setLoadGameListVisible(final boolean isLoading) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isLoading) {
                    mLoadGameListProgress.setVisibility(View.VISIBLE);
                } else {
                    mLoadGameListProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    private void loadAds() {
        // Asks for as many native ads as getMaxAdsNum reports: one per full period of loaded
        // games, at least one.
        final NativeAdsManager nam = new NativeAdsManager(this, getResources().getString(R.string.native_placement_id), mGameAdapter.getMaxAdsNum());
        nam.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                // Passes each distinct loaded ad to the adapter, where it becomes the next ad row.
                int AdNum = nam.getUniqueNativeAdCount();
                while (AdNum > 0) {
                    mGameAdapter.addAd(nam.nextNativeAd());
                    AdNum--;
                }
            }

            @Override
            public void onAdError(AdError adError) {

            }
        });

        nam.loadAds();
    }

    /**
     * Loads the banner with a request that marks the listed device as a test device.
     */
    private void initAdmob() {
        mAdmobAdView = findViewById(R.id.adViewBanner);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                .build();


        mAdmobAdView.loadAd(adRequest);

        mAdmobAdView.setVisibility(View.VISIBLE);
    }

    private void initFacebookAds() {
        mFacebookAdView = new com.facebook.ads.AdView(this, getResources().getString(R.string.banner_placement_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(mFacebookAdView);
        mFacebookAdView.loadAd();
        adContainer.setVisibility(View.VISIBLE);
    }

}
