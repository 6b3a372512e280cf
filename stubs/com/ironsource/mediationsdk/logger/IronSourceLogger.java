/*
 * Stand-in for the ironSource SDK (not served by the package registries): log tags and levels.
 */
package com.ironsource.mediationsdk.logger;

/**
 * Defines only the API tag and the INFO log level.
 */
public final class IronSourceLogger {
    public enum IronSourceTag {
        API
    }

    public static final class IronSourceLogLevel {
        public static final int INFO = 1;
    }
}
