/*
 * Immutable error value handed to the listener's failure callbacks; EventLog prints it as code
 * then message, such as "0 placement not found".
 */
package com.dordenix.aether.plugin.mediation;

public class MediationError {
    private final int domain;
    private final long code;
    private final String reason;
    private final String message;

    public MediationError(int domain, long code, String reason, String message) {
        this.domain = domain;
        this.code = code;
        this.reason = reason;
        this.message = message;
    }

    public long getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
