/*
 * Tests the ironsrc provider against an IronSource SDK whose calls are logged and read back
 * through ShadowLog, alongside the event lines the provider reports. Setup resets the SDK's static
 * state, registers auth and consent with AetherSDK, builds the activity used for init, and
 * registers the provider's lifecycle listener. Each test inits with a key, preloads by adtype and
 * starts, then checks rewards, availability, banner placement and which activity reaches the SDK.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.mediation.EventLog;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IronsrcMediationProviderTest {
    private final IronsrcMediationProvider provider = new IronsrcMediationProvider();
    private final EventLog log = new EventLog(false);
    /**
     * Kept so a test can pause and resume the activity that was passed to initWithData.
     */
    private ActivityController<Activity> controller;

    @Before
    public void registerWithTheHost() {
        // IronSource state is static and would otherwise carry over from one test to the next.
        IronSource.reset();
        // AetherSDK holds services globally; registering both here undoes any test that replaced
        // them.
        AetherSDK.registerService("auth", new AuthService(new AetherAccount("user-7")));
        AetherSDK.registerService("consent", new ConsentService(new ConsentPrefs(true, true)));
        controller = Robolectric.buildActivity(Activity.class).setup();
        provider.setMediationListener(log);
        // Registered on the Application, so the listener hears every activity; the last test shows
        // that only the init activity reaches the SDK.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(provider.getActivityLifecycleListener());
    }

    private boolean init(String config) throws Exception {
        return provider.initWithData(controller.get(), new JSONObject(config));
    }

    private void preload(String placement, String config) throws Exception {
        provider.preload(placement, new JSONObject(config));
    }

    /** What the SDK was told, from its log. */
    private static List<String> sdkLog(String tag) {
        // Messages come back in the order they were logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void initGivesTheSdkConsentUserAndKeyAndValidatesOnRequest() throws Exception {
        // Without a key, init throws. The expected SDK log holds only the second init's lines, so
        // the failed init called nothing.
        assertThrows(IllegalArgumentException.class, () -> init("{}"));

        // validate asks for the integration check, which is logged under the IntegrationHelper
        // tag.
        assertTrue(init("{\"key\":\"app-1\",\"validate\":true}"));

        // The order is consent, then the auth account's id, then init with the configured key.
        assertEquals(List.of("setConsent(true)", "setUserId(user-7)", "init(app-1)"), sdkLog("IronSource"));
        assertEquals(List.of("INTERNET permission - VERIFIED"), sdkLog("IntegrationHelper"));
    }

    @Test
    public void consentNotYetAskedIsSetWhenTheHostReportsIt() throws Exception {
        ConsentService consent = new ConsentService(new ConsentPrefs(false, false));
        AetherSDK.registerService("consent", consent);
        // With prefs built from false, false, init passes no consent.
        init("{\"key\":\"app-1\"}");
        assertFalse(sdkLog("IronSource").contains("setConsent(true)"));

        // Setting new prefs on the registered service reaches the provider, which then passes
        // consent to the SDK.
        consent.setConsentPrefs(new ConsentPrefs(true, true));

        assertTrue(sdkLog("IronSource").contains("setConsent(true)"));
    }

    @Test
    public void withoutAuthTheSdkIsNotStartedAndPreloadsWaitForIt() throws Exception {
        AetherSDK.registerService("auth", null);
        // With no auth service, init returns false and never calls the SDK's init.
        assertFalse(init("{\"key\":\"app-1\"}"));
        assertFalse(sdkLog("IronSource").contains("init(app-1)"));

        preload("rv", "{\"adtype\":\"rvideo\"}");
        // Preloading rv again before the SDK starts replaces the first request, which is reported
        // failed with code 7.
        preload("rv", "{\"adtype\":\"rvideo\"}");
        preload("wall", "{\"adtype\":\"crosspromo\"}");
        AetherSDK.registerService("auth", new AuthService(null));
        // An auth service with no account is enough: init now succeeds, and each waiting preload
        // reports didPreload, then didChangeAvailability true.
        assertTrue(init("{\"key\":\"app-1\"}"));

        assertEquals(List.of("ironsrc didFailToPreload rv 7 Load interrupted by preload",
                "ironsrc didPreload rv", "ironsrc didChangeAvailability rv true",
                "ironsrc didPreload wall", "ironsrc didChangeAvailability wall true"), log.events);
    }

    @Test
    public void interstitialConfirmsItsRewardsAndFailsOnceTheSdkHasNoAd() throws Exception {
        init("{\"key\":\"app-1\"}");
        preload("i", "{\"adtype\":\"interstitial\",\"rewards\":[{\"type\":\"gems\",\"qty\":2}]}");
        // Configured rewards are confirmed between didStart and didStop, here [2 gems].
        provider.start("i", null);
        preload("j", "{\"adtype\":\"interstitial\"}");
        IronSource.reset(); // the SDK drops the ad it held
        // Availability was reported true at preload, yet start still fails with code 8 once the
        // SDK holds no ad.
        provider.start("j", null);

        assertEquals(List.of("ironsrc didPreload i", "ironsrc didChangeAvailability i true",
                "ironsrc didStart i", "ironsrc didConfirmReward i [2 gems]", "ironsrc didStop i",
                "ironsrc didPreload j", "ironsrc didChangeAvailability j true",
                "ironsrc didFailToStart j 8 Ad no longer valid. Please preload again."), log.events);
    }

    @Test
    public void rewardedVideoPaysConfiguredRewardsElseTheSdkPlacementReward() throws Exception {
        init("{\"key\":\"app-1\"}");
        preload("r1", "{\"adtype\":\"rvideo\",\"rewards\":[{\"type\":\"lives\",\"qty\":3}]}");
        preload("r2", "{\"adtype\":\"rvideo\"}");
        provider.start("r1", null);
        // r1 pays its configured [3 lives]; r2 lists none, so the SDK's placement reward [10
        // coins] is paid.
        provider.start("r2", null);
        // An SDK that reports the show after start returns: its own "opened" starts nothing twice.
        RewardedVideoListener sdk = ReflectionHelpers.getStaticField(IronSource.class, "rewardedVideoListener");
        // Taken off before r3 is preloaded, so r3's SDK callbacks come only from the three calls
        // replayed by hand below.
        IronSource.setRewardedVideoListener(null);
        preload("r3", "{\"adtype\":\"rvideo\"}");
        provider.start("r3", null);
        sdk.onRewardedVideoAdOpened();
        sdk.onRewardedVideoAdRewarded(new Placement("coins", 10));
        // The Placement gives [10 coins], and closing reports didStop for r3.
        sdk.onRewardedVideoAdClosed();

        assertEquals(List.of("ironsrc didPreload r1", "ironsrc didPreload r2",
                "ironsrc didStart r1", "ironsrc didConfirmReward r1 [3 lives]", "ironsrc didStop r1",
                "ironsrc didStart r2", "ironsrc didConfirmReward r2 [10 coins]", "ironsrc didStop r2",
                "ironsrc didPreload r3", "ironsrc didStart r3", "ironsrc didConfirmReward r3 [10 coins]",
                "ironsrc didStop r3"), log.events);
    }

    @Test
    public void bannerShowsFullWidthAtItsPositionReportsTapsAndStops() throws Exception {
        init("{\"key\":\"app-1\"}");
        preload("b", "{\"adtype\":\"banner\",\"pos\":\"top\"}");
        provider.start("b", null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();

        assertTrue(popup.isShowing());
        // The banner spans the full width and sits top centre for pos top.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, (int) ReflectionHelpers.getField(popup, "mGravity"));
        // A tap on the banner view reports didClick.
        popup.getContentView().performClick();
        provider.stop("b");

        assertFalse(popup.isShowing());
        assertEquals(List.of("ironsrc didPreload b", "ironsrc didStart b", "ironsrc didClick b", "ironsrc didStop b"), log.events);
    }

    @Test
    public void offerwallScalesConfiguredRewardsByTheCreditsElseReportsCredits() throws Exception {
        init("{\"key\":\"app-1\"}");
        preload("w1", "{\"adtype\":\"crosspromo\",\"rewards\":[{\"type\":\"coins\",\"qty\":100}]}");
        provider.start("w1", null);
        preload("w2", "{\"adtype\":\"crosspromo\"}");
        provider.start("w2", null);

        // w1's 100 coins are scaled by the 5 credits earned, giving [500 coins]; w2 has no rewards
        // and reports [5 credits].
        assertEquals(List.of("ironsrc didPreload w1", "ironsrc didStart w1", "ironsrc didConfirmReward w1 [500 coins]",
                "ironsrc didStop w1", "ironsrc didPreload w2", "ironsrc didStart w2",
                "ironsrc didConfirmReward w2 [5 credits]", "ironsrc didStop w2"), log.events);
    }

    @Test
    public void onlyTheInitActivityResumesAndPausesTheSdk() throws Exception {
        init("{\"key\":\"app-1\"}");
        controller.pause().resume();
        // setup resumes this second activity before it pauses, yet neither event reaches the SDK;
        // only the init activity's pause and resume are logged.
        Robolectric.buildActivity(Activity.class).setup().pause();

        List<String> lifecycle = sdkLog("IronSource").stream()
                .filter(msg -> msg.startsWith("onPause") || msg.startsWith("onResume")).collect(Collectors.toList());
        // The SDK logs each call with its argument's class name.
        assertEquals(List.of("onPause(android.app.Activity)", "onResume(android.app.Activity)"), lifecycle);
    }

    @Test
    public void unsupportedTypesAndUnknownIdsFail() throws Exception {
        init("{\"key\":\"app-1\"}");
        // native is unsupported: preload fails with code 6, and start on it fails the same way.
        preload("n", "{\"adtype\":\"native\"}");
        provider.start("n", null);
        // An id that was never preloaded fails with code 7.
        provider.start("nothing", null);

        assertEquals(List.of("ironsrc didFailToPreload n 6 Unsupported ad type", "ironsrc didFailToStart n 6 Unsupported ad type",
                "ironsrc didFailToStart nothing 7 Loading previously interrupted"), log.events);
    }
}
