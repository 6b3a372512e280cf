/*
 * Stand-in for the ironSource SDK (not served by the package registries). Its callbacks come
 * synchronously, inside the call that causes them. Before init nothing loads; after it rewarded
 * video and the offerwall are always available, and loadInterstitial readies one interstitial. A
 * show runs the ad to its end and closes it; showing what is not available fails. With no
 * listener set for its kind, a show reports nothing. What the app tells the SDK (init, consent,
 * user id, resume, pause) is logged, under the tag "IronSource", and reported to the LogListener.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public final class IronSource {
    public static final int ERROR_CODE_NOT_INITIALIZED = 508;
    public static final int ERROR_CODE_NO_ADS_TO_SHOW = 509;

    /** The stand-in's reward for a watched video, and its credits for a completed offer. */
    private static final Placement PLACEMENT = new Placement("coins", 10);
    private static final int OFFER_CREDITS = 5;

    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedVideoListener;
    private static OfferwallListener offerwallListener;
    private static LogListener logListener;
    private static boolean initialized;
    private static boolean interstitialReady;

    private IronSource() {
    }

    /**
     * Forgets every listener and the init, as a new process would; for tests.
     */
    public static void reset() {
        interstitialListener = null;
        rewardedVideoListener = null;
        offerwallListener = null;
        logListener = null;
        initialized = false;
        interstitialReady = false;
    }

    private static void log(String message) {
        Log.i("IronSource", message);
        if (logListener != null) {
            logListener.onLog(IronSourceLogger.IronSourceTag.API, message, IronSourceLogger.IronSourceLogLevel.INFO);
        }
    }

    private static IronSourceError noAds() {
        return initialized ? new IronSourceError(ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show")
                : new IronSourceError(ERROR_CODE_NOT_INITIALIZED, "SDK not initialized");
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setOfferwallListener(OfferwallListener listener) {
        offerwallListener = listener;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setConsent(boolean consent) {
        log("setConsent(" + consent + ")");
    }

    public static void setUserId(String userId) {
        log("setUserId(" + userId + ")");
    }

    /**
     * Here init makes rewarded video and the offerwall available at once and reports it inside the
     * call; the real SDK reports availability later, once ads have loaded.
     */
    public static void init(Activity activity, String appKey) {
        initialized = true;
        log("init(" + appKey + ")");
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
        }
        if (offerwallListener != null) {
            offerwallListener.onOfferwallAvailable(true);
        }
    }

    public static void onResume(Activity activity) {
        log("onResume(" + activity.getLocalClassName() + ")");
    }

    public static void onPause(Activity activity) {
        log("onPause(" + activity.getLocalClassName() + ")");
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static void loadInterstitial() {
        interstitialReady = initialized;
        if (interstitialListener == null) {
            return;
        }
        if (interstitialReady) {
            interstitialListener.onInterstitialAdReady();
        } else {
            interstitialListener.onInterstitialAdLoadFailed(noAds());
        }
    }

    public static void showInterstitial() {
        showInterstitial(null);
    }

    public static void showInterstitial(String placementName) {
        if (interstitialListener == null) {
            return;
        }
        if (!interstitialReady) {
            interstitialListener.onInterstitialAdShowFailed(noAds());
            return;
        }
        interstitialReady = false;
        interstitialListener.onInterstitialAdOpened();
        interstitialListener.onInterstitialAdShowSucceeded();
        interstitialListener.onInterstitialAdClosed();
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(null);
    }

    public static void showRewardedVideo(String placementName) {
        if (rewardedVideoListener == null) {
            return;
        }
        if (!initialized) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(noAds());
            return;
        }
        // Availability stays true after a show in this stub; the real SDK reports it false until
        // the next video has loaded.
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdEnded();
        // The reward is always the fixed PLACEMENT here, whereas the real SDK gives the placement
        // configured for the app.
        rewardedVideoListener.onRewardedVideoAdRewarded(PLACEMENT);
        rewardedVideoListener.onRewardedVideoAdClosed();
    }

    public static boolean isOfferwallAvailable() {
        return initialized;
    }

    public static void showOfferwall() {
        showOfferwall(null);
    }

    public static void showOfferwall(String placementName) {
        if (offerwallListener == null) {
            return;
        }
        if (!initialized) {
            offerwallListener.onOfferwallShowFailed(noAds());
            return;
        }
        offerwallListener.onOfferwallOpened();
        // Every show credits 5 and reports 5 as the total too, so the total never grows here; the
        // real SDK reports the user's running total.
        offerwallListener.onOfferwallAdCredited(OFFER_CREDITS, OFFER_CREDITS, false);
        offerwallListener.onOfferwallClosed();
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
        loadBanner(banner, null);
    }

    public static void loadBanner(IronSourceBannerLayout banner, String placementName) {
        if (banner.listener == null) {
            return;
        }
        if (initialized) {
            banner.listener.onBannerAdLoaded();
        } else {
            banner.listener.onBannerAdLoadFailed(noAds());
        }
    }

    /**
     * A destroyed banner reports nothing more.
     */
    public static void destroyBanner(IronSourceBannerLayout banner) {
        banner.listener = null;
    }
}
