/*
 * Stand-in for the host SDK's exception for a service that is not registered.
 */
package com.dordenix.aether.core;

public class ServiceNotFoundException extends Exception {
    public ServiceNotFoundException(String name) {
        super("Service not found: " + name);
    }
}
