// Stand-in for the maker's in-house icon ad (not to be had here); see InHouseAd. Its image is a
// plain solid square.
package com.solritia.appacheads;

import android.graphics.Bitmap;
import android.graphics.Color;

public class AdsIcon extends InHouseAd {

    public Bitmap getImage() {
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.rgb(255, 112, 67));
        return image;
    }
}
