/*
 * Stand-in for Google Mobile Ads (not served by the package registries): an ad request; it
 * carries no targeting here. Also holds the stand-in's load rules, which every ad kind shares.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.IntConsumer;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Posts the load's result to the main looper, as the SDK answers after the call returns: an
     * empty ad unit is an invalid request, any other loads.
     */
    public static void load(String adUnitId, Runnable loaded, IntConsumer failed) {
        // Any non-empty ad unit loads here, unlike the real SDK, which can also report no fill.
        boolean valid = adUnitId != null && !adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) {
                loaded.run();
            } else {
                failed.accept(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }
}
