/*
 * Stand-in for Google Mobile Ads (not served by the package registries): the one rewarded video
 * of an app. One load runs at a time; once loaded, show() plays it to the end, pays the stand-in's
 * reward of 10 "coins" and closes it; a shown ad is spent.
 */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loading;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (loading) {
            return;
        }
        loading = true;
        AdRequest.load(adUnitId, () -> {
            loading = false;
            loaded = true;
            listener.onRewardedVideoAdLoaded();
        }, errorCode -> {
            loading = false;
            listener.onRewardedVideoAdFailedToLoad(errorCode);
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        // This stub always pays 10 coins; the real SDK pays the reward set for the ad unit.
        listener.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return "coins";
            }

            @Override
            public int getAmount() {
                return 10;
            }
        });
        listener.onRewardedVideoAdClosed();
    }
}
