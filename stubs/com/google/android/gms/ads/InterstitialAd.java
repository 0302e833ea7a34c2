/*
 * Stand-in for the ads SDK's InterstitialAd (no ad service is rebuilt here): loadAd loads at
 * once when a network is up, and a shown ad closes at once, the listener hearing onAdClosed() on
 * the main looper.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(final Context context) {
        this.context = context;
    }

    /**
     * Ignored here; the SDK's InterstitialAd uses the id when loading.
     */
    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads nothing and never calls onAdLoaded, unlike the SDK, which fetches the ad
     * asynchronously.
     */
    public void loadAd(final AdRequest request) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        loaded = (network!=null) && network.isConnected();
    }

    /** Whether the ad has loaded and not yet been shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the ad, which closes at once. */
    public void show() {
        loaded = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener!=null) {
                    adListener.onAdClosed();
                }
            }
        });
    }
}
