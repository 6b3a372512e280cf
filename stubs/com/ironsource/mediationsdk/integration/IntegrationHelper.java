/*
 * Stand-in for the ironSource SDK (not served by the package registries): the integration check.
 * It checks what the SDK needs of the app, the INTERNET permission, and logs the verdict.
 */
package com.ironsource.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        boolean internet = activity.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
        Log.i("IntegrationHelper", "INTERNET permission - " + (internet ? "VERIFIED" : "MISSING"));
    }
}
