/*
 * Turns a screen's position in R.array.activity_000_classes into its title by building a string
 * resource name from the class name and looking it up at run time.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;

/**
 * Titles of the app's screens, listed by class name in R.array.activity_000_classes. A screen
 * "Name" takes its title from the string "Name_activity_title".
 */
public final class ActivityNames {

  private ActivityNames() {
  }

  /**
   * The title of the screen at index, or the app's name when the index or the title is unknown.
   */
  public static String getTitle(Context context, int index) {
    String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
    if (index >= 0 && index < classes.length) {
      // getIdentifier returns 0 when no string has that name. That case, like a negative or
      // too-large index, falls through to the app's name.
      int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
      if (id != 0) {
        return context.getString(id);
      }
    }
    return context.getString(R.string.app_name);
  }
}
