/*
 * Checks that dispatch start reports the preloaded config and fails for a placement never
 * preloaded.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dordenix.aether.plugin.mediation.EventLog;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DispatchMediationProviderTest {
    @Test
    public void startReportsThePreloadedDataAndFailsForAPlacementNeverPreloaded() throws Exception {
        DispatchMediationProvider provider = new DispatchMediationProvider();
        EventLog log = new EventLog(false);
        provider.setMediationListener(log);
        // A null context is accepted here.
        provider.initWithData(null, new JSONObject());
        JSONObject preloaded = new JSONObject("{\"msg\":\"hello\"}");

        provider.preload("p1", preloaded);
        provider.start("p1", new JSONObject("{\"msg\":\"other\"}"));
        // Start runs through to didStop at once, and the last event carries the very object passed
        // to preload, not start's data.
        assertSame(preloaded, log.lastData);
        // p2 was never preloaded, so start fails with code 8.
        provider.start("p2", null);

        assertEquals(List.of("dispatch didPreload p1", "dispatch didStart p1", "dispatch didStop p1",
                "dispatch didFailToStart p2 8 Placement not found."), log.events);
    }
}
