/*
 * Checks how AetherBannerAd places an ad view in a PopupWindow. It covers the gravity each
 * position name gives, what the full-screen, light-box and focus flags do, and how hide, show and
 * destroy treat the popup and the view. Each popup is read back as the one Robolectric recorded
 * last.
 */
package com.dordenix.aether.plugin.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AetherBannerAdTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Valid only while show creates a new popup, since the helper returns whichever popup the
     * application recorded last.
     */
    private PopupWindow show(AetherBannerAd ad, View view, String pos) {
        ad.setAdView(view, pos);
        ad.show();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void eachNamedPositionHasItsGravityAndAnyOtherIsBottomCentre() {
        // "middle" is no position name, so it falls back to bottom centre, the same gravity as
        // "bottom".
        Map<String, Integer> gravities = Map.of(
                "topLeft", Gravity.TOP | Gravity.LEFT,
                "top", Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                "topRight", Gravity.TOP | Gravity.RIGHT,
                "bottomLeft", Gravity.BOTTOM | Gravity.LEFT,
                "bottom", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                "bottomRight", Gravity.BOTTOM | Gravity.RIGHT,
                "center", Gravity.CENTER,
                "middle", Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        gravities.forEach((pos, gravity) -> {
            PopupWindow popup = show(new AetherBannerAd(activity), new View(activity), pos);
            // The position serves as the assertion message, naming the case that failed; gravity
            // is read by reflection from PopupWindow's private mGravity.
            assertEquals(pos, (int) gravity, (int) ReflectionHelpers.getField(popup, "mGravity"));
        });
    }

    @Test
    public void fullScreenFillsTheWindowOverALightBoxAndTakesFocus() {
        AetherBannerAd ad = new AetherBannerAd(activity);
        ad.setFullScreen(true);
        ad.setLightBox(true);
        ad.setFocusable(true);
        // topLeft is given, but full screen still makes both dimensions MATCH_PARENT.
        PopupWindow popup = show(ad, new View(activity), "topLeft");

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getHeight());
        // The light box is black at alpha 0xCC, which is 204 of 255, about 80% opaque.
        assertEquals(0xCC000000, ((ColorDrawable) popup.getBackground()).getColor());
        assertTrue(popup.isFocusable());
    }

    @Test
    public void hideDismissesShowBringsBackAndDestroyDetachesTheView() {
        AetherBannerAd ad = new AetherBannerAd(activity);
        // With full width alone, only the width is MATCH_PARENT; the height is not checked here.
        ad.setFullWidth(true);
        View view = new View(activity);
        PopupWindow popup = show(ad, view, "bottom");

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        ad.hide();
        assertFalse(popup.isShowing());
        assertEquals(View.GONE, view.getVisibility());
        // Showing again reuses the same PopupWindow object, since popup still refers to the first
        // one.
        ad.show();
        assertTrue(popup.isShowing());
        assertEquals(View.VISIBLE, view.getVisibility());
        ad.destroy();
        assertNull(view.getParent());
    }
}
