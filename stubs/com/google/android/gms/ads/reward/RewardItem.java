/*
 * Stand-in for Google Mobile Ads (not served by the package registries): what a rewarded ad pays.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
