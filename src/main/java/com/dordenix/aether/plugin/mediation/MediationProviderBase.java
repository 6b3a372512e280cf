/*
 * Contract every mediation plug-in implements. Results of preload and start come back through the
 * listener, and each event names the placement id the host passed in; initWithData and isReady
 * answer directly.
 */
package com.dordenix.aether.plugin.mediation;

import android.content.Context;

import com.dordenix.aether.core.ActivityLifecycleListener;

import org.json.JSONObject;

/**
 * Base of every mediation plug-in. The host sets the listener, calls initWithData, registers the
 * lifecycle listener, then preloads, starts and stops placements by id.
 */
public abstract class MediationProviderBase {
    public abstract void setMediationListener(MediationService.Listener listener);

    /**
     * A false result need not be final: the ironsrc tests call it again once an auth service is
     * registered, and it then returns true.
     */
    public abstract boolean initWithData(Context context, JSONObject data);

    public abstract boolean isReady();

    public abstract void preload(String placement, JSONObject data);

    public abstract void start(String placement, JSONObject data);

    /**
     * Providers that show nothing lasting have nothing to stop.
     */
    public void stop(String placement) {
    }

    /**
     * Null when the provider has no use for activity events.
     */
    public ActivityLifecycleListener getActivityLifecycleListener() {
        return null;
    }
}
