/*
 * Stand-in for the host SDK's service registry, which loads these plug-ins; the host itself is
 * not part of this project. The host registers its services by name; providers look them up.
 */
package com.dordenix.aether;

import com.dordenix.aether.core.ServiceNotFoundException;

import java.util.HashMap;
import java.util.Map;

public final class AetherSDK {
    private static final Map<String, Object> services = new HashMap<>();

    private AetherSDK() {
    }

    /**
     * Registers a service under its name; null takes the name out again.
     */
    public static void registerService(String name, Object service) {
        if (service == null) {
            services.remove(name);
        } else {
            services.put(name, service);
        }
    }

    public static Object getService(String name) throws ServiceNotFoundException {
        Object service = services.get(name);
        if (service == null) {
            throw new ServiceNotFoundException(name);
        }
        return service;
    }
}
