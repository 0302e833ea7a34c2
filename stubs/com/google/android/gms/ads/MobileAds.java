/*
 * Stand-in for the ads SDK's MobileAds (no ad service is rebuilt here): there is no service to
 * set up, so initialize does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(final Context context, final String publisherId) {
    }
}
