/*
 * Shows an ad view in a PopupWindow floating over an activity, placed at a named spot such as
 * "topLeft" or "center". setAdView stores the view and position and posts window creation to the
 * UI thread. The flag setters store their value and, once the window exists, also apply it to that
 * window, so flags set before creation are read when the window is built. show, hide and destroy
 * also post their work to the UI thread, and show builds the window first if none exists yet.
 * setAdView must be called before show.
 */
package com.dordenix.aether.plugin.mediation;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

/**
 * Banner ad wrapper
 */


public class AetherBannerAd {
  private static final String LOG_TAG = "AetherBannerAd";

  /**
   * Hosts the popup: it supplies the UI thread, the decor view used as anchor, and the system UI
   * flags copied to the popup.
   */
  private Activity mParentActivity;
  private PopupWindow mPopupWindow;
  private View mAdView;
  /**
   * Placement key read in showWindow; unrecognized values fall back to bottom center.
   */
  private String mPosition;

  /**
   * These flags are read by createWindowHelper when the window is built; setting one later also
   * adjusts the live window.
   */
  private boolean mFullScreen = false;
  private boolean mFullWidth = false;
  private boolean mFocusable = false;
  private boolean mLightBox = false;
  private PopupWindow.OnDismissListener mDismissListener = null;


  public AetherBannerAd(Activity activity) {
    mParentActivity = activity;
  }



  /**
   * Window creation is posted, so when called off the UI thread mPopupWindow can still be null
   * when this returns; setters called right afterwards then only store their flag, which the
   * posted build reads.
   */
  public void setAdView(View adView, String pos) {
    mAdView = adView;
    mPosition = pos;

    createWindow();
  }

  public void setFullScreen(boolean value) {
    mFullScreen = value;
    if (mPopupWindow == null) {
      return;
    }
    // Only the content view's layout params change here; the popup's own size was fixed by the
    // constructor in createWindowHelper.
    if (mFullScreen) {
      mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  public void setFullWidth(boolean value) {
    mFullWidth = value;
    if (mPopupWindow == null) {
      return;
    }
    if (mFullWidth) {
      mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    } else {
      mPopupWindow.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
  }

  public void setLightBox(boolean value) {
    mLightBox = value;
    if (mPopupWindow == null) {
      return;
    }
    // createWindowHelper applies the lightbox only to full-screen windows, but this applies it to
    // any existing window; false clears the background.
    mPopupWindow.setBackgroundDrawable(mLightBox ? buildLightBoxDrawable() : null);
  }


  private ColorDrawable buildLightBoxDrawable() {
    return new ColorDrawable(0xCC000000); // translucent black
  }

  public void setFocusable(boolean value) {
    mFocusable = value;
    if (mPopupWindow == null) {
      return;
    }
    mPopupWindow.setFocusable(mFocusable);
  }

  public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
    mDismissListener = listener;
    if (mPopupWindow == null) {
      return;
    }
    mPopupWindow.setOnDismissListener(mDismissListener);
  }




  public View getAdView() {
    return mAdView;
  }

  public void show() {
    showWindow();
  }

  public void hide() {
    // The view is set to GONE before dismissing; showWindow sets it back to VISIBLE, so hide and
    // show can alternate on the same window.
    mParentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mAdView.setVisibility(View.GONE);
        mPopupWindow.dismiss();
      }
    });
  }

  public void destroy() {
    // Returns early when no window was ever built.
    if (mPopupWindow == null) {
      return;
    }
    mParentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mPopupWindow.isShowing()) {
          mPopupWindow.dismiss();
        }
        // Detaching the view lets a later wrapper place the same view in its own popup, since
        // Android rejects adding a view that already has a parent.
        ViewParent parent = mAdView.getParent();
        if (parent == null) {
          return;
        }
        if (parent instanceof ViewGroup) {
          ((ViewGroup)parent).removeView(mAdView);
        }
      }
    });


  }



  // sets the window layout type through reflection, the setter is not public API
  private static void setPopUpWindowLayoutType(PopupWindow popUpWindow, int layoutType)
  {
    try
    {
      // Looks up the hidden int setter by name; if it is absent or access fails, the exception is
      // logged as a warning and the popup keeps its default layout type.
      Method method = PopupWindow.class.getDeclaredMethod("setWindowLayoutType", Integer.TYPE);
      method.setAccessible(true);
      method.invoke(popUpWindow, layoutType);
    }
    catch (Exception e)
    {
      Log.w(LOG_TAG, e.getLocalizedMessage());
    }
  }

  private void createWindow() {
    mParentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        createWindowHelper();
      }
    });
  }

  /**
   * Must run on the UI thread; callers post it. Full-screen windows get the dialog animation and
   * an optional lightbox; otherwise width follows mFullWidth and height wraps the content.
   */
  private void createWindowHelper() {
    if (mFullScreen) {
      mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, mFocusable);
      mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
      if (mLightBox) {
        mPopupWindow.setBackgroundDrawable(buildLightBoxDrawable());
      } else {
        mPopupWindow.setBackgroundDrawable(null);
      }
    } else {
      if (mFullWidth) {
        mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
      } else {
        mPopupWindow = new PopupWindow(mAdView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, mFocusable);
      }
    }

    // Copies the activity's current system UI flags so the popup content requests the same bar
    // visibility as the activity.
    mPopupWindow.getContentView().setSystemUiVisibility(mParentActivity.getWindow().getDecorView().getSystemUiVisibility());
    // The sub-panel type layers the popup above its attached application window.
    setPopUpWindowLayoutType(mPopupWindow, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
    // Applies a listener that was given before the window existed.
    if (mDismissListener != null) {
      mPopupWindow.setOnDismissListener(mDismissListener);
    }

  }

  private void showWindow() {
    mParentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (mPopupWindow == null) {
          createWindowHelper();
        }
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Example: "topRight" gives TOP | RIGHT; "bottom" and any unrecognized name keep the
        // default BOTTOM | CENTER_HORIZONTAL.
        switch (mPosition) {
          case "topLeft":
            gravity = Gravity.TOP | Gravity.LEFT;
            break;
          case "top":
            gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            break;
          case "topRight":
            gravity = Gravity.TOP | Gravity.RIGHT;
            break;
          case "bottomLeft":
            gravity = Gravity.BOTTOM | Gravity.LEFT;
            break;
          case "bottom":
            break;
          case "bottomRight":
            gravity = Gravity.BOTTOM | Gravity.RIGHT;
            break;
          case "center":
            gravity = Gravity.CENTER;
            break;
        }


        // A hidden ad view is made visible again. With zero offsets, gravity alone places the
        // popup within the activity's root view.
        mAdView.setVisibility(View.VISIBLE);
        mPopupWindow.showAtLocation(mParentActivity.getWindow().getDecorView().getRootView(),
                gravity, 0, 0);
      }
    });

  }
}
