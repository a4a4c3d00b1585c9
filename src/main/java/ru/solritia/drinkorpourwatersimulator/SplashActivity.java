/*
 * A splash step that shows an interstitial as soon as it loads, or opens MainActivity after five
 * seconds, whichever comes first. The Started flag is shared by the ad listener, the delayed
 * runnable and onDestroy, so only the first of them acts. When the ad is shown, MainActivity is
 * opened from onAdClosed instead.
 */
package ru.solritia.drinkorpourwatersimulator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class SplashActivity extends AppCompatActivity
    {
        boolean Started;
        InterstitialAd mInterstitialAd;

        @Override
        protected void onCreate(Bundle savedInstanceState)
    {
        //Full screen
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Prepare the Interstitial Ad Activity
        mInterstitialAd = new InterstitialAd(this);
        // Insert the Ad Unit ID
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");
        mInterstitialAd.loadAd(adRequest);
        // Prepare an Interstitial Ad Listener
        mInterstitialAd.setAdListener(new AdListener() {
            // If the ad loads at 2 s, it sets Started and is shown; the 5 s timer then does
            // nothing, and closing the ad opens the menu. If it loads at 7 s, the timer has
            // already set Started and opened the menu, so the ad is not shown.
            public void onAdLoaded() {
                if (Started == false) {
                    Started = true;
                    mInterstitialAd.show();
                }
            }

            // This does not check Started; it follows show(), which onAdLoaded calls at most once.
            public void onAdClosed() {
                Intent MainActivity = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(MainActivity);
                finish();
            }
        });
             // This no-argument Handler binds to the looper of the thread running onCreate, so the
             // runnable runs on the UI thread.
             final Handler DelayedStart = new Handler();
                Runnable r = new Runnable() {
                        public void run() {
                        if (Started == false) {
                                Started = true;
                                Intent MainActivity = new Intent(SplashActivity.this, MainActivity.class);
                                startActivity(MainActivity);
                                finish();
                            }
                    }
                };
            // The runnable is never removed, so it can still fire after destroy. The Started guard
            // keeps it from acting then.
            DelayedStart.postDelayed(r, 5000);
    }

        // Leaving the splash (back) before the ad or the timer has run: neither opens the menu afterwards.
        @Override
        protected void onDestroy() {
            super.onDestroy();
            Started = true;
        }
}
