/*
 * Stand-in for the ironSource SDK (not served by the package registries): the banner's view. It
 * shows a plain grey box of the banner size (SMART: the full width); a tap on it is the ad's
 * click.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.ironsource.mediationsdk.sdk.BannerListener;

public class IronSourceBannerLayout extends View {
    private final ISBannerSize size;
    BannerListener listener;

    IronSourceBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
        setBackgroundColor(Color.GRAY);
        // Any tap on the box counts as the ad's click here; real banners report clicks from their
        // content.
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onBannerAdClicked();
            }
        });
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = size.width < 0 ? MeasureSpec.getSize(widthMeasureSpec) : Math.round(size.width * density);
        setMeasuredDimension(width, Math.round(size.height * density));
    }
}
