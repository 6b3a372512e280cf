/*
 * Keeps the WebView most recently given a WebViewClient in a static field, letting tests reach a
 * view the provider builds and call its client directly.
 */
package com.dordenix.aether.plugin.mediation.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads nothing: this shadow keeps the last WebView that was given a client,
 * so that a test or the example plays the web engine's part through that client.
 */
@Implements(WebView.class)
public class ShadowWebEngine extends ShadowWebView {
    /**
     * Nothing here clears it; read it straight after the call that sets a client.
     */
    public static WebView latest;

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        latest = webView;
    }
}
