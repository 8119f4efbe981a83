/*
 * Stores the application context in a static field when the process's Application is created, so
 * static helpers can reach system services without an activity.
 */
package com.mivorio.dev137436.app330704;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application (named in the manifest). It keeps the application context for helpers
 * that are called without one, such as ConnectivityChecker and AudioCacheMap.
 */
public class MivorioApplication extends Application {
  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    // The application context lives as long as the process, so holding it statically keeps no
    // activity alive.
    appContext = getApplicationContext();
  }

  /**
   * Returns null if called before onCreate has run.
   */
  static Context getContext() {
    return appContext;
  }
}
