/*
 * Immutable reward: a type name and a quantity, built from a config entry or from an SDK's reward.
 */
package com.dordenix.aether.plugin.mediation;

public class RewardItem {
    private final String type;
    private final int qty;

    public RewardItem(String type, int qty) {
        this.type = type;
        this.qty = qty;
    }

    public String getRewardType() {
        return type;
    }

    public int getRewardQty() {
        return qty;
    }
}
