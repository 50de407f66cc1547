/*
 * Shows the end-of-game screen. It reads the elapsed milliseconds and the record flag from the
 * launching intent, prints the time in seconds with an extra line when the flag is set, and
 * reveals the praise text under 20 seconds. The counter held in MainActivity chooses the ad. From
 * 4 on, onCreate loads an interstitial that onDestroy tries to show. Below 4, a banner is loaded,
 * and onDestroy advances the counter and destroys the banner.
 */
package com.calratro.ballhitter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GameSet extends Activity{
    private InterstitialAd interstitialAd;
    private AdView adView;
    private TextView resultTimeText;
    private TextView greatText;

    /**
     * Binds the interstitial to the string-resource ad unit. Its listener callbacks are empty, so
     * whether it shows is decided only by polling isLoaded.
     */
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdClosed() {
            }
        });
        return interstitialAd;
    }

    private void loadInterstitialAd() {
        // Load an interstitial ad.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns true only when an ad exists and has finished loading. A false result makes onDestroy
     * leave the counter unchanged, so the next result screen tries the interstitial again.
     */
    private boolean showInterstitialAd() {
        boolean result = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            result = true;
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_set);

        resultTimeText = findViewById(R.id.resultTime);
        greatText = findViewById(R.id.textGreat);
        greatText.setVisibility(View.INVISIBLE);
        // Milliseconds become seconds as a float: 18500 gives 18.5, which is under 20 and reveals
        // the praise text. A missing extra gives 0.0.
        float time = (float) getIntent().getLongExtra("RESULT_TIME", 0)/1000;
        boolean overwritten = getIntent().getBooleanExtra("IS_OVERWRITE", false);

        if (time < 20) {
            greatText.setVisibility(View.VISIBLE);
        }

        String timeString;

        if (overwritten) {
            timeString = "あなたのタイムは\n " + String.valueOf(time) + " 秒です\n記録更新！";
        } else {
            timeString = "あなたのタイムは\n " + String.valueOf (time) + " 秒です";
        }

        resultTimeText.setText(timeString);

        //広告を表示
        if (4 <= MainActivity.getAdCounter()) {
            interstitialAd = createInterstitialAd();
            loadInterstitialAd();
        } else {
            adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected void onDestroy() {
        if (4 <= MainActivity.getAdCounter()) {
            // The counter moves on, wrapping to 0 inside advanceAdCounter, only when the
            // interstitial was actually shown.
            if (showInterstitialAd()) {
                MainActivity.advanceAdCounter();
                interstitialAd = null;
            }
        } else {
            MainActivity.advanceAdCounter();
            adView.removeAllViews();
            adView.destroy();
        }
        super.onDestroy();
    }
}
