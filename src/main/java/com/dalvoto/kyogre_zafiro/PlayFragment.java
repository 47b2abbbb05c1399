/*
 * Shows a play button that puts an interstitial ad in front of the game before launching
 * BaseActivity. onCreateView creates and loads an AdMob interstitial and wires the button, which
 * sets mStartGameFlag and calls showInterstitialAd(true). If the ad is loaded, the game starts
 * from the ad's close callback, which also sets mShowAdFlag so that onResume shows another ad when
 * the user comes back. If no ad is loaded yet, the game starts at once. The same flag handling is
 * repeated in the Facebook listener, which showInterstitialAd only consults when no AdMob object
 * exists.
 */
package com.dalvoto.kyogre_zafiro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.imagine.BaseActivity;

public class PlayFragment extends Fragment {
    //vars
    private Context mContext;
    /**
     * Used only by the Facebook listener's log calls.
     */
    private String TAG = "PlayFragment";
    //views
    private ImageView play;

    //admob ads
    private InterstitialAd mAdmobInterstitialAd;
    //facebook ads
    private com.facebook.ads.InterstitialAd mFacebookInterstitialAd;

    /**
     * Set once a game has been launched from an ad's close callback, so the next onResume tries to
     * show an ad; every showInterstitialAd call clears it.
     */
    private boolean mShowAdFlag = false;
    /**
     * True only while the shown ad was opened by the play button, telling the close callback to
     * launch the game; ads shown from onResume leave it false.
     */
    private boolean mStartGameFlag = false;

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_play, container, false);
        //add interstitial ads
        initAdmob(view);

        play = view.findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() { //listener to start the game
            @Override
            public void onClick(View v) {
                // Set before the ad is shown so that the close callback, which fires later, knows
                // this ad should lead into the game.
                mStartGameFlag = true;
                // start=true makes the method launch the game directly when no ad is ready, so a
                // click is never lost.
                showInterstitialAd(true);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    void onPlay() {
        // No extras are passed, unlike Utils.startGame for a named ROM.
        Intent intent = new Intent(mContext, BaseActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        //show ads
        if(mShowAdFlag){
            // start=false only shows an ad if one is loaded and never launches the game.
            showInterstitialAd(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void initAdmob(View view){
        mAdmobInterstitialAd = new InterstitialAd(mContext);
        mAdmobInterstitialAd.setAdUnitId(getResources().getString(R.string.ins_ad));
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                .build();
        // Loading starts right away so an ad may be ready by the time the player taps play.
        mAdmobInterstitialAd.loadAd(adRequest);
        mAdmobInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed(){
                // Launches the game only for ads opened by the play button, then arms mShowAdFlag
                // so an ad is shown on return.
                if(mStartGameFlag){
                    onPlay();
                    mStartGameFlag = false;
                    mShowAdFlag = true;
                }
                // An AdMob interstitial can be shown only once per load, so a new request is made
                // after every close to have the next one ready.
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("8234Cxxxxxxxxxxxx2BEF7D9")
                        .build();
                mAdmobInterstitialAd.loadAd(adRequest);
            }
        });
    }

    private void initFacebookAds(View view){
        // Builds the Facebook interstitial with the same start-game and show-on-resume flag
        // handling as the AdMob listener.
        mFacebookInterstitialAd = new com.facebook.ads.InterstitialAd(mContext, getResources().getString(R.string.ins_placement_id));
        mFacebookInterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial ad displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                if(mStartGameFlag){
                    onPlay();
                    mStartGameFlag = false;
                    mShowAdFlag = true;
                }
                // Reloads after each dismissal so the next show has a fresh ad.
                mFacebookInterstitialAd.loadAd();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });
        mFacebookInterstitialAd.loadAd();
    }

    /**
     * AdMob is preferred whenever its object exists, even if its ad is not loaded; Facebook is
     * used only when the AdMob object is null. If the chosen ad is not loaded, start=true launches
     * the game directly and start=false does nothing.
     */
    private void showInterstitialAd(boolean start){
        if(mAdmobInterstitialAd != null){
            if(mAdmobInterstitialAd.isLoaded()) {
                mAdmobInterstitialAd.show();
            }else if(start){
                onPlay();
            }
        }else if(mFacebookInterstitialAd != null){
            if(mFacebookInterstitialAd.isAdLoaded()){
                mFacebookInterstitialAd.show();
            }else if(start){
                onPlay();
            }
        }
        // Cleared on every path, so a pending resume ad is attempted at most once.
        mShowAdFlag = false;
    }


}
