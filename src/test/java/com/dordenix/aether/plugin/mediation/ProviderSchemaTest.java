/*
 * Checks how ProviderSchema reads the rewards array and how it merges extra keys one by one.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderSchemaTest {
    @Test
    public void rewardsAreReadFromTheConfig() throws Exception {
        List<RewardItem> rewards = new ProviderSchema(new JSONObject(
                "{\"rewards\":[{\"type\":\"gems\",\"qty\":3},{\"type\":\"coins\",\"qty\":50}]}")).getRewards();

        assertEquals(2, rewards.size());
        assertEquals("gems", rewards.get(0).getRewardType());
        assertEquals(3, rewards.get(0).getRewardQty());
        assertEquals("coins", rewards.get(1).getRewardType());
        assertEquals(50, rewards.get(1).getRewardQty());
        // A config with no rewards key gives an empty list, not null.
        assertTrue(new ProviderSchema(new JSONObject("{\"adtype\":\"rvideo\"}")).getRewards().isEmpty());
    }

    @Test
    public void mergeExtraCopiesTheExtraKeysOverTheConfig() throws Exception {
        ProviderSchema schema = new ProviderSchema(new JSONObject("{\"adunit\":\"a\",\"pos\":\"top\"}"));

        schema.mergeExtra(new JSONObject("{\"adunit\":\"b\",\"rewards\":[]}"));
        // A null extra is ignored and leaves the config as it was.
        schema.mergeExtra(null);

        // The string comparison relies on key order: adunit keeps its first place with value b,
        // pos stays, and the new rewards key comes last.
        assertEquals("{\"adunit\":\"b\",\"pos\":\"top\",\"rewards\":[]}", schema.getConfig().toString());
    }
}
