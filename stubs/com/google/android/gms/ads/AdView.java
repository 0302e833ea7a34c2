/*
 * Stand-in for the ads SDK's AdView (no ad service is rebuilt here): a plain solid band of the
 * ad size with the word "Ad". A load finishes on the main looper, and the listener set then
 * hears onAdLoaded(); while paused a finished load waits for resume(); after destroy() nothing
 * more loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean loading;
    private boolean paused;
    private boolean destroyed;

    public AdView(final Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * Ignored here; the SDK's AdView uses the id to request ads.
     */
    public void setAdUnitId(final String adUnitId) {
    }

    public void setAdSize(final AdSize adSize) {
        setHeight(Math.round(adSize.getHeight()*getResources().getDisplayMetrics().density));
    }

    public void setAdListener(final AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Fetches nothing and never fails; the SDK loads over the network and may report
     * onAdFailedToLoad.
     */
    public void loadAd(final AdRequest request) {
        if (!destroyed) {
            loading = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finishLoad();
                }
            });
        }
    }

    private void finishLoad() {
        if (loading && !paused && !destroyed) {
            loading = false;
            if (adListener!=null) {
                adListener.onAdLoaded();
            }
        }
    }

    public void resume() {
        paused = false;
        finishLoad();
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }
}
