/*
 * Connects the IronSource ad SDK to the Aether mediation service as the "ironsrc" plugin.
 * initWithData sets up consent, the SDK callback delegates, the user id and SDK initialization, in
 * that order. preload records one ISPlacement per caller id in adRequests, with a LoadState, and
 * start shows it. The SDK callbacks name no request, so each full-screen delegate scans adRequests
 * for entries of its ad type in the matching state, notifies the listener for each one, and
 * removes entries whose show has ended or failed. Banner delegates instead find their own entry by
 * reference. initWithData must run before preload, because banners need its activity, and preload
 * must run before start.
 */
package com.dordenix.aether.plugin.mediation.ironsrc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.consent.ConsentPrefs;
import com.dordenix.aether.plugin.consent.ConsentService;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;
import com.dordenix.aether.plugin.mediation.RewardItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The annotation and the ID constant both supply the plugin id, so the two always match.
 */
@AetherPlugin(id = IronsrcMediationProvider.ID, svc = "mediation", type = AetherPluginType.ServicePlugin)
public class IronsrcMediationProvider extends MediationProviderBase {
    public static final String ID = "ironsrc";
    /**
     * Set true only at the end of initWithData, after IronSource.init; an early return there
     * leaves it false.
     */
    private boolean ready;
    /**
     * May be null; every notification in this class checks it first, so events are silently
     * dropped until a listener is set.
     */
    private MediationService.Listener listener;
    /**
     * Held weakly so the provider does not keep the activity alive; banner creation and the
     * lifecycle handler read it, and once the activity is collected get() yields null.
     */
    private WeakReference<Activity> activity;
    private LifecycleHandler lifecycleHandler;
    /**
     * Kept in a field, unlike the other delegates, because start calls its onRewardedVideoAdOpened
     * directly.
     */
    private ISRewardedVideoDelegate rvideoDelegate;

    //region Internal Classes
    private class ISInitData extends ProviderSchema {
        /**
         * A configuration without "key" throws IllegalArgumentException, which leaves initWithData
         * before any SDK listener is registered.
         */
        public ISInitData(JSONObject o) {
            super(o);

            if (!o.has("key")) {
                throw new IllegalArgumentException("Invalid configuration detected.");
            }
        }

        /**
         * The app key given to IronSource.init; null when the value is absent.
         */
        public String getKey() {
            return getConfig().optString("key", null);
        }

        /**
         * When true, initWithData runs the SDK integration check before init; absent means false.
         */
        public boolean shouldValidate() {
            return getConfig().optBoolean("validate", false);
        }
    }

    /**
     * Full-screen requests move Idle to Loading or Loaded in preload, to Showing in start, and are
     * removed by the close or failure callbacks; banners stop at Loaded, and an unsupported type
     * stays Idle.
     */
    private enum LoadState {
        Idle,
        Loading,
        Loaded,
        Showing
    }

    /**
     * One caller request: its JSON config, its mutable load state and, for banners only, the
     * delegate that owns the SDK banner view.
     */
    private class ISPlacement extends ProviderSchema {
        /**
         * Written both by preload and start and by the SDK callback delegates.
         */
        public LoadState state;
        public ISBannerDelegate bannerDelegate;

        /**
         * A config without "adtype" throws out of preload after any earlier entry under the id was
         * cleaned up but before the new one is stored.
         */
        public ISPlacement(JSONObject o) {
            super(o);

            if (!o.has("adtype")) {
                throw new IllegalArgumentException("Invalid placement configuration");
            }

            state = LoadState.Idle;
        }

        public String getAdType() {
            return getConfig().optString("adtype", null);
        }

        /**
         * Optional SDK placement name; when null, the no-argument overloads of loadBanner and the
         * show calls are used.
         */
        public String getAdUnit() {
            return getConfig().optString("adunit", null);
        }

        /**
         * "large", "rect" and "smart" pick those SDK sizes; "banner", a missing value or any other
         * string gives BANNER, e.g. "tiny" yields BANNER.
         */
        public ISBannerSize getAdSize() {
            switch (getConfig().optString("size", "banner")) {
                case "large": return ISBannerSize.LARGE;
                case "rect": return ISBannerSize.RECTANGLE;
                case "smart": return ISBannerSize.SMART;
                case "banner":
                default: return ISBannerSize.BANNER;
            }
        }

        /**
         * Passed to AetherBannerAd.setAdView as the banner position; "bottom" when absent.
         */
        public String getAdPos() {
            return getConfig().optString("pos", "bottom");
        }
    }

    /**
     * Maps rewarded-video callbacks onto "rvideo" entries. lastKV remembers the entry last
     * reported started, so the reward callbacks know which id to credit and a second open call
     * does not repeat didStart for it.
     */
    private class ISRewardedVideoDelegate implements RewardedVideoListener
    {
        private IronsrcMediationProvider parent;
        /**
         * Set when didStart is sent and cleared once a reward is confirmed.
         */
        private Map.Entry<String, ISPlacement> lastKV = null;

        public ISRewardedVideoDelegate(IronsrcMediationProvider p) {
            parent = p;
        }

        /**
         * Reads the provider's listener at each event, so a listener set after initWithData is
         * still used.
         */
        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            // Availability is one SDK-wide flag, so every rvideo request is updated. With
            // available true, each Loading entry becomes Loaded and gets didPreload; then every
            // Loaded entry gets didChangeAvailability with the flag. Example: A is Loading and B
            // is Loaded. With true, A gets didPreload then availability true, and B gets true.
            // With false, A stays Loading silently and B gets false.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("rvideo")) {
                    if (kp.getValue().state == LoadState.Loading && available) {
                        kp.getValue().state = LoadState.Loaded;
                        if (hasListener()) {
                            getListener().didPreload(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }

                    if (kp.getValue().state == LoadState.Loaded) {
                        if (hasListener()) {
                            getListener().didChangeAvailability(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig(),
                                    available
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                // Skips the entry already recorded in lastKV: when start has already invoked this
                // method for a show, the SDK's own later call sends no second didStart for it.
                // With several Showing entries, each gets didStart and lastKV ends on the last one
                // iterated.
                if (kp.getValue().getAdType().equals("rvideo") && !kp.equals(lastKV) ) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didStart(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                        lastKV = kp;
                    }
                }
            }
        }

        @Override
        public void onRewardedVideoAdClosed() {

            // An explicit Iterator lets finished entries be removed during the scan, which
            // ConcurrentHashMap iterators allow. Every Showing rvideo entry gets didStop and is
            // dropped, so start with that id afterwards reports code 7 until it is preloaded
            // again.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();
                if (kp.getValue().getAdType().equals("rvideo") && kp.getValue().state == LoadState.Showing)
                {
                    if (hasListener()) {
                        getListener().didStop(
                                parent,
                                kp.getKey(),
                                kp.getValue().getConfig()
                        );
                    }
                    iter.remove();
                }
            }
        }

        /**
         * Nothing is forwarded here; didStart comes from onRewardedVideoAdOpened.
         */
        @Override
        public void onRewardedVideoAdStarted() {
        }

        @Override
        public void onRewardedVideoAdEnded() {
            // Sends the configured rewards of the started entry only when at least one is
            // configured, then clears lastKV so a later onRewardedVideoAdRewarded for the same
            // show reports nothing. With no configured rewards, lastKV is kept so that callback
            // can report the SDK's own reward instead.
            if (lastKV != null && hasListener()) {
                List<RewardItem> rewards = lastKV.getValue().getRewards();
                if (rewards.size() > 0) {
                    getListener().didConfirmReward(
                            parent,
                            lastKV.getKey(),
                            lastKV.getValue().getConfig(),
                            rewards
                    );
                    lastKV = null;
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Configured rewards take precedence. Otherwise a single RewardItem is built from the
            // SDK Placement's reward name and amount, e.g. a placement granting 10 of a currency
            // yields one item with quantity 10. Either way lastKV is cleared, so a second call for
            // the same show finds nothing to credit.
            if (lastKV != null && hasListener()) {
                List<RewardItem> rewards = lastKV.getValue().getRewards();
                if (rewards.size() > 0) {
                    getListener().didConfirmReward(
                            parent,
                            lastKV.getKey(),
                            lastKV.getValue().getConfig(),
                            rewards
                    );
                } else {
                    List<RewardItem> placementRewards = new ArrayList<>();
                    placementRewards.add( new RewardItem(placement.getRewardName(), placement.getRewardAmount()));
                    getListener().didConfirmReward(
                            parent,
                            lastKV.getKey(),
                            lastKV.getValue().getConfig(),
                            placementRewards
                    );
                }
                lastKV = null;
            }
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            // Each Showing rvideo entry gets didFailToStart carrying the SDK error code and
            // message, and is removed, so it has to be preloaded again.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();
                if (kp.getValue().getAdType().equals("rvideo") && kp.getValue().state == LoadState.Showing)
                {
                    if (hasListener()) {
                        getListener().didFailToStart(
                                parent,
                                kp.getKey(),
                                new MediationError(
                                        0,
                                        ironSourceError.getErrorCode(),
                                        null,
                                        ironSourceError.getErrorMessage()
                                )
                        );
                    }
                    iter.remove();
                }
            }
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // The Placement argument is not used to pick an entry; every Showing rvideo entry is
            // reported as clicked.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("rvideo")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if (hasListener()) {
                            getListener().didClick(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps interstitial callbacks onto "interstitial" entries. lastKV holds the entry whose show
     * succeeded, so the close callback can confirm that entry's configured rewards.
     */
    private class ISInterstitialDelegate implements InterstitialListener
    {
        private IronsrcMediationProvider parent;
        private Map.Entry<String, ISPlacement> lastKV = null;
        public ISInterstitialDelegate(IronsrcMediationProvider p) {
            parent = p;
        }

        @Override
        public void onInterstitialAdReady() {
            // The SDK reports one shared ready state, so each Loading interstitial entry becomes
            // Loaded with didPreload, and then every Loaded entry is told the ad is available.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("interstitial")) {
                    if (kp.getValue().state == LoadState.Loading) {
                        kp.getValue().state = LoadState.Loaded;
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didPreload(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }

                    if (kp.getValue().state == LoadState.Loaded) {
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didChangeAvailability(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig(),
                                    true
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            // Only entries still Loading fail, with didFailToPreload carrying the SDK error, and
            // are dropped; Loaded and Showing entries stay untouched.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();
                if (kp.getValue().getAdType().equals("interstitial")) {
                    if ( kp.getValue().state == LoadState.Loading) {
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didFailToPreload(
                                    parent,
                                    kp.getKey(),
                                    new MediationError(
                                            0,
                                            ironSourceError.getErrorCode(),
                                            null,
                                            ironSourceError.getErrorMessage()
                                    )
                            );
                        }
                        iter.remove();
                    }
                }
            }
        }

        /**
         * Nothing is forwarded here; didStart is sent from onInterstitialAdShowSucceeded.
         */
        @Override
        public void onInterstitialAdOpened() {
        }

        @Override
        public void onInterstitialAdShowSucceeded() {
            // Showing entries get didStart and are recorded in lastKV. Entries still Loaded,
            // waiting for their own show, get didChangeAvailability false.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("interstitial")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        lastKV = kp;
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didStart(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }

                    if (kp.getValue().state == LoadState.Loaded) {
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didChangeAvailability(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig(),
                                    false
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            // A failed show removes every Showing interstitial entry after reporting
            // didFailToStart with the SDK error code and message.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();

                if (kp.getValue().getAdType().equals("interstitial")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didFailToStart(
                                    parent,
                                    kp.getKey(),
                                    new MediationError(
                                            0,
                                            ironSourceError.getErrorCode(),
                                            null,
                                            ironSourceError.getErrorMessage()
                                    )
                            );
                        }
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdClicked() {
            // Every Showing interstitial entry is reported as clicked.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("interstitial")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if ( parent.getMediationListener() != null) {
                            parent.getMediationListener().didClick(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onInterstitialAdClosed() {
            // Each Showing entry gets didStop and is removed. Before that, the entry recorded at
            // show success also gets didConfirmReward when it has configured rewards; lastKV is
            // cleared only in that case.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();
                if (kp.getValue().getAdType().equals("interstitial") ) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if (kp.equals(lastKV)) {
                            List<RewardItem> rewards = lastKV.getValue().getRewards();
                            if (rewards.size() > 0) {
                                if (parent.getMediationListener() != null) {
                                    parent.getMediationListener().didConfirmReward(
                                            parent,
                                            kp.getKey(),
                                            kp.getValue().getConfig(),
                                            rewards
                                    );
                                }
                                lastKV = null;
                            }
                        }

                        if (parent.getMediationListener() != null) {
                            parent.getMediationListener().didStop(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                        iter.remove();
                    }
                }
            }

            // Any interstitial entry still Loaded after the shown ones are gone is still waiting
            // for an ad. If the SDK already holds one, they are told it is available. Otherwise a
            // new load starts, and its ready callback then re-reports availability to these Loaded
            // entries.
            boolean hasLoaded = false;
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("interstitial")) {
                    if (kp.getValue().state == LoadState.Loaded) {
                        hasLoaded = true;
                        break;
                    }
                }
            }
            if (hasLoaded) {
                if (IronSource.isInterstitialReady()) {
                    for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                        if (kp.getValue().getAdType().equals("interstitial")) {
                            if (kp.getValue().state == LoadState.Loaded) {
                                if ( parent.getMediationListener() != null) {
                                    parent.getMediationListener().didChangeAvailability(
                                            parent,
                                            kp.getKey(),
                                            kp.getValue().getConfig(),
                                            true
                                    );
                                }
                            }
                        }
                    }
                } else {
                    IronSource.loadInterstitial();
                }
            }
        }
    }

    /**
     * One instance per banner request. Unlike the other delegates, it finds its entry by the
     * bannerDelegate reference, so each event reaches at most one id.
     */
    private class ISBannerDelegate implements BannerListener
    {
        private IronsrcMediationProvider parent;
        /**
         * Built from the provider's activity when the delegate is made; start shows it, and stop
         * or a replacing preload destroys it.
         */
        public AetherBannerAd adViewWrapper = null;
        /**
         * Assigned by preload right after construction, before the listener is attached and
         * loading begins.
         */
        public IronSourceBannerLayout banner;

        /**
         * Needs initWithData to have set the activity field; before that the field is null and
         * this constructor throws.
         */
        public ISBannerDelegate(IronsrcMediationProvider p) {
            parent = p;
            adViewWrapper = new AetherBannerAd(
                    parent.activity.get()
            );
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        /**
         * Linear scan for the banner entry owning this delegate. It returns null once that entry
         * was removed or replaced by a new preload under the same id, so callbacks from an old
         * banner are dropped.
         */
        private Map.Entry<String, ISPlacement> findPlacement() {
            for (Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("banner")) {
                    if (kp.getValue().bannerDelegate == this) {
                        return kp;
                    }
                }
            }
            return null;
        }

        @Override
        public void onBannerAdLoaded() {
            // Every load callback sets Loaded and sends didPreload again, even if the entry was
            // already loaded.
            Map.Entry<String, ISPlacement> kp = findPlacement();
            if ( kp != null ) {
                kp.getValue().state = LoadState.Loaded;

                if ( hasListener() ) {
                    getListener().didPreload(
                            parent,
                            kp.getKey(),
                            kp.getValue().getConfig()
                    );
                }
            }
        }

        @Override
        public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
            // Fails and removes only the entry owning this delegate, and releases its SDK banner
            // layout.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();
                if (kp.getValue().getAdType().equals("banner")) {
                    if ( kp.getValue().bannerDelegate == this) {
                        if ( hasListener()) {
                            getListener().didFailToPreload(
                                    parent,
                                    kp.getKey(),
                                    new MediationError(
                                            0,
                                            ironSourceError.getErrorCode(),
                                            null,
                                            ironSourceError.getErrorMessage()
                                    )
                            );
                        }
                        IronSource.destroyBanner(banner);

                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void onBannerAdClicked() {
            Map.Entry<String, ISPlacement> kp = findPlacement();
            if ( kp != null && hasListener() ) {
                getListener().didClick(parent, kp.getKey(), kp.getValue().getConfig());
            }
        }

        /**
         * Not forwarded to the listener.
         */
        @Override
        public void onBannerAdScreenPresented() {
        }

        /**
         * Not forwarded to the listener.
         */
        @Override
        public void onBannerAdScreenDismissed() {
        }

        /**
         * Not forwarded to the listener.
         */
        @Override
        public void onBannerAdLeftApplication() {
        }
    }

    /**
     * Maps offerwall callbacks onto "crosspromo" entries. lastKV is set when the offerwall opens
     * and is read by the credit callback.
     */
    private class ISOfferWallDelegate implements OfferwallListener {
        private IronsrcMediationProvider parent;
        private Map.Entry<String, ISPlacement> lastKV = null;

        public ISOfferWallDelegate(IronsrcMediationProvider p) {
            parent = p;
        }

        private boolean hasListener() {
            return parent.getMediationListener() != null;
        }

        private MediationService.Listener getListener() {
            return parent.getMediationListener();
        }

        @Override
        public void onOfferwallAvailable(boolean available) {
            // Same pattern as rewarded video: with available true, Loading entries become Loaded
            // with didPreload, and every Loaded entry then receives the availability flag.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("crosspromo")) {
                    if (kp.getValue().state == LoadState.Loading && available) {
                        kp.getValue().state = LoadState.Loaded;

                        if ( hasListener() ) {
                            getListener().didPreload(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                    }

                    if (kp.getValue().state == LoadState.Loaded) {
                        if ( hasListener()) {
                            getListener().didChangeAvailability(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig(),
                                    available
                            );
                        }
                    }
                }
            }
        }

        @Override
        public void onOfferwallOpened() {
            // Each Showing entry gets didStart; with several, lastKV ends on the last one
            // iterated.
            for(Map.Entry<String, ISPlacement> kp : parent.adRequests.entrySet()) {
                if (kp.getValue().getAdType().equals("crosspromo")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if ( hasListener() ) {
                            getListener().didStart(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                        lastKV = kp;
                    }
                }
            }
        }

        @Override
        public void onOfferwallShowFailed(IronSourceError ironSourceError) {
            // Every Showing crosspromo entry gets didFailToStart with the SDK error code and
            // message and is removed.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();

                if (kp.getValue().getAdType().equals("crosspromo")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if ( hasListener() ) {
                            getListener().didFailToStart(
                                    parent,
                                    kp.getKey(),
                                    new MediationError(
                                            0,
                                            ironSourceError.getErrorCode(),
                                            null,
                                            ironSourceError.getErrorMessage()
                                    )
                            );
                        }
                        iter.remove();
                    }
                }
            }
        }

        /**
         * Credits are scaled per configured reward. For example, a reward qty of 5 with 3 credits
         * is reported as 15. With no configured rewards, a single "credits" item of the credits is
         * reported. Returns true only when an offerwall show was recorded in lastKV. Otherwise it
         * returns false and nothing is reported.
         */
        @Override
        public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag) {
            // lastKV is set only in onOfferwallOpened and never cleared in this class, so every
            // later credit call is attributed to the most recently opened entry, even after it
            // closed and was removed from adRequests. totalCredits and totalCreditsFlag are not
            // used.
            if ( lastKV != null ) {
                List<RewardItem> rewards = lastKV.getValue().getRewards();
                if ( rewards.size() > 0 ) {
                    List<RewardItem> creditedRewards = new ArrayList<>();

                    for(RewardItem reward : rewards) {
                        creditedRewards.add(
                                new RewardItem(
                                        reward.getRewardType(),
                                        reward.getRewardQty() * credits
                                )
                        );
                    }

                    if (hasListener()) {
                        getListener().didConfirmReward(
                                parent,
                                lastKV.getKey(),
                                lastKV.getValue().getConfig(),
                                creditedRewards
                        );
                    }
                } else {
                    // The fallback item is named "credits" and its quantity is the credits
                    // argument, e.g. 3 credits give one item of quantity 3.
                    List<RewardItem> plainCredits = new ArrayList<>();
                    plainCredits.add( new RewardItem("credits", credits));

                    if (hasListener()) {
                        getListener().didConfirmReward(
                                parent,
                                lastKV.getKey(),
                                lastKV.getValue().getConfig(),
                                plainCredits
                        );
                    }
                }
                return true;
            }

            return false;
        }

        /**
         * A failure to fetch credits is not forwarded to the listener.
         */
        @Override
        public void onGetOfferwallCreditsFailed(IronSourceError ironSourceError) {
        }

        @Override
        public void onOfferwallClosed() {
            // Every Showing crosspromo entry gets didStop and is removed.
            Iterator<Map.Entry<String, ISPlacement>> iter = parent.adRequests.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ISPlacement> kp = iter.next();

                if (kp.getValue().getAdType().equals("crosspromo")) {
                    if (kp.getValue().state == LoadState.Showing) {
                        if ( hasListener() ) {
                            getListener().didStop(
                                    parent,
                                    kp.getKey(),
                                    kp.getValue().getConfig()
                            );
                        }
                        iter.remove();
                    }
                }
            }
        }
    }
    //endregion

    private class LifecycleHandler extends ActivityLifecycleListener {
        /**
         * Forwards resume to the SDK only for the activity given to initWithData. Any other
         * activity is ignored, and once that activity is collected get() returns null and nothing
         * matches.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            super.onActivityResumed(activity);
            if (IronsrcMediationProvider.this.activity != null) {
                if (activity == IronsrcMediationProvider.this.activity.get()) {
                    IronSource.onResume(activity);
                }
            }
        }

        /**
         * Same rule as resume: only the activity stored by initWithData has its pause forwarded.
         */
        @Override
        public void onActivityPaused(Activity activity) {
            super.onActivityPaused(activity);
            if (IronsrcMediationProvider.this.activity != null) {
                if (activity == IronsrcMediationProvider.this.activity.get()) {
                    IronSource.onPause(activity);
                }
            }
        }
    }

    /**
     * Live requests keyed by caller id, with one entry per id. preload and start write it from the
     * caller side and the SDK delegates write it from callbacks, removing entries while they
     * iterate, which ConcurrentHashMap iteration allows.
     */
    public ConcurrentHashMap<String, ISPlacement> adRequests;

    /**
     * Starts not ready and with no requests; listener and activity stay null until
     * setMediationListener and initWithData run.
     */
    public IronsrcMediationProvider() {
        ready = false;
        adRequests = new ConcurrentHashMap<>();
    }

    //----------------------------------------------------------------------------------------------
    //
    //  MediationProvider Implementation
    //
    //----------------------------------------------------------------------------------------------

    @Override
    public void setMediationListener(MediationService.Listener listener) {
        this.listener = listener;
    }

    /**
     * Public accessor the delegates use at event time rather than caching the listener.
     */
    public MediationService.Listener getMediationListener() {
        return this.listener;
    }

    @Override
    public boolean initWithData(Context context, JSONObject data) {
        // The context must be an Activity, or the cast throws ClassCastException. It is stored
        // before the config is parsed.
        this.activity = new WeakReference<>((Activity)context);
        ISInitData idata = new ISInitData(data);

        // All SDK listeners are registered before IronSource.init at the end of this method.
        IronSource.setInterstitialListener( new ISInterstitialDelegate(this));

        try {
            ConsentService cons = (ConsentService)AetherSDK.getService("consent");
            ConsentPrefs prefs = cons.getConsentPrefs();

            // If the dialog was shown and targeted ads allowed, consent is granted now. If the
            // dialog has not been shown, a listener grants it later once the user allows targeted
            // ads. If it was shown and refused, setConsent is never called. A missing consent
            // service is ignored and initialization continues.
            if (prefs.getGDPRDialogShown() && prefs.getTargetedAdsAllowed()) {
                IronSource.setConsent(true);
            } else if (!prefs.getGDPRDialogShown()) {
                cons.registerConsentListener(new ConsentService.ConsentListener() {
                    @Override
                    public boolean onConsent(ConsentPrefs consentPrefs) {
                        if (consentPrefs.getGDPRDialogShown() && consentPrefs.getTargetedAdsAllowed()) {
                            IronSource.setConsent(true);
                        }
                        return false;
                    }
                });
            }
        } catch (ServiceNotFoundException e) {
        }

        rvideoDelegate = new ISRewardedVideoDelegate(this);
        IronSource.setRewardedVideoListener(rvideoDelegate);
        IronSource.setOfferwallListener(new ISOfferWallDelegate(this));

        // Every SDK log message goes to logcat at verbose level under the tag "IRONSRC"; the SDK
        // tag and level are dropped.
        IronSource.setLogListener(new LogListener() {
            @Override
            public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
                Log.v("IRONSRC", message);
            }
        });

        // The integration check runs on the same activity that is later passed to init.
        if ( idata.shouldValidate() ) {
            IntegrationHelper.validateIntegration((Activity)context);
        }

        // The auth service is required: without it the method returns false before
        // IronSource.init, and ready stays false, though the SDK listeners are already registered.
        // The user id is set only when both the account and its UID are non-null.
        try {
            AuthService as = (AuthService)AetherSDK.getService("auth");
            AetherAccount acc = as.getAccount();

            if ( acc != null ) {
                if (acc.getUID() != null) {
                    IronSource.setUserId(acc.getUID());
                }
            }
        } catch (ServiceNotFoundException e) {
            e.printStackTrace();
            ready = false;
            return false;
        }

        // Runs last, so consent, listeners and user id are set before the SDK starts.
        IronSource.init((Activity)context, idata.getKey());
        ready = true;

        return true;
    }

    @Override
    public ActivityLifecycleListener getActivityLifecycleListener() {
        // Each call makes a new handler and replaces the one in the field; resume and pause reach
        // the SDK only through an instance the caller registers.
        lifecycleHandler = new LifecycleHandler();
        return lifecycleHandler;
    }

    @Override
    public boolean isReady() {
        // True only after initWithData reached IronSource.init.
        return ready;
    }

    /**
     * A banner already under the same id has its popup and SDK banner destroyed. A pending Loading
     * request under the same id is failed with code 7 and dropped before being replaced. Entries
     * in any other state are overwritten with no callback. The new placement is stored before the
     * type switch, so an unsupported type still stays in the map in Idle.
     */
    @Override
    public void preload(String id, JSONObject data) {
        ISPlacement req = adRequests.get(id);
        if (req != null) {
            if (req.bannerDelegate != null) {
                req.bannerDelegate.adViewWrapper.destroy();
                IronSource.destroyBanner(req.bannerDelegate.banner);
            }
            // Only a request still Loading is removed here; the new placement stored below
            // replaces a request in any other state.
            if (req.state == LoadState.Loading) {
                if (listener != null) {
                    listener.didFailToPreload(
                            this,
                            id,
                            new MediationError(
                                    0,
                                    7L,
                                    null,
                                    "Load interrupted by preload"
                            )
                    );
                }
                adRequests.remove(id);
            }
        }

        ISPlacement placement = new ISPlacement(data);
        adRequests.put(id, placement);

        switch (placement.getAdType()) {
            case "interstitial": {
                // If the SDK already holds an interstitial, the request is Loaded at once, with
                // didPreload and availability true. Otherwise it stays Loading until
                // onInterstitialAdReady or onInterstitialAdLoadFailed.
                if (IronSource.isInterstitialReady()) {
                    placement.state = LoadState.Loaded;

                    if (listener != null) {
                        // These calls pass the raw data argument, while the delegates pass
                        // getConfig().
                        listener.didPreload(this, id, data);
                        listener.didChangeAvailability(
                                this,
                                id,
                                data,
                                true
                        );
                    }
                } else {
                    placement.state = LoadState.Loading;
                    IronSource.loadInterstitial();
                }
            } break;
            case "rvideo": {
                // No load call is made for rewarded video. A Loading request is promoted only by
                // the delegate's availability callback, and only didPreload, not availability, is
                // sent here.
                if (IronSource.isRewardedVideoAvailable()) {
                    placement.state = LoadState.Loaded;
                    if (listener != null) {
                        listener.didPreload(this, id, data);
                    }
                } else {
                    placement.state = LoadState.Loading;
                }
            } break;
            case "banner": {
                // Stays Loading until the delegate's load callback, which sets Loaded or removes
                // the entry on failure.
                placement.state = LoadState.Loading;

                String adunit = placement.getAdUnit();
                // Builds its AetherBannerAd from the stored activity, so initWithData must have
                // run.
                ISBannerDelegate bd = new ISBannerDelegate(this);
                bd.banner = IronSource.createBanner(
                        activity.get(),
                        placement.getAdSize()
                );
                // The listener is attached before loadBanner, so this delegate receives the load
                // callbacks.
                bd.banner.setBannerListener(bd);

                // Stored before loading, because the delegate finds its entry by comparing this
                // reference.
                placement.bannerDelegate = bd;
                placement.bannerDelegate.adViewWrapper.setFullWidth(true);
                placement.bannerDelegate.adViewWrapper.setAdView(bd.banner, placement.getAdPos());

                if (adunit != null) {
                    IronSource.loadBanner(bd.banner, adunit);
                } else {
                    IronSource.loadBanner(bd.banner);
                }
            } break;
            // Like rewarded video: Loaded at once only if the SDK reports an offerwall; otherwise
            // it waits for onOfferwallAvailable.
            case "crosspromo": {
                if (IronSource.isOfferwallAvailable()) {
                    placement.state = LoadState.Loaded;
                    if (listener != null) {
                        listener.didPreload(this, id, data);
                    }
                } else {
                    placement.state = LoadState.Loading;
                }
            } break;
            // Code 6 is also what start reports for an unsupported type.
            default: {
                if ( listener != null ) {
                    listener.didFailToPreload(
                            this,
                            id,
                            new MediationError(
                                    0,
                                    6L,
                                    null,
                                    "Unsupported ad type"
                            )
                    );
                }
            } break;
        }

    }

    @Override
    public void start(final String id, JSONObject data) {
        ISPlacement placement = adRequests.get(id);

        // The request must still be in adRequests; close and failure callbacks remove finished
        // entries.
        if (placement != null) {
            placement.mergeExtra(data);
            switch (placement.getAdType()) {
                case "interstitial": {
                    // Availability is checked again at show time. If the SDK no longer has an ad,
                    // the request gets code 8 and stays in the map unchanged.
                    if (IronSource.isInterstitialReady()) {
                        // Set before the show call, because the show callbacks only act on entries
                        // in Showing.
                        placement.state = LoadState.Showing;

                        String adunit = placement.getAdUnit();
                        if (adunit != null) {
                            IronSource.showInterstitial(adunit);
                        } else {
                            IronSource.showInterstitial();
                        }
                    } else {
                        if (listener != null) {
                            listener.didFailToStart(
                                    this,
                                    id,
                                    new MediationError(
                                            0,
                                            8L,
                                            null,
                                            "Ad no longer valid. Please preload again."
                                    )
                            );
                        }
                    }
                } break;
                case "rvideo": {
                    // Like interstitial, SDK availability decides: if the ad is gone, code 8 is
                    // reported and the entry keeps its state.
                    if (IronSource.isRewardedVideoAvailable()) {
                        placement.state = LoadState.Showing;
                        String adunit = placement.getAdUnit();
                        if (adunit != null) {
                            IronSource.showRewardedVideo(adunit);
                        } else {
                            IronSource.showRewardedVideo();
                        }
                        // Sends didStart right away through the delegate, which records lastKV, so
                        // the SDK's own open callback then skips this entry.
                        rvideoDelegate.onRewardedVideoAdOpened();
                    } else {
                        if (listener != null) {
                            listener.didFailToStart(
                                    this,
                                    id,
                                    new MediationError(
                                            0,
                                            8L,
                                            null,
                                            "Ad no longer valid. Please preload again."
                                    )
                            );
                        }
                    }
                } break;
                case "banner": {
                    // Shows the wrapper without checking load state and sends didStart at once.
                    // The state is not set to Showing, so banner entries stay Loading or Loaded.
                    // preload always sets bannerDelegate for banner entries.
                    placement.bannerDelegate.adViewWrapper.show();
                    if (listener != null) {
                        listener.didStart(this, id, placement.getConfig());
                    }
                } break;
                case "crosspromo": {
                    // When no offerwall is available, nothing is reported and the state is
                    // unchanged.
                    if (IronSource.isOfferwallAvailable()) {
                        placement.state = LoadState.Showing;

                        String adunit = placement.getAdUnit();
                        if (adunit != null) {
                            IronSource.showOfferwall(adunit);
                        } else {
                            IronSource.showOfferwall();
                        }
                    }
                } break;
                default: {
                    if ( listener != null ) {
                        listener.didFailToStart(
                                this,
                                id,
                                new MediationError(
                                        0,
                                        6L,
                                        null,
                                        "Unsupported ad type"
                                )
                        );
                    }
                } break;
            }
        } else {
            // An id never preloaded, or one already removed by a close, failure or interrupted
            // load, gets code 7.
            if ( listener != null ) {
                listener.didFailToStart(
                        this,
                        id,
                        new MediationError(
                                0,
                                7L,
                                null,
                                "Loading previously interrupted"
                        )
                );
            }
        }
    }

    @Override
    public void stop(String id) {
        // Only banners are stopped here. The wrapper and SDK banner are destroyed and didStop is
        // sent, but the entry stays in adRequests until a preload under the same id replaces it.
        // Full-screen ads end only through the SDK close callbacks.
        ISPlacement placement = adRequests.get(id);

        if (placement != null) {
            switch (placement.getAdType()) {
                case "banner": {
                    placement.bannerDelegate.adViewWrapper.destroy();
                    IronSource.destroyBanner(placement.bannerDelegate.banner);
                    if (listener != null) {
                        listener.didStop(this, id, placement.getConfig());
                    }
                } break;
                default: break;
            }
        }
    }
}
