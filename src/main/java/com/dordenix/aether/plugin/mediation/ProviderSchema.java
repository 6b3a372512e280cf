/*
 * Wraps a placement's JSON config, reads its reward list and overlays extra keys onto it. The
 * wrapped object is the caller's own: getConfig returns it and mergeExtra writes into it, so
 * changes show wherever that JSONObject is held.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A placement's JSON config, as the host hands it to preload or initWithData.
 */
public class ProviderSchema {
    protected JSONObject mConfig;

    public ProviderSchema(JSONObject config) {
        mConfig = config;
    }

    public JSONObject getConfig() {
        return mConfig;
    }

    /**
     * The config's "rewards" array of {"type", "qty"}; empty when it has none.
     */
    public List<RewardItem> getRewards() {
        List<RewardItem> rewards = new ArrayList<>();
        // optJSONArray yields null when rewards is absent or not an array, which leaves the result
        // an empty list rather than null.
        JSONArray items = mConfig.optJSONArray("rewards");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    // Entries that are not objects are skipped, and a missing or non-numeric qty
                    // reads as 0.
                    rewards.add(new RewardItem(item.optString("type"), item.optInt("qty")));
                }
            }
        }
        return rewards;
    }

    /**
     * Copies every key of a non-null extra into the config, replacing keys it already has.
     */
    public void mergeExtra(JSONObject extra) {
        if (extra == null) {
            return;
        }
        Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mConfig.put(key, extra.get(key));
            } catch (JSONException e) {
                // put's checked JSONException is rethrown unchecked, so callers need no throws
                // clause; keys merged before the failure stay merged.
                throw new IllegalArgumentException(e);
            }
        }
    }
}
