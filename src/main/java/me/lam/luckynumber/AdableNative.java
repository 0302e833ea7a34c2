package me.lam.luckynumber;

import android.content.Context;

/**
 * Native codes for getting the AdMob publisher ID, the ad unit IDs and whether this
 * is a debug environment.
 */
public class AdableNative {

    static {
        // Every method below is native, so this library must load first; if it is absent, class
        // initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("native");
    }

    public static native String getPublisherId(final Context context);

    public static native String getBannerAdUnitId(final Context context);

    public static native String getInterstitialAdUnitId(final Context context);

    public static native boolean isDebug(final Context context);

    public static native boolean isDebugDevice(final Context context);

}
