/*
 * Stand-in for the host SDK's consent answers: whether the GDPR dialog was shown, and whether the
 * user allowed targeted ads.
 */
package com.dordenix.aether.plugin.consent;

public class ConsentPrefs {
    private final boolean dialogShown;
    private final boolean targetedAdsAllowed;

    public ConsentPrefs(boolean dialogShown, boolean targetedAdsAllowed) {
        this.dialogShown = dialogShown;
        this.targetedAdsAllowed = targetedAdsAllowed;
    }

    public boolean getGDPRDialogShown() {
        return dialogShown;
    }

    public boolean getTargetedAdsAllowed() {
        return targetedAdsAllowed;
    }
}
