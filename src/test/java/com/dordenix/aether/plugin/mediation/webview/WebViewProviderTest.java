/*
 * Drives WebViewProvider under Robolectric, where no page really loads. Each test preloads a
 * placement from a JSON config, takes the provider's WebView from ShadowWebEngine.latest and plays
 * the web engine by calling that view's WebViewClient. Starting a placement shows a PopupWindow,
 * which is read back as the app's latest popup. Each test then checks the exact, ordered list of
 * events the provider reported to the EventLog.
 */
package com.dordenix.aether.plugin.mediation.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.dordenix.aether.plugin.mediation.EventLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWebEngine.class)
public class WebViewProviderTest {
    private static final String URL = "https://example.com/promo";

    private final WebViewProvider provider = new WebViewProvider();
    /**
     * JUnit builds a new instance for every test, so each test starts with an empty log; only
     * ShadowWebEngine.latest carries over.
     */
    private final EventLog log = new EventLog(false);
    private Activity activity;

    @Before
    public void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.setMediationListener(log);
        provider.initWithData(activity, new JSONObject());
    }

    /** Preloads the placement and returns its WebView, whose page the web engine has finished. */
    private WebView preloadFinished(String placement, String config) throws Exception {
        provider.preload(placement, new JSONObject(config));
        // Must be read straight after preload, while the provider's view is the last one given a
        // client.
        WebView webView = ShadowWebEngine.latest;
        // Finishing the page is what the provider answers with didPreload.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, URL);
        return webView;
    }

    private PopupWindow start(String placement) {
        provider.start(placement, null);
        // The popup is taken from Robolectric's record of the last PopupWindow shown in the app,
        // not from start.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void pageIsPreloadedShownAndClosedByItsButton() throws Exception {
        WebView webView = preloadFinished("page", "{\"url\":\"" + URL + "\",\"js\":true,\"zoom\":\"disabled\","
                + "\"alpha\":true,\"lightbox\":true}");
        ShadowWebView engine = shadowOf(webView);
        assertEquals(URL, engine.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        assertEquals(Color.TRANSPARENT, engine.getBackgroundColor());

        PopupWindow popup = start("page");
        View frame = popup.getContentView();
        assertTrue(popup.isShowing());
        assertTrue(popup.isFocusable());
        assertEquals(0xCC000000, ((ColorDrawable) popup.getBackground()).getColor());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());
        // The preloaded WebView itself is placed in the frame's content container, so the page
        // loaded during preload is the one shown.
        assertSame(frame.findViewById(R.id.webview_content), webView.getParent());

        frame.findViewById(R.id.webview_closebtn).performClick();
        assertFalse(popup.isShowing());
        // A start after the button closed the popup logs nothing: a stopped page must be preloaded
        // again before it can start.
        provider.start("page", null);

        assertEquals(List.of("webview didPreload page", "webview didStart page", "webview didStop page"), log.events);
    }

    @Test
    public void pageErrorFailsThePreloadAndEachPreloadIsAnsweredOnce() throws Exception {
        provider.preload("page", new JSONObject("{\"url\":\"" + URL + "\"}"));
        WebView webView = ShadowWebEngine.latest;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        // This finish adds no didPreload, because the preload was already answered with its
        // failure.
        client.onPageFinished(webView, URL);
        WebView other = preloadFinished("other", "{\"url\":\"" + URL + "\"}");
        shadowOf(other).getWebViewClient().onPageFinished(other, "https://example.com/next");

        // The failure event carries the error code, then the description and the failing URL
        // joined by a colon.
        assertEquals(List.of("webview didFailToPreload page -2 net::ERR_NAME_NOT_RESOLVED:" + URL,
                "webview didPreload other"), log.events);
    }

    @Test
    public void pageWithNoButtonClosesThroughTheBridgeAndAStartAgainReplacesItsPopup() throws Exception {
        WebView webView = preloadFinished("page", "{\"url\":\"" + URL + "\",\"closebtn\":false}");
        PopupWindow first = start("page");
        // Starting again while the first popup shows dismisses it and opens a new one, logged as
        // didStop then didStart, unlike a start after a close.
        PopupWindow popup = start("page");
        assertFalse(first.isShowing());
        assertEquals(View.GONE, popup.getContentView().findViewById(R.id.webview_closebtn).getVisibility());

        // This is the provider's JavaScript interface named AndroidNative; closePopup is called by
        // reflection, as page script would, since the test does not name the bridge's class.
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidNative");
        bridge.getClass().getMethod("closePopup").invoke(bridge);

        assertFalse(popup.isShowing());
        assertEquals(List.of("webview didPreload page", "webview didStart page", "webview didStop page",
                "webview didStart page", "webview didStop page"), log.events);
    }

    /**
     * Builds a main-frame GET with a user gesture, no redirect and no headers, as a tapped link
     * gives; only the URL varies.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Follows a link on the page; returns the intent started for it, or null if the page keeps it. */
    private Intent follow(WebView webView, String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        boolean opened = client.shouldOverrideUrlLoading(webView, link(url));
        // getNextStartedActivity also removes the intent from Robolectric's queue, so each call
        // sees only its own link's intent; the next line ties a true override to an activity being
        // started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(opened, intent != null);
        return intent;
    }

    @Test
    public void linksToOtherHostsOpenOutsideAndFacebookPagesInItsApp() throws Exception {
        WebView webView = preloadFinished("page", "{\"url\":\"" + URL + "\"}");

        assertNull(follow(webView, "https://example.com/next"));
        Intent other = follow(webView, "https://shop.example.org/item");
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://shop.example.org/item", other.getDataString());
        assertEquals("https://www.facebook.com/somegame", follow(webView, "https://www.facebook.com/somegame").getDataString());

        // Registering com.facebook.katana with Robolectric's package manager makes the app look
        // installed; its versionCode decides the link form below.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/somegame",
                follow(webView, "https://www.facebook.com/somegame").getDataString());
        // A path below the page name is not rewritten, even with the app installed.
        assertEquals("https://www.facebook.com/somegame/posts",
                follow(webView, "https://www.facebook.com/somegame/posts").getDataString());

        facebook.versionCode = 3002849;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/somegame", follow(webView, "https://www.facebook.com/somegame").getDataString());
    }
}
