/*
 * Stand-in for the ironSource SDK (not served by the package registries): receives the SDK's log.
 */
package com.ironsource.mediationsdk.logger;

/**
 * Receives each SDK log message with its tag and level.
 */
public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
