/*
 * Static theme helpers: findThemeAttr resolves an attribute to a resource id, getThemeFrom builds
 * a Theme from a style id such as that one, and readColor and adjustColor take the text colour
 * from such a theme.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes, such as the one the app theme names in R.attr.toolbar_theme.
 */
public final class ThemeUtils {

  private ThemeUtils() {
  }

  /**
   * The resource id a theme attribute of the context's theme points at, or 0 when it is not set.
   */
  public static int findThemeAttr(Context context, int attr) {
    TypedValue value = new TypedValue();
    // With resolveRefs true, an attribute that points at another attribute is followed to the
    // final resource.
    if (context.getTheme().resolveAttribute(attr, value, true)) {
      return value.resourceId;
    }
    return 0;
  }

  /**
   * A theme built from the style resource themeResId.
   */
  public static Resources.Theme getThemeFrom(Context context, int themeResId) {
    Resources.Theme theme = context.getResources().newTheme();
    // A new theme starts empty, so the style supplies all its values; force true lets it override
    // any value already set.
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /**
   * The theme's primary text colour, white when it sets none.
   */
  public static int readColor(Resources.Theme theme) {
    TypedArray array = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
    // White is used when the theme doesn't define textColorPrimary.
    int color = array.getColor(0, Color.WHITE);
    // Recycled right after reading; the array must not be used after this.
    array.recycle();
    return color;
  }

  /**
   * The colour with the alpha of the theme's primary text colour, so it reads on the theme's
   * background as that text does.
   */
  public static int adjustColor(Resources.Theme theme, int color) {
    // Keeps the colour's red, green and blue and takes only the alpha from the theme; for example,
    // 0xFF336699 with a text colour of 0xDE000000 gives 0xDE336699.
    return (color & 0x00FFFFFF) | (readColor(theme) & 0xFF000000);
  }
}
