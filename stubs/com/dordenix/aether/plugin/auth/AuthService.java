/*
 * Stand-in for the host SDK's sign-in service: it holds the account the host gives it.
 */
package com.dordenix.aether.plugin.auth;

public class AuthService {
    private final AetherAccount account;

    public AuthService(AetherAccount account) {
        this.account = account;
    }

    public AetherAccount getAccount() {
        return account;
    }
}
