/*
 * Records mediation events as text so a test can compare a whole sequence with one assertEquals,
 * while HostExample prints them as they arrive. Every callback funnels into add, which builds the
 * line, appends it, keeps the data and prints it when asked.
 */
package com.dordenix.aether.plugin.mediation;

import com.dordenix.aether.discovery.AetherPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The host's side of MediationService.Listener: one line per event, "provider event placement
 * [detail]", kept in order and printed when asked; the last event's data is kept too.
 */
public class EventLog implements MediationService.Listener {
    /**
     * Public and mutable: tests copy it and clear it between phases, as the admob rewarded test
     * does.
     */
    public final List<String> events = new ArrayList<>();
    /**
     * Overwritten on every event, and set to null by the two failure callbacks.
     */
    public JSONObject lastData;
    private final boolean print;

    public EventLog(boolean print) {
        this.print = print;
    }

    private void add(MediationProviderBase provider, String event, String placement, JSONObject data, Object detail) {
        // Every provider must carry @AetherPlugin; otherwise getAnnotation returns null and this
        // line throws NullPointerException.
        String id = provider.getClass().getAnnotation(AetherPlugin.class).id();
        // For example "admob didPreload r1" with no detail, or "dispatch didFailToStart p2 8
        // Placement not found." with one. Without a detail there is no trailing space.
        String line = id + " " + event + " " + placement + (detail == null ? "" : " " + detail);
        events.add(line);
        lastData = data;
        if (print) {
            System.out.println(line);
        }
    }

    @Override
    public void didPreload(MediationProviderBase provider, String placement, JSONObject data) {
        add(provider, "didPreload", placement, data, null);
    }

    @Override
    public void didFailToPreload(MediationProviderBase provider, String placement, MediationError error) {
        // An empty message still leaves the joining space, giving "admob didFailToPreload i 1 ".
        add(provider, "didFailToPreload", placement, null, error.getCode() + " " + error.getMessage());
    }

    @Override
    public void didStart(MediationProviderBase provider, String placement, JSONObject data) {
        add(provider, "didStart", placement, data, null);
    }

    @Override
    public void didFailToStart(MediationProviderBase provider, String placement, MediationError error) {
        add(provider, "didFailToStart", placement, null, error.getCode() + " " + error.getMessage());
    }

    @Override
    public void didStop(MediationProviderBase provider, String placement, JSONObject data) {
        add(provider, "didStop", placement, data, null);
    }

    @Override
    public void didClick(MediationProviderBase provider, String placement, JSONObject data) {
        add(provider, "didClick", placement, data, null);
    }

    @Override
    public void didConfirmReward(MediationProviderBase provider, String placement, JSONObject data, List<RewardItem> rewards) {
        List<String> paid = new ArrayList<>();
        for (RewardItem reward : rewards) {
            paid.add(reward.getRewardQty() + " " + reward.getRewardType());
        }
        // List's toString renders the amounts, such as [10 coins], or [] when there are no
        // rewards; rewards must not be null.
        add(provider, "didConfirmReward", placement, data, paid);
    }

    @Override
    public void didChangeAvailability(MediationProviderBase provider, String placement, JSONObject data, boolean available) {
        // The boolean prints as true or false.
        add(provider, "didChangeAvailability", placement, data, available);
    }
}
