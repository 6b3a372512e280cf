/*
 * Stand-in for Google Mobile Ads (not served by the package registries): the SDK's entry point.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new RewardedVideoAd comes back on each call here; the real SDK returns one shared
        // instance.
        return new RewardedVideoAd();
    }
}
