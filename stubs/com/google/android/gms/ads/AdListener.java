/*
 * Stand-in for the ads SDK's AdListener (no ad service is rebuilt here): the callbacks that the
 * app overrides, empty unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
