/*
 * Runs every mediation plug-in end to end the way a host would. It registers the services, creates
 * each provider by its plug-in id, wires the shared EventLog and any lifecycle listener, and
 * initialises it. It then preloads one placement per ad type, idles the main looper so queued SDK
 * answers arrive, and finishes the web page's load. Last, it starts every placement and stops
 * those that stay on screen.
 */
package com.dordenix.aether.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.mediation.EventLog;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.admob.AdmobMediationProvider;
import com.dordenix.aether.plugin.mediation.dispatch.DispatchMediationProvider;
import com.dordenix.aether.plugin.mediation.ironsrc.IronsrcMediationProvider;
import com.dordenix.aether.plugin.mediation.webview.ShadowWebEngine;
import com.dordenix.aether.plugin.mediation.webview.WebViewProvider;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The host's part, and no more, under Robolectric: `mvn test -Dtest=HostExample` prints every
 * event of the four providers. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebEngine.class)
public class HostExample {
    /**
     * The only classes create searches. A plug-in left out here cannot be loaded by id, and if two
     * classes share an id the first one listed wins.
     */
    private static final List<Class<? extends MediationProviderBase>> PLUGINS = List.of(
            AdmobMediationProvider.class, DispatchMediationProvider.class,
            IronsrcMediationProvider.class, WebViewProvider.class);

    /** The host creates a mediation plug-in by its @AetherPlugin id. */
    private static MediationProviderBase create(String id) throws Exception {
        for (Class<? extends MediationProviderBase> plugin : PLUGINS) {
            // Each listed class must carry @AetherPlugin; otherwise getAnnotation returns null and
            // the next line throws NullPointerException.
            AetherPlugin info = plugin.getAnnotation(AetherPlugin.class);
            if (info.svc().equals("mediation") && info.id().equals(id)) {
                // Needs an accessible no-argument constructor; an exception thrown inside it
                // arrives wrapped in InvocationTargetException.
                return plugin.getDeclaredConstructor().newInstance();
            }
        }
        throw new IllegalArgumentException("No mediation plug-in " + id);
    }

    private static MediationProviderBase load(String id, Activity activity, EventLog log, String config) throws Exception {
        MediationProviderBase provider = create(id);
        // The listener is set before initWithData, so events raised while initialising already
        // have somewhere to go.
        provider.setMediationListener(log);
        ActivityLifecycleListener lifecycle = provider.getActivityLifecycleListener();
        if (lifecycle != null) {
            // Registered on the Application, so it hears every activity, not just this one.
            activity.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        }
        // The result is only printed; a provider whose init returns false still has its placements
        // preloaded and started below.
        System.out.println(id + " initWithData: " + provider.initWithData(activity, new JSONObject(config)));
        return provider;
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both services are registered before any load. The ironsrc tests show that its init needs
        // auth to start the SDK and that it passes consent on.
        AetherSDK.registerService("auth", new AuthService(new AetherAccount("player-1")));
        AetherSDK.registerService("consent", new ConsentService(new ConsentPrefs(true, true)));
        EventLog log = new EventLog(true);

        MediationProviderBase admob = load("admob", activity, log, "{}");
        MediationProviderBase dispatch = load("dispatch", activity, log, "{}");
        // ironsrc requires a key; its tests show initWithData throwing IllegalArgumentException
        // for an empty config.
        MediationProviderBase ironsrc = load("ironsrc", activity, log, "{\"key\":\"demo-app-key\"}");
        MediationProviderBase webview = load("webview", activity, log, "{}");

        admob.preload("admob-interstitial", new JSONObject("{\"adtype\":\"interstitial\",\"adunit\":\"demo/interstitial\"}"));
        admob.preload("admob-rvideo", new JSONObject("{\"adtype\":\"rvideo\",\"adunit\":\"demo/rewarded\"}"));
        admob.preload("admob-banner", new JSONObject("{\"adtype\":\"banner\",\"adunit\":\"demo/banner\",\"pos\":\"top\"}"));
        dispatch.preload("dispatch-news", new JSONObject("{\"msg\":\"news\"}"));
        ironsrc.preload("is-interstitial", new JSONObject("{\"adtype\":\"interstitial\",\"rewards\":[{\"type\":\"gems\",\"qty\":2}]}"));
        ironsrc.preload("is-rvideo", new JSONObject("{\"adtype\":\"rvideo\"}"));
        ironsrc.preload("is-banner", new JSONObject("{\"adtype\":\"banner\"}"));
        // Per the ironsrc tests, an offerwall scales these 100 coins by the credits earned, so 5
        // credits pay 500 coins.
        ironsrc.preload("is-offerwall", new JSONObject("{\"adtype\":\"crosspromo\",\"rewards\":[{\"type\":\"coins\",\"qty\":100}]}"));
        webview.preload("webview-page", new JSONObject("{\"url\":\"https://example.com/promo\",\"js\":true}"));

        // The SDKs answer on the main thread; the web engine finishes the page.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = ShadowWebEngine.latest;
        // Robolectric loads no pages, so the client's onPageFinished is called directly to
        // complete the load.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://example.com/promo");

        for (String placement : List.of("admob-interstitial", "admob-rvideo", "admob-banner")) {
            // null data: the dispatch tests show that start reports the preloaded config, not
            // start's own data.
            admob.start(placement, null);
        }
        dispatch.start("dispatch-news", null);
        for (String placement : List.of("is-interstitial", "is-rvideo", "is-banner", "is-offerwall")) {
            ironsrc.start(placement, null);
        }
        webview.start("webview-page", null);

        // Only banners and the web page stay shown; the tests show interstitials, videos,
        // offerwalls and dispatch reporting didStop by themselves.
        admob.stop("admob-banner");
        ironsrc.stop("is-banner");
        webview.stop("webview-page");
    }
}
