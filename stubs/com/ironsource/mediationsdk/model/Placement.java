/*
 * Stand-in for the ironSource SDK (not served by the package registries): a rewarded placement's
 * reward.
 */
package com.ironsource.mediationsdk.model;

/**
 * Carries a rewarded placement's reward name and amount, returned as given.
 */
public class Placement {
    private final String rewardName;
    private final int rewardAmount;

    public Placement(String rewardName, int rewardAmount) {
        this.rewardName = rewardName;
        this.rewardAmount = rewardAmount;
    }

    public String getRewardName() {
        return rewardName;
    }

    public int getRewardAmount() {
        return rewardAmount;
    }
}
