/*
 * Callback surface from providers back to the host. In the tests, each preload is answered by
 * didPreload or didFailToPreload, and each start by didStart or didFailToStart; a placement that
 * was shown ends with didStop.
 */
package com.dordenix.aether.plugin.mediation;

import java.util.List;

import org.json.JSONObject;

/**
 * The host's mediation service; providers answer it through its Listener.
 */
public interface MediationService {
    interface Listener {
        void didPreload(MediationProviderBase provider, String placement, JSONObject data);

        void didFailToPreload(MediationProviderBase provider, String placement, MediationError error);

        void didStart(MediationProviderBase provider, String placement, JSONObject data);

        void didFailToStart(MediationProviderBase provider, String placement, MediationError error);

        void didStop(MediationProviderBase provider, String placement, JSONObject data);

        void didClick(MediationProviderBase provider, String placement, JSONObject data);

        /**
         * rewards is what the placement pays; the tests show both rewards taken from the
         * placement's config and rewards supplied by the ad SDK.
         */
        void didConfirmReward(MediationProviderBase provider, String placement, JSONObject data, List<RewardItem> rewards);

        void didChangeAvailability(MediationProviderBase provider, String placement, JSONObject data, boolean available);
    }
}
