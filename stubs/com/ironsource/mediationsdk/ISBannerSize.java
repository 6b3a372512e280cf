/*
 * Stand-in for the ironSource SDK (not served by the package registries): banner sizes in dp.
 */
package com.ironsource.mediationsdk;

public final class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    public static final ISBannerSize LARGE = new ISBannerSize(320, 90);
    public static final ISBannerSize RECTANGLE = new ISBannerSize(300, 250);
    /**
     * SMART stays 50 dp tall here; on tablets the real SDK uses 90.
     */
    public static final ISBannerSize SMART = new ISBannerSize(-1, 50);

    final int width;
    final int height;

    private ISBannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
