/*
 * Shows a searchable list of downloadable game ROMs and starts or downloads a game when its play
 * button is tapped. onAttach stores the context before onCreateView builds the adapter, progress
 * dialog and search bar and runs checkNetwork. checkNetwork fetches the ROM list through
 * mRomListDownloadListener while mCheckRomListFlag is set, and that listener then requests native
 * ads. A play tap either records the game in mCurGame and goes through showInterstitialAd, or
 * downloads the ROM with a progress dialog. When the ad closes, the ad callbacks start the
 * recorded game and set mShowAdFlag, which makes onResume show another ad. Callbacks post view
 * changes to mHandler.
 */
package com.dalvoto.kyogre_zafiro;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdsManager;
import com.github.ybq.android.spinkit.style.Circle;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mancj.materialsearchbar.MaterialSearchBar;

public class WikiFragment extends Fragment {

    private static final String TAG = "WikiFragment";
    private Context mContext;
    private Handler mHandler = new Handler();

    private ProgressBar mLoadRomListProgress;
    private ProgressDialog progressDialog;

    private ListView mListView;
    private WikiAdapter mWikiAdapter;
    private ImageView refreshRomList;

    private MaterialSearchBar searchBar;

    /**
     * True while the ROM list still has to be fetched. It is cleared once a non-empty list has
     * been added and set again each time the view is created.
     */
    private boolean mCheckRomListFlag = true;
    private ImageView noInternetIcon;
    private LinearLayout mLinearLayout;

    private AdView mAdmobAdView;
    private InterstitialAd mAdmobInterstitialAd;
    private com.facebook.ads.AdView mFacebookAdView;
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    /**
     * Set after a game starts from an ad close callback. onResume then shows another interstitial,
     * and showInterstitialAd clears the flag.
     */
    private boolean mShowAdFlag = false;
    /**
     * Set when a play tap defers the game start to an interstitial. The close or dismiss callback
     * starts mCurGame and clears it.
     */
    private boolean mStartGameFlag = false;

    /**
     * Holds the type and name chosen by the last play tap, so the ad callbacks can start that game
     * later.
     */
    private class GameInfo {
        String type;
        String name;
    };
    private GameInfo mCurGame;

    /**
     * The row's view tag holds its adapter position. The entry is toggled in FavouriteGameManager,
     * and the adapter is notified so the row redraws.
     */
    private View.OnClickListener onLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            WikiInfo currInfo = mWikiAdapter.getWikiInfo(position);
            if (FavouriteGameManager.getInstance().contains(currInfo))
                FavouriteGameManager.getInstance().removeFavourite(currInfo);
            else
                FavouriteGameManager.getInstance().addFavourite(currInfo);
            mWikiAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener onPlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cleared first so that, when the ROM has to be downloaded instead, mCurGame holds no
            // earlier game.
            mCurGame.type = "";
            mCurGame.name = "";

            int position = (int) v.getTag();
            WikiInfo currInfo = mWikiAdapter.getWikiInfo(position);

            // The game can start when its ROM file already exists or its type equals the
            // default_game_type resource. Otherwise the ROM is downloaded first.
            if (Utils.checkRomExist(currInfo.getGameName()) ||
                    currInfo.getGameType().equals(mContext.getResources().getString(R.string.default_game_type))) {
                mCurGame.type = currInfo.getGameType();
                mCurGame.name = currInfo.getGameName();
                mStartGameFlag = true;
                // Passing true starts the game at once when no interstitial is loaded. Otherwise
                // the ad's close callback starts it.
                showInterstitialAd(true);
            } else {
                // Progress is reset to 0 because the dialog is reused for every download.
                progressDialog.show();
                progressDialog.setProgress(0);
                downloadRom(currInfo.getGameUrl(), currInfo.getGameName());
            }
        }
    };

    /**
     * Shared by the refresh button and checkNetwork for the ROM list download.
     */
    private DownloadUtil.OnDownloadListener mRomListDownloadListener = new DownloadUtil.OnDownloadListener() {
        @Override
        public void onDownloadSuccess(final String result) {
            // These helpers post to mHandler, so they can be called from the download callback.
            setLoadRomListVisible(false);
            setRefreshButtonVisible(false);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The checks from onCreateView and onResume may both fetch the list; only the
                    // first list that arrives is added.
                    if (!mCheckRomListFlag)
                        return;
                    mWikiAdapter.addRoms(result);
                    // An empty result leaves the flag set. For example, if "" arrives, the next
                    // checkNetwork call fetches the list again.
                    if (!result.equals(""))
                        mCheckRomListFlag = false;
                    // Native ads are requested each time a list is accepted, after its ROMs are in
                    // the adapter.
                    loadAds();
                }
            });
        }

        @Override
        public void onDownloading(int progress) {
        }

        @Override
        public void onDownloadFailed() {
            // On failure the spinner hides and the refresh button appears for a manual retry.
            // mCheckRomListFlag stays true.
            setLoadRomListVisible(false);
            setRefreshButtonVisible(true);
        }
    };

    public static WikiFragment newInstance() {
        return new WikiFragment();
    }

    public WikiFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wiki, container, false);

        mLinearLayout = view.findViewById(R.id.wiki_linear_layout);

        refreshRomList = view.findViewById(R.id.refresh);
        mListView = view.findViewById(R.id.wiki_list);
        mWikiAdapter = new WikiAdapter(mContext, onPlayClickListener, onLikeClickListener);
        mListView.setAdapter(mWikiAdapter);

        // The progress dialog runs from 0 to 100, the values that onDownloading passes. Back
        // presses and outside touches do not close it, so the Cancel button, which calls
        // cancelDownload, is the way to stop a download.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("Downloading");
        progressDialog.setMax(100);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadUtil.get().cancelDownload();
            }
        });

        // A refresh tap fetches the list directly, without a network check, and hides the button
        // while loading.
        refreshRomList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoadRomListVisible(true);
                refreshRomList.setVisibility(View.GONE);
                DownloadUtil.get().getJsonList(getResources().getString(R.string.roms_url), mRomListDownloadListener);
            }
        });
        mLoadRomListProgress = view.findViewById(R.id.loading_romlist);
        mLoadRomListProgress.setIndeterminateDrawable(new Circle());

        // Creating the AdMob interstitial here makes showInterstitialAd take its AdMob branch.
        initAdmob(view);

        noInternetIcon = view.findViewById(R.id.image_more_game);
        // Tapping the no-internet icon shows a toast and runs the network check again.
        noInternetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, "No Internet Connection", Toast.LENGTH_SHORT).show();
                checkNetwork();
            }
        });
        // The adapter is emptied before checkNetwork may add a freshly downloaded list, so list
        // entries do not pile up. A rebuilt view has a new adapter, so the list is fetched again.
        mWikiAdapter.resetList();
        mCheckRomListFlag = true;
        checkNetwork();

        // Created here because the play listener writes into it. Play taps can only come from this
        // view's list.
        mCurGame = new GameInfo();

        // Suggestions are loaded from storage here and saved again in onDestroy. Both a confirmed
        // search and each text change filter the adapter, and confirming also hides the keyboard.
        searchBar = view.findViewById(R.id.searchBar);
        searchBar.setLastSuggestions(Utils.loadSearchSuggestion(mContext));
        searchBar.setOnSearchActionListener(new MaterialSearchBar.OnSearchActionListener() {
            @Override
            public void onSearchStateChanged(boolean enabled) {
            }

            @Override
            public void onSearchConfirmed(CharSequence text) {
                mWikiAdapter.searchRom(text.toString());
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
            }

            @Override
            public void onButtonClicked(int buttonCode) {
            }
        });

        searchBar.addTextChangeListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mWikiAdapter.searchRom(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, because the adapter, dialog and ad objects there are
        // built with it.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-checks the network. This updates the icon and fetches the list if it is
        // still missing.
        checkNetwork();

        // After returning from a game started through an ad, another interstitial is shown.
        // Passing false starts no game when none is loaded.
        if (mShowAdFlag)
            showInterstitialAd(false);
    }

    @Override
    public void onDestroy() {
        // The banner views are destroyed, and the search history is saved through the view-scoped
        // searchBar before the fragment goes away.
        if (mAdmobAdView != null) {
            mAdmobAdView.destroy();
        }

        if (mFacebookAdView != null) {
            mFacebookAdView.destroy();
        }

        Utils.saveSearchSuggestion(mContext, searchBar.getLastSuggestions());
        super.onDestroy();
    }

    /**
     * Downloads the ROM through DownloadUtil, using the two fixed directory paths and the game
     * name. It drives progressDialog from the download callbacks.
     */
    void downloadRom(String url, final String name) {
        DownloadUtil.get().download(url,
            "/ALL_FILES/downloads", "/ALL_FILES/ROMS", name,
            new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String message) {
                // The dialog is closed from the callback, but the toast and the list refresh are
                // posted to mHandler.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.showMyToast(Toast.makeText(mContext, name + " download success!", Toast.LENGTH_LONG), 1*1000);

                        // The list is redrawn so rows reflect the newly downloaded ROM.
                        mWikiAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onDownloading(int progress) {
                // The progress value goes straight to the dialog, whose maximum is 100.
                progressDialog.setProgress(progress);
            }

            @Override
            public void onDownloadFailed() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * The Comparable serves only as a callback that receives the network result. Its compareTo
     * body reacts to that Boolean.
     */
    private void checkNetwork() {
        Utils.isNetWorkAvailableOfGet(mContext, getResources().getString(R.string.check_network_url), new Comparable<Boolean>() {
            @Override
            public int compareTo(@NonNull Boolean isAvailable) {
                if (isAvailable) {
                    // Fetches the ROM list only until one non-empty list has arrived. Later
                    // network checks just update the "no internet" icon.
                    if (mCheckRomListFlag) {
                        setLoadRomListVisible(true);
                        DownloadUtil.get().getJsonList(mContext.getResources().getString(R.string.roms_url), mRomListDownloadListener);
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            noInternetIcon.setVisibility(View.GONE);
                            mLinearLayout.requestLayout();
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            noInternetIcon.setVisibility(View.VISIBLE);
                            mLinearLayout.requestLayout();
                        }
                    });
                }
                return 0;
            }
        });
    }

    /**
     * Posted to mHandler so download callbacks can call it. The spinner uses GONE rather than
     * INVISIBLE when hidden.
     */
    private void setLoadRomListVisible(final boolean visible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    mLoadRomListProgress.setVisibility(View.VISIBLE);
                else
                    mLoadRomListProgress.setVisibility(View.GONE);
            }
        });
    }

    private void setRefreshButtonVisible(final boolean visible) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    refreshRomList.setVisibility(View.VISIBLE);
                else
                    refreshRomList.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Requests up to the adapter's getMaxAdsNum native ads under the native placement id. Both
     * success and error notify the adapter so the list redraws either way.
     */
    private void loadAds() {
        final NativeAdsManager nam = new NativeAdsManager(mContext, mContext.getResources().getString(R.string.native_placement_id), mWikiAdapter.getMaxAdsNum());
        nam.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                int count = nam.getUniqueNativeAdCount();
                // Adds one ad per unique ad reported. For example, a count of 3 calls nextNativeAd
                // and addAd three times.
                while(count > 0) {
                    mWikiAdapter.addAd(nam.nextNativeAd());
                    count--;
                }
                mWikiAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAdError(AdError adError) {
                mWikiAdapter.notifyDataSetChanged();
            }
        });
        nam.loadAds();
    }

    private void initAdmob(View view) {
        // Loads the banner, then prepares the interstitial used by showInterstitialAd.
        mAdmobAdView = view.findViewById(R.id.adViewBanner);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                .build();
        mAdmobAdView.loadAd(adRequest);
        mAdmobAdView.setVisibility(View.VISIBLE);

        mAdmobInterstitialAd = new InterstitialAd(mContext);
        mAdmobInterstitialAd.setAdUnitId(getResources().getString(R.string.ins_ad));
        mAdmobInterstitialAd.loadAd(new AdRequest.Builder()
                .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                .build());

        // When the ad closes, any pending game starts and mShowAdFlag is set for the next
        // onResume. A new interstitial is then loaded so a later play tap can show one.
        mAdmobInterstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                if (mStartGameFlag) {
                    Utils.startGame(mContext, mCurGame.type, mCurGame.name);
                    mStartGameFlag = false;
                    mShowAdFlag = true;
                }

                mAdmobInterstitialAd.loadAd(new AdRequest.Builder()
                        .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                        .build());
            }
        });
    }

    /**
     * Mirrors initAdmob with Facebook banner and interstitial objects. Its dismiss callback also
     * starts the pending game and then reloads the interstitial.
     */
    private void initFacebookAds(View view) {
        mFacebookAdView = new com.facebook.ads.AdView(mContext, getResources().getString(R.string.banner_placement_id), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = view.findViewById(R.id.banner_container);
        adContainer.addView(mFacebookAdView);
        mFacebookAdView.loadAd();
        adContainer.setVisibility(View.VISIBLE);

        mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(mContext, getResources().getString(R.string.ins_placement_id));
        mFacebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (mStartGameFlag) {
                    Utils.startGame(mContext, mCurGame.type, mCurGame.name);
                    mStartGameFlag = false;
                    mShowAdFlag = true;
                }

                mFacebookInterstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });

        mFacebookInterstitialAd.loadAd();
    }

    /**
     * AdMob is checked first, and Facebook is used only when mAdmobInterstitialAd is null. If the
     * chosen ad is loaded it is shown, and the game waits for the close callback. If not, the game
     * starts directly only when runGameNotLoaded is true. mShowAdFlag is cleared on every call.
     */
    private void showInterstitialAd(boolean runGameNotLoaded) {
        if (mAdmobInterstitialAd != null) {
            if (mAdmobInterstitialAd.isLoaded()) {
                mAdmobInterstitialAd.show();
            } else if (runGameNotLoaded) {
                Utils.startGame(mContext, mCurGame.type, mCurGame.name);
            }
        } else if (mFacebookInterstitialAd != null) {
            if (mFacebookInterstitialAd.isAdLoaded()) {
                mFacebookInterstitialAd.show();
            } else if (runGameNotLoaded) {
                Utils.startGame(mContext, mCurGame.type, mCurGame.name);
            }
        }

        mShowAdFlag = false;
    }

}
