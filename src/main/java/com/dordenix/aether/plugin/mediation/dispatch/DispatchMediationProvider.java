/*
 * Mediation provider that stores each preloaded placement's data and replays it to the listener
 * when that placement is started. preload stores the data and reports didPreload at once. start
 * looks the placement up and reports didStart then didStop back to back, or didFailToStart when
 * nothing was stored for it. Initialisation and readiness always succeed, and entries are never
 * removed from the map.
 */
package com.dordenix.aether.plugin.mediation.dispatch;

import android.content.Context;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;

import java.util.HashMap;

import org.json.JSONObject;

@AetherPlugin(id = "dispatch", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class DispatchMediationProvider extends MediationProviderBase {
    /**
     * Keyed by placement; a second preload of the same placement replaces the earlier data, and
     * storing null data makes start treat the placement as unknown.
     */
    private HashMap<String, JSONObject> requests = new HashMap<>();
    private MediationService.Listener listener;

    @Override
    public boolean initWithData(Context context, JSONObject data) {
        return true;
    }

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void preload(String placement, JSONObject data) {
        requests.put(placement, data);
        if(listener != null) {
            listener.didPreload(this, placement, data);
        }
    }

    @Override
    public void start(String placement, JSONObject data) {
        // The listener receives the data stored at preload; the data passed to start is not used.
        JSONObject request = requests.get(placement);
        if(request != null) {
            if(listener != null) {
                listener.didStart(this, placement, request);
            }

            // Auto Stop
            if(listener != null) {
                listener.didStop(this, placement, request);
            }
        } else {
            if(listener != null) {
                // Reached only when no preload stored non-null data for this placement.
                listener.didFailToStart(this, placement, new MediationError(0, 8L, null, "Placement not found."));
            }
        }
    }
}
