/*
 * Drives the admob provider under Robolectric and asserts the exact event lines it reports. Ad
 * loads answer on the main looper, so nothing is loaded until the looper is idled. The preload
 * helper idles; a bare provider.preload leaves the load pending, which lets a test start a
 * placement before its load finishes.
 */
package com.dordenix.aether.plugin.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.dordenix.aether.plugin.mediation.EventLog;
import com.google.android.gms.ads.AdListener;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdmobMediationProviderTest {
    /**
     * JUnit builds a fresh instance for each test, so every test gets its own provider and log.
     */
    private final AdmobMediationProvider provider = new AdmobMediationProvider();
    private final EventLog log = new EventLog(false);

    @Before
    public void init() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.setMediationListener(log);
        provider.initWithData(activity, new JSONObject());
    }

    private void preload(String placement, String config) throws Exception {
        provider.preload(placement, new JSONObject(config));
        // Delivers every pending load, including those queued by earlier bare preloads, in the
        // order they were made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialAndVideoShowOnceLoadedThenTheirPlacementIsGone() throws Exception {
        provider.preload("i", new JSONObject("{\"adtype\":\"interstitial\",\"adunit\":\"unit/i\"}"));
        // i has not loaded yet, so this start fails with code 0 before any didPreload appears.
        provider.start("i", null);
        // Idling here completes i as well, so didPreload i comes before didPreload v.
        preload("v", "{\"adtype\":\"video\",\"adunit\":\"unit/v\"}");
        provider.start("i", null);
        provider.start("v", null);
        // A shown interstitial or video is dropped once it stops, so showing it again needs a
        // fresh preload.
        provider.start("i", null);

        assertEquals(List.of("admob didFailToStart i 0 InterstitialAd not loaded yet.", "admob didPreload i", "admob didPreload v",
                "admob didStart i", "admob didStop i", "admob didStart v", "admob didStop v",
                "admob didFailToStart i 0 placement not found"), log.events);
    }

    @Test
    public void rewardedVideoServesEveryRvideoPlacementAndPaysTheSdkReward() throws Exception {
        provider.preload("r1", new JSONObject("{\"adtype\":\"rvideo\",\"adunit\":\"unit/r\"}"));
        // Both placements use one ad unit and only the second preload idles. Their didPreload
        // order is not fixed, hence the size and containsAll checks.
        preload("r2", "{\"adtype\":\"rvideo\",\"adunit\":\"unit/r\"}");
        List<String> preloads = List.copyOf(log.events);
        log.events.clear();
        provider.start("r1", null);
        // r1 pays the SDK's own reward of 10 coins, since its config lists none; r2 is then
        // expected to fail with code 0 and "Rewarded video expired.".
        provider.start("r2", null);

        assertEquals(2, preloads.size());
        assertTrue(preloads.containsAll(List.of("admob didPreload r1", "admob didPreload r2")));
        assertEquals(List.of("admob didStart r1", "admob didConfirmReward r1 [10 coins]", "admob didStop r1",
                "admob didFailToStart r2 0 Rewarded video expired."), log.events);
    }

    @Test
    public void bannerShowsInAPopupAtItsPositionUntilStopped() throws Exception {
        preload("b", "{\"adtype\":\"banner\",\"adunit\":\"unit/b\",\"pos\":\"top\"}");
        provider.start("b", null);
        PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Starting a banner that is already showing dismisses the first popup, shows a new one and
        // reports didStart again.
        provider.start("b", null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View adView = popup.getContentView();

        assertFalse(first.isShowing());
        assertTrue(popup.isShowing());
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, (int) ReflectionHelpers.getField(popup, "mGravity"));
        adView.performClick();
        // The user comes back from the tapped ad; the banner is still on screen.
        ((AdListener) ReflectionHelpers.getField(adView, "listener")).onAdClosed();
        // Closing after the tap reported nothing; stop now dismisses the popup, detaches the view
        // and reports didStop.
        provider.stop("b");
        preload("never", "{\"adtype\":\"banner\",\"adunit\":\"unit/b\"}");
        // A banner that was preloaded but never started still answers stop with didStop; pos is
        // optional, unlike adtype and adunit.
        provider.stop("never");

        assertFalse(popup.isShowing());
        assertNull(adView.getParent());
        assertEquals(List.of("admob didPreload b", "admob didStart b", "admob didStart b", "admob didClick b",
                "admob didStop b", "admob didStop b", "admob didPreload never", "admob didStop never"), log.events);
    }

    @Test
    public void malformedUnknownAndFailedPlacementsAreNotKept() throws Exception {
        // The first argument is JUnit's failure text, not the expected exception message. A config
        // missing adunit or adtype throws at once and reports nothing.
        assertThrows("Malformed Admob placement", IllegalArgumentException.class,
                () -> provider.preload("x", new JSONObject("{\"adtype\":\"banner\"}")));
        assertThrows("Malformed Admob placement", IllegalArgumentException.class,
                () -> provider.preload("x", new JSONObject("{\"adunit\":\"unit/x\"}")));

        // An unknown adtype is reported rather than thrown: didFailToPreload with code 0.
        preload("u", "{\"adtype\":\"popunder\",\"adunit\":\"unit/u\"}");
        preload("i", "{\"adtype\":\"interstitial\",\"adunit\":\"\"}");
        preload("r", "{\"adtype\":\"rvideo\",\"adunit\":\"\"}");
        provider.start("i", null);
        // An empty adunit fails the SDK load with code 1 and an empty message. The failed
        // placement is not kept, so start cannot find it.
        provider.start("r", null);

        assertEquals(List.of("admob didFailToPreload u 0 Unrecognized ad type",
                "admob didFailToPreload i 1 ", "admob didFailToPreload r 1 ",
                "admob didFailToStart i 0 placement not found", "admob didFailToStart r 0 placement not found"), log.events);
    }
}
