// Stand-in for the maker's in-house ads SDK (not to be had here): what its dialog and icon ads
// share. No network and no ad content: a requested ad always comes in, reported on the main
// thread; shown, it is a plain dialog, and closing it reports the ad closed.
package com.solritia.appacheads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

public abstract class InHouseAd extends DialogFragment {
    SolriTiaAdsListener listener;
    private boolean loaded;

    public void LoadAd(String key, Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage("Ad").setPositiveButton("Close", null).create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null)
            listener.onAdClosed();
    }
}
