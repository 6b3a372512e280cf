/*
 * Serves AdMob ads for the mediation service: interstitials (adtype "interstitial" or "video"),
 * rewarded videos ("rvideo") and banners ("banner"). initWithData must run first; it keeps the
 * activity and the SDK's single rewarded-video instance. preload builds an AdmobPlacement from its
 * JSON, starts the SDK load and files the placement in mAdRequests under its id, and start looks
 * it up there to show it. SDK callbacks are forwarded to the mediation listener as preload, start,
 * click, stop and reward events. All rewarded placements share one SDK instance, so its load
 * events go to every pending rvideo entry and its show events to the id last started.
 */
package com.dordenix.aether.plugin.mediation.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.plugin.mediation.AetherBannerAd;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationProviderBase;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.ProviderSchema;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the class as the "admob" plugin of the mediation service.
 */
@AetherPlugin(id = "admob", svc = "mediation", type = AetherPluginType.ServicePlugin)
public class AdmobMediationProvider extends MediationProviderBase implements RewardedVideoAdListener {
  /**
   * Null until setMediationListener is called; every callback checks it, so events before then are
   * dropped.
   */
  private MediationService.Listener mListener = null;
  /**
   * Held weakly; used to construct SDK objects and to post banner work to the UI thread.
   */
  private WeakReference<Activity> mActivity = null;
  /**
   * Holds one placement per id, and a repeat preload of the same id replaces it. Entries are
   * removed on load failure, full-screen ad close or banner stop. After that, start reports
   * "placement not found".
   */
  private HashMap<String, AdmobPlacement> mAdRequests = new HashMap<>();

  /**
   * One SDK-wide instance shared by every rvideo placement, with this provider as its listener.
   */
  private RewardedVideoAd mRewardedVideo = null;
  /**
   * Id passed to the last rewarded start; the opened and closed callbacks use it to find their
   * placement.
   */
  private String mLastRewardedVideo = "";
  /**
   * Set when a rewarded video opens and cleared after its reward is reported; onRewarded reads it
   * instead of the map, which the close callback may already have emptied.
   */
  private AdmobPlacement mLastPlacement = null;



  /**
   * Set by initWithData; nothing here sets it back to false.
   */
  private boolean ready = false;



  @Override
  public void setMediationListener(MediationService.Listener listener) {
    mListener = listener;
  }


  @Override
  public boolean initWithData(Context context, JSONObject info) {
    // The context must be an Activity, since it is cast; the method returns true without checking
    // anything else.
    mActivity = new WeakReference<>((Activity) context);
    mRewardedVideo = MobileAds.getRewardedVideoAdInstance(context);
    mRewardedVideo.setRewardedVideoAdListener(this);

    ready = true;

    return true;
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public void preload(final String placementId, final JSONObject data) {
    // Throws IllegalArgumentException out of preload when "adunit" or "adtype" is missing.
    final AdmobPlacement placement = new AdmobPlacement(data);

    int adType = -1;
    switch (placement.getAdType()) {
      case "interstitial":
        adType = 0;
        break;
      case "video":
        adType = 1;
        break;
      case "rvideo":
        adType = 2;
        break;
      case "banner":
        adType = 3;
        break;
    }
    // Types 0 and 1 share one path, so "video" is loaded and shown as an interstitial. An
    // unrecognized adtype stays -1 and reaches default, which reports a failure and stores
    // nothing.
    switch (adType) {
      case 0:
      case 1:
      {
        final InterstitialAd interstitial = new InterstitialAd(mActivity.get());
        AdListener adListener = new AdListener() {
          @Override
          public void onAdLoaded() {
            super.onAdLoaded();
            if (mListener != null) {
              mListener.didPreload(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (mListener != null) {
              mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
            }
            // Removing the entry makes a later start report "placement not found" instead of
            // trying an unloaded ad.
            mAdRequests.remove(placementId);
          }

          @Override
          public void onAdOpened() {
            super.onAdOpened();
            if (mListener != null) {
              mListener.didStart(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdClicked() {
            super.onAdClicked();

            if (mListener != null) {
              mListener.didClick(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdClosed() {
            super.onAdClosed();

            if (mListener != null) {
              mListener.didStop(AdmobMediationProvider.this, placementId, data);
            }

            // An interstitial is shown once; after close the id must be preloaded again.
            mAdRequests.remove(placementId);
          }
        };
        interstitial.setAdListener(adListener);
        interstitial.setAdUnitId(placement.getAdUnit());
        interstitial.loadAd(new AdRequest.Builder().build());

        // Stored right after loadAd is called, before loading finishes; start checks isLoaded
        // before showing.
        placement.mInterstitialAd = interstitial;
        mAdRequests.put(placementId, placement);
        break;
      }
      case 2: // rv
        // Stored first, so onRewardedVideoAdLoaded, which reports every rvideo entry, includes
        // this id.
        mAdRequests.put(placementId, placement);
        // should be updated in 'onRewardedVideoAdLoaded'
        if (mRewardedVideo.isLoaded()) {
          // If the shared instance already holds a video, this id is reported ready at once
          // without a new request, whichever ad unit that video was loaded for.
          if (mListener != null) {
            mListener.didPreload(AdmobMediationProvider.this, placementId, data);
          }
        } else {
          mRewardedVideo.loadAd(placement.getAdUnit(), new AdRequest.Builder().build());
        }

        break;

      case 3: // banner
      {
        // The AdView is built on the calling thread with the fixed standard banner size; only
        // attaching the listener and loading are posted.
        final AdView adView = new AdView(mActivity.get());
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(placement.getAdUnit());
        final AdListener bannerAdListener = new AdListener() {
          @Override
          public void onAdLoaded() {
            super.onAdLoaded();
            if (mListener != null) {
              mListener.didPreload(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (mListener != null) {
              mListener.didFailToPreload(AdmobMediationProvider.this, placementId, new MediationError(0, errorCode, "", ""));
            }

            mAdRequests.remove(placementId);
          }

          // Unlike the interstitial listener, closing does not remove the entry; a banner stays
          // until stop.
          @Override
          public void onAdClosed() {
            super.onAdClosed();
            if (mListener != null) {
              mListener.didStop(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdOpened() {
            super.onAdOpened();
            if (mListener != null) {
              mListener.didStart(AdmobMediationProvider.this, placementId, data);
            }
          }

          @Override
          public void onAdClicked() {
            super.onAdClicked();

            if (mListener != null) {
              mListener.didClick(AdmobMediationProvider.this, placementId, data);
            }
          }
        };

        // ad fetch is run on the ui thread
        mActivity.get().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            adView.setAdListener(bannerAdListener);
            adView.loadAd(new AdRequest.Builder().build());
          }
        });

        // The entry is stored before the posted load runs, so start can find it even before
        // didPreload.
        placement.mAdView = adView;
        mAdRequests.put(placementId, placement);
        break;
      }
      default: // something wrong
        if (mListener != null) {
          mListener.didFailToPreload(this, placementId, new MediationError(0, 0, "", "Unrecognized ad type"));
        }
    }
  }


  @Override
  public void start(String placementId, JSONObject placementData) {
    // Only entries left by preload are found; failed, closed or stopped ones have been removed.
    final AdmobPlacement placement = mAdRequests.get(placementId);

    if (placement == null) {
      if (mListener != null) {
        mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "placement not found"));
      }
      return;
    }


    int adType = -1;
    switch (placement.getAdType()) {
      case "interstitial":
        adType = 0;
        break;
      case "video":
        adType = 1;
        break;
      case "rvideo":
        adType = 2;
        break;
      case "banner":
        adType = 3;
        break;
    }

    switch (adType) {
      case 0:
      case 1:
        if (placement.mInterstitialAd == null) {
          if (mListener != null) {
            mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "InterstitialAd object not found."));
          }
        } else if (!placement.mInterstitialAd.isLoaded()) {
          if (mListener != null) {
            mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "InterstitialAd not loaded yet."));
          }
        } else {
          placement.mInterstitialAd.show();
        }
        break;
      case 2:
        // Checks the shared instance, not the placement, so any loaded rewarded video satisfies
        // any rvideo id.
        if (!mRewardedVideo.isLoaded()) {
          if (mListener != null) {
            mListener.didFailToStart(this, placementId, new MediationError(0, 0, "", "Rewarded video expired."));
          }
        } else {
          // Recorded before show so the open, close and reward callbacks are tied to this id.
          // Example: with "a" and "b" preloaded, starting "b" makes close remove "b" only, leaving
          // "a" in the map.
          mLastRewardedVideo = placementId;
          mRewardedVideo.show();
        }
        break;
      case 3: {
        // A fresh wrapper is made on each start, after the previous one lets go of the ad view.
        // didStart is reported right after show returns, without waiting for a posted show to run.
        if (placement.mAdViewWrapper != null) {
          placement.mAdViewWrapper.destroy();
        }
        placement.mAdViewWrapper = new AetherBannerAd(mActivity.get());
        placement.mAdViewWrapper.setAdView(placement.mAdView, placement.getAdPos());
        placement.mAdViewWrapper.show();

        if (mListener != null) {
          // Reports the config stored at preload, not the placementData passed to start.
          mListener.didStart(this, placementId, placement.getConfig());
        }
      }
    }
  }

  /**
   * Only banners react; other ad types ignore stop. A banner that was never started has no
   * wrapper to destroy.
   */
  @Override
  public void stop(final String placementId) {
    AdmobPlacement placement = mAdRequests.get(placementId);

    // An unknown id is ignored silently, whereas start reports a failure.
    if (placement == null) {
      return;
    }

    switch (placement.getAdType()) {
      case "banner": {
        if (placement.mAdViewWrapper != null) {
          placement.mAdViewWrapper.destroy();
        }
        // The AdView itself is destroyed and the entry removed, so showing this banner again needs
        // a new preload.
        placement.mAdView.destroy();
        if (mListener != null) {
          mListener.didStop(this, placementId, placement.getConfig());
        }
        mAdRequests.remove(placementId);
      }
    }

  }








  @Override
  public void onRewardedVideoAdLoaded() {
    // Reports every rvideo entry, since the event names no ad unit and all entries share one
    // instance.
    for (Map.Entry<String, AdmobPlacement> entry : mAdRequests.entrySet()) {
      if ("rvideo".equals(entry.getValue().getAdType())) {
        if (mListener != null) {
          mListener.didPreload(this, entry.getKey(), entry.getValue().getConfig());
        }
      }
    }
  }

  @Override
  public void onRewardedVideoAdOpened() {
    // Caches the placement for onRewarded; an id missing from the map, such as the initial empty
    // string, leaves it null so nothing is reported.
    mLastPlacement = mAdRequests.get(mLastRewardedVideo);
    if (mLastPlacement != null && mListener != null) {
      mListener.didStart(this, mLastRewardedVideo, mLastPlacement.getConfig());
    }
  }

  @Override
  public void onRewardedVideoStarted() {

  }

  @Override
  public void onRewardedVideoAdClosed() {
    // Removes only the last started id; other rvideo entries stay in the map.
    AdmobPlacement placement = mAdRequests.get(mLastRewardedVideo);
    if (placement != null && mListener != null) {
      mListener.didStop(this, mLastRewardedVideo, placement.getConfig());
    }
    mAdRequests.remove(mLastRewardedVideo);
  }

  @Override
  public void onRewarded(RewardItem rewardItem) {
    if (mLastPlacement != null && mListener != null) {
      // The SDK reward becomes a single mediation RewardItem in a one-element list.
      ArrayList<com.dordenix.aether.plugin.mediation.RewardItem> aetherRewards = new ArrayList<>();
      aetherRewards.add(new com.dordenix.aether.plugin.mediation.RewardItem(rewardItem.getType(), rewardItem.getAmount()));
      mListener.didConfirmReward(this, mLastRewardedVideo, mLastPlacement.getConfig(), aetherRewards);
      // Clearing it keeps a second reward callback for the same showing from being reported.
      mLastPlacement = null;
    }
  }

  @Override
  public void onRewardedVideoAdLeftApplication() {

  }

  @Override
  public void onRewardedVideoAdFailedToLoad(int errorCode) {
    // The iterator's remove deletes entries during the loop without a
    // ConcurrentModificationException.
    Iterator<Map.Entry<String, AdmobPlacement>> it = mAdRequests.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, AdmobPlacement> entry = it.next();
      if ("rvideo".equals(entry.getValue().getAdType())) { // could be multiple
        // Every pending rvideo id fails, because they all waited on the same shared load.
        if (mListener != null) {
          mListener.didFailToPreload(this, entry.getKey(), new MediationError(0, errorCode, "", ""));
        }
        it.remove();
      }
    }
  }

  @Override
  public void onRewardedVideoCompleted() {

  }


  /**
   * Adds the SDK objects to the parsed config: the interstitial, or the AdView plus the popup
   * wrapper made on each banner start.
   */
  private class AdmobPlacement extends ProviderSchema {
    public InterstitialAd mInterstitialAd = null;
    public AdView mAdView = null;
    public AetherBannerAd mAdViewWrapper = null;

    public AdmobPlacement(JSONObject data) {
      super(data);
      // Only presence is checked; the values are read later with optString.
      if (!data.has("adunit") ||
          !data.has("adtype")
                ) {
        throw new IllegalArgumentException("Malformed Admob placement");
      }
    }

    public String getAdUnit() {
      return mConfig.optString("adunit", null);
    }

    public String getAdType() {
      return mConfig.optString("adtype", null);
    }

    public String getAdPos() {
      // A missing "pos" yields "bottom", the same spot AetherBannerAd uses for unknown names.
      return mConfig.optString("pos", "bottom");
    }
  }



}
