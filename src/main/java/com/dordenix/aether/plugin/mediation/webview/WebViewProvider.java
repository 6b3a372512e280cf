/*
 * Mediation provider that shows a configured URL in a full-screen popup wrapping a web view, one
 * entry per placement. initWithData must run first with an Activity, because preload builds the
 * view on that Activity's UI thread. preload drops any earlier entry for the placement, loads the
 * URL and reports didPreload or didFailToPreload from the page's first outcome. start puts the
 * prepared frame into the popup and shows it. stop, reached from the caller, the close button or a
 * page script through the JavaScript bridge, hides and discards the entry and reports didStop.
 * Links to another host than the page's open through an ACTION_VIEW intent.
 */
package com.dordenix.aether.plugin.mediation.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.PopupWindow;

import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@AetherPlugin(id = "webview", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class WebViewProvider extends MediationProviderBase {
	private static final String LOG_TAG = "AetherSDK#Webview";

	/**
	 * Held weakly, so the Activity can be collected while the provider lives; each get() here
	 * assumes it has not been and that initWithData has set this field.
	 */
	private WeakReference<Activity> mActivity = null;
	private MediationService.Listener mListener = null;

	/**
	 * Written at the end of the UI-thread task in preload, and removed by stop or by a later
	 * preload of the same placement.
	 */
	private Map<String, WebViewData> mWebViews = new HashMap<>();

	/**
	 * Builds what one placement needs from its JSON config: the web view, the inflated popup frame
	 * with its close button, and the full-screen popup whose dismissal reports didStop. It is
	 * created inside runOnUiThread in preload because it makes views.
	 */
	private class WebViewData extends ProviderSchema {

		View mPopupFrame = null;

		// Web view
		public WebView mWebView = null;
		AetherBannerAd mPopupWindow;

		/**
		 * Config keys read here are js (default false), zoom (default "enabled"), alpha, closebtn
		 * (default true), lightbox and, in getUrl, url.
		 */
		WebViewData(final String placement, final JSONObject data) {
			super(data);

			// Create web view.
			mWebView = new WebView(mActivity.get());

			// Enable JavaScript.
			if(this.mConfig.optBoolean("js", false)) {
				mWebView.getSettings().setJavaScriptEnabled(true);
			}

			// Configure zoom controls.
			String zoom = this.mConfig.optString("zoom", "enabled");
			// "enabled" and "hidden" both turn on pinch zoom with no on-screen controls;
			// "disabled" and any other value turn zoom off.
			switch(zoom) {
				case "disabled":
					mWebView.getSettings().setBuiltInZoomControls(false);
					break;
				case "enabled":
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setDisplayZoomControls(false);
					break;
				case "hidden":
					mWebView.getSettings().setBuiltInZoomControls(true);
					mWebView.getSettings().setDisplayZoomControls(false);
					break;
				default:
					mWebView.getSettings().setBuiltInZoomControls(false);
			}

			// Set position of web view.
			mWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
					AbsoluteLayout.LayoutParams.MATCH_PARENT,
					0,
					0));

			// Set transparent web view.
			if(this.mConfig.optBoolean("alpha")) {
				// Transparent webview
				mWebView.setBackgroundColor(Color.TRANSPARENT);
			}

			// The inflated layout must hold the close button and the webview_content container
			// looked up below.
			mPopupFrame = ((LayoutInflater)mActivity.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.webview_popup, null);

			{
				Button closeBtn = mPopupFrame.findViewById(R.id.webview_closebtn);
				// With closebtn true the button is shown and its click runs stop for this
				// placement; with it false the button is hidden.
				if(this.mConfig.optBoolean("closebtn", true)) {
					if (closeBtn != null) {
						closeBtn.setVisibility(View.VISIBLE);
						closeBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								stop(placement);
							}
						});
					}
				} else {
					closeBtn.setVisibility(View.GONE);
				}
			}

			ViewGroup viewGroup = mPopupFrame.findViewById(R.id.webview_content);
			viewGroup.addView(mWebView);

			if(this.mPopupWindow == null) {
				this.mPopupWindow = new AetherBannerAd(mActivity.get());
				this.mPopupWindow.setFullScreen(true);
				this.mPopupWindow.setFocusable(true);

				// Fire event on destroy view.
				this.mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						if(mListener != null) {
							mListener.didStop(
									WebViewProvider.this,
									placement,
									data);
						}
					}
				});

				if(this.mConfig.optBoolean("lightbox")) {
					this.mPopupWindow.setLightBox(true);
				}
			}
		}

		/**
		 * Falls back to "about:blank" when the config has no url; the link handlers compare link
		 * hosts against this URL's host.
		 */
		public String getUrl() {
			return this.mConfig.optString("url", "about:blank");
		}
	}

	@Override
	public void setMediationListener(MediationService.Listener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean initWithData(
			final Context activity,
			final JSONObject data) {
		Log.e(LOG_TAG, "webview initWithData");
		// The context must be an Activity; any other context makes this cast throw
		// ClassCastException.
		this.mActivity = new WeakReference<>((Activity)activity);
		return true;
	}

	@Override
	public boolean isReady() {
		// True once initWithData has run, even if the Activity has since been collected.
		return this.mActivity != null;
	}

	// On preload
	@Override
	public void preload(final String placement, final JSONObject data) {
		// Destroy if exists
		if(this.mWebViews.containsKey(placement)) {
			// The old popup is destroyed without a didStop report; the put at the end of the task
			// replaces the entry in any case.
			final WebViewData webview = this.mWebViews.get(placement);
			if (webview != null) {
				if (webview.mPopupWindow != null) {
					webview.mPopupWindow.destroy();

					this.mWebViews.remove(placement);
				}
			}
		}

		// The entry reaches mWebViews only when this task runs on the UI thread, so a start called
		// before then finds nothing and reports nothing.
		mActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				final WebViewData webviewData = new WebViewData(placement, data);

				webviewData.mWebView.setWebViewClient(
				new WebViewClient() {
					// The preload's outcome is reported once: later pages and errors in the view are not.
					private boolean mReported = false;

					@Override
					public void onPageFinished(WebView view, String url) {
						if(mListener != null && !mReported) {
							mReported = true;
							mListener.didPreload(
									WebViewProvider.this,
									placement,
									data);
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Only older platforms route links through this overload; newer ones use
						// the request overload below.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							Uri linkUri = Uri.parse(url);
							Uri pageUri = Uri.parse(webviewData.getUrl());

							// Unlike the newer overload, a page URL without a host keeps no links
							// inside: with the default "about:blank", any link that has a host
							// opens externally.
							if (linkUri.getHost() == null) {
								return false;
							} else if (linkUri.getHost().equals(pageUri.getHost())) {
								return false;
							}

							Intent intent = new Intent(Intent.ACTION_VIEW);
							// The link may be rewritten to an app scheme by FBWebUtil before the
							// intent is sent, and the web view itself does not load it.
							intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), url)));
							mActivity.get().startActivity(intent);
							return true;
						}
						return false;
					}

					@TargetApi(Build.VERSION_CODES.N)
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							Uri pageUri = Uri.parse(webviewData.getUrl());
							Uri linkUri = request.getUrl();

							// Links with no host stay in the web view, and so does every link when the
							// configured URL has no host, as with the default "about:blank".
							if (pageUri.getHost() == null || linkUri.getHost() == null) {
								return false;
							} else if (pageUri.getHost().equals(linkUri.getHost())) {
								return false;
							}

							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(FBWebUtil.transformFacebookURL(mActivity.get(), linkUri.toString())));
							mActivity.get().startActivity(intent);
							return true;
						}
						return false;
					}

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// Shares mReported with onPageFinished: if an error comes first,
						// didFailToPreload carries the WebView error code and a
						// "description:failingUrl" message, and a later finished page reports
						// nothing.
						if(mListener != null && !mReported) {
							mReported = true;
							mListener.didFailToPreload(
									WebViewProvider.this,
									placement,
									new MediationError(0, errorCode, null, description + ":" + failingUrl));
						}
					}
				});

				// Page scripts reach this object as AndroidNative, so calling
				// AndroidNative.closePopup() runs stop for this placement; only annotated methods
				// are exposed, and scripts run only when the js key enabled them.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					class JavaScriptInterface {
						@JavascriptInterface
						public void closePopup() {
							stop(placement);
						}
					}
					webviewData.mWebView.addJavascriptInterface(new JavaScriptInterface(), "AndroidNative");
				}

				// Loading starts before the entry is saved, but both happen in this one UI-thread
				// task, and the client callbacks come later on that thread.
				webviewData.mWebView.loadUrl(webviewData.getUrl());

				// Save webviewData.
				mWebViews.put(placement, webviewData);
			}
		});
	}

	@Override
	public void stop(String placement) {
		super.stop(placement);

		// Any existing entry is discarded whether or not it was started, so showing this placement
		// again needs a fresh preload.
		WebViewData webviewData = mWebViews.get(placement);
		if(webviewData != null) {
			if(webviewData.mPopupWindow != null) {
				// didStop is reported below, not again by the dismiss listener.
				webviewData.mPopupWindow.setOnDismissListener(null);
				webviewData.mPopupWindow.hide();
				webviewData.mPopupWindow.destroy();
			}

			mWebViews.remove(placement);

			if(mListener != null) {
				mListener.didStop(
						WebViewProvider.this,
						placement,
						webviewData.getConfig());
			}
		} else {
			// An unknown placement still reports didStop, with null data.
			if(mListener != null) {
				mListener.didStop(
						WebViewProvider.this,
						placement,
						null);
			}
		}
	}

	@Override
	public void start(final String placement, final JSONObject data) {
		// The data passed to start is not used; the listener gets the entry's stored config.
		final WebViewData webviewData = mWebViews.get(placement);
		if(webviewData != null) {
			// The popup content is set again on every start, after a popup still showing from an
			// earlier start has let go of it; an unknown placement reports nothing.
			webviewData.mPopupWindow.destroy();
			webviewData.mPopupWindow.setAdView(
					webviewData.mPopupFrame,
					"topLeft");

			webviewData.mPopupWindow.show();

			if(mListener != null) {
				mListener.didStart(
						WebViewProvider.this,
						placement,
						webviewData.getConfig());
			}
		}
	}

	/**
	 * Returns an app-scheme form of the link only when its host is the one checked below, it has
	 * exactly one path segment and the named app package is installed and enabled; every other
	 * case, including any exception from the package lookups, returns the URL unchanged.
	 */
	private static class FBWebUtil {
		public static String transformFacebookURL(Context context, String url) {
			Uri uri = Uri.parse(url);
			if (uri == null) {
				return url;
			}

			if (uri.getHost() == null) {
				return url;
			}

			if (!uri.getHost().equals("www.facebook.com")) {
				return url;
			}

			List<String> paths = uri.getPathSegments();
			if (paths.size() == 1) {
				PackageManager packageManager = context.getPackageManager();
				try {
					// A missing package makes getPackageInfo throw NameNotFoundException, which
					// the catch below absorbs, leaving the URL as it was.
					int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
					boolean enabled = packageManager.getApplicationInfo("com.facebook.katana", 0).enabled;
					if (enabled) {
						// At or above this version code the result wraps the full URL as an href;
						// below it, the result is built from the single path segment.
						if (versionCode >= 3002850) {
							return "fb://facewebmodal/f?href=" + url;
						}
						return "fb://page/" + paths.get(0);
					}
				} catch (Exception e) {
				}
			}
			return url;
		}
	}
}
