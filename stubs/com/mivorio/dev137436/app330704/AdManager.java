package com.mivorio.dev137436.app330704;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it shows no ad. The screens'
 * ad containers are hidden, so they take no space.
 */
public final class AdManager {

  private AdManager() {
  }

  /**
   * Would load an ad into container; hides the container instead.
   */
  public static void loadInto(Activity activity, LinearLayout container) {
    if (container != null) {
      container.setVisibility(View.GONE);
    }
  }

  /**
   * Would forget the ads shown so far; there are none.
   */
  public static void reset() {
  }
}
