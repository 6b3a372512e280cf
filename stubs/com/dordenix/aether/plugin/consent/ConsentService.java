/*
 * Stand-in for the host SDK's consent service: it holds the current answers and tells its
 * listeners when the host records new ones.
 */
package com.dordenix.aether.plugin.consent;

import java.util.ArrayList;
import java.util.List;

public class ConsentService {
    public interface ConsentListener {
        boolean onConsent(ConsentPrefs consentPrefs);
    }

    private final List<ConsentListener> listeners = new ArrayList<>();
    private ConsentPrefs prefs;

    public ConsentService(ConsentPrefs prefs) {
        this.prefs = prefs;
    }

    public ConsentPrefs getConsentPrefs() {
        return prefs;
    }

    public void registerConsentListener(ConsentListener listener) {
        listeners.add(listener);
    }

    /**
     * Records the user's answers and reports them to every listener.
     */
    public void setConsentPrefs(ConsentPrefs prefs) {
        this.prefs = prefs;
        for (ConsentListener listener : new ArrayList<>(listeners)) {
            listener.onConsent(prefs);
        }
    }
}
