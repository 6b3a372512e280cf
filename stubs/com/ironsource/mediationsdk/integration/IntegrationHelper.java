/*
 * Stand-in for the ironSource SDK (not served by the package registries): the integration check.
 * It checks that the app's manifest asks for what the SDK needs, the INTERNET permission, and logs
 * the verdict.
 */
package com.ironsource.mediationsdk.integration;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        boolean internet;
        try {
            String[] requested = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Only INTERNET is checked here; the real helper also checks adapters, manifest
            // entries and other permissions.
            internet = requested != null && Arrays.asList(requested).contains(Manifest.permission.INTERNET);
        } catch (PackageManager.NameNotFoundException e) {
            internet = false;
        }
        Log.i("IntegrationHelper", "INTERNET permission - " + (internet ? "VERIFIED" : "MISSING"));
    }
}
