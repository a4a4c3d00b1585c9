// Stand-in for Google Mobile Ads' AdListener (the SDK cannot be had here): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
