/*
 * Stand-in for the ads SDK's AdSize (no ad service is rebuilt here): a banner's height in dp; the
 * app lays the banner out at the screen's width.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /** The screen's width, and 50dp high as on a phone. */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    /**
     * Height only, unlike the SDK's AdSize(width, height).
     */
    public AdSize(final int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
