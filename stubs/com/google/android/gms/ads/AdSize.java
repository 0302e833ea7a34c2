/*
 * Stand-in for the ads SDK's AdSize (no ad service is rebuilt here): a banner's width and height
 * in dp, where FULL_WIDTH takes the screen's width.
 */
package com.google.android.gms.ads;

public final class AdSize {

    public static final int FULL_WIDTH = -1;

    /** The banner size the app asks for: the screen's width, 50dp high. */
    public static final AdSize g = new AdSize(FULL_WIDTH, 50);

    private final int width;
    private final int height;

    public AdSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
