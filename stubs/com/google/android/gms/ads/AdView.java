/*
 * Stand-in for Google Mobile Ads (not served by the package registries): a banner view. It shows
 * a plain grey box of the ad size; a tap on it is the ad's click.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize adSize = AdSize.BANNER;
    private String adUnitId;
    private AdListener listener;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.GRAY);
        // A tap on the grey box counts as the ad's click in this stub; real banners report clicks
        // from the ad's own content.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.load(adUnitId, () -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        }, errorCode -> {
            if (listener != null) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Ends the ad: no load result or tap reaches its listener after this.
     */
    public void destroy() {
        listener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
    }
}
