// Stand-in for the maker's in-house ads SDK (not to be had here): the listener the app implements.
package com.solritia.appacheads;

public interface SolriTiaAdsListener {
    void onFailed();

    void onAdLoaded();

    void onAdClosed();
}
