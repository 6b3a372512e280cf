/*
 * Stand-in for the host SDK's signed-in account.
 */
package com.dordenix.aether.plugin.auth;

public class AetherAccount {
    private final String uid;

    public AetherAccount(String uid) {
        this.uid = uid;
    }

    public String getUID() {
        return uid;
    }
}
