/*
 * Stand-in for the host SDK's kinds of plug-in.
 */
package com.dordenix.aether.discovery;

public enum AetherPluginType {
    ServicePlugin
}
