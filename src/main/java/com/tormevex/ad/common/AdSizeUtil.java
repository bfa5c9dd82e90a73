package com.tormevex.ad.common;

/** The interstitial sizes in dp, by size id. */
public class AdSizeUtil {
    private static final int[][] SIZES = {{300, 250}};

    public static int getDefaultSizeId() {
        return 0;
    }

    public static int getWidth(int sizeId) {
        return SIZES[sizeId][0];
    }

    public static int getHeight(int sizeId) {
        return SIZES[sizeId][1];
    }
}
