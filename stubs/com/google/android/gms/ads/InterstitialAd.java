// Stand-in for the Google Mobile Ads SDK, which no registry here serves. There is no ad network, so
// every load fails as the SDK's does offline: a moment later, on the main thread, with a network error.
// No ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    /** How long a request takes to fail without a network. */
    private static final long REQUEST_TIME_MS = 1000;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        }, REQUEST_TIME_MS);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
