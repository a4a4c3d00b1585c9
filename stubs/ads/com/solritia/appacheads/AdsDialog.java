// Stand-in for the maker's in-house full-screen dialog ad (not to be had here); see InHouseAd.
package com.solritia.appacheads;

public class AdsDialog extends InHouseAd {

    public void setListener(SolriTiaAdsListener listener) {
        this.listener = listener;
    }
}
