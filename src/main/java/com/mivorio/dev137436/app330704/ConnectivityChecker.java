/*
 * Answers network questions through the system ConnectivityManager, looked up on each call from
 * the application context that MivorioApplication keeps.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks against the app's context (see MivorioApplication).
 */
public class ConnectivityChecker {

  /**
   * True when the active network is connected.
   */
  public static boolean isOnline() {
    // getActiveNetworkInfo is null when there is no active network, and that counts as offline.
    NetworkInfo info = connectivityManager().getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * True when downloads may start without the user asking: online on a network that isn't
   * metered (such as Wi-Fi).
   */
  public static boolean isDownloadAllowed() {
    // isOnline is checked first, so the metered check runs only when a network is connected.
    return isOnline() && !connectivityManager().isActiveNetworkMetered();
  }

  /**
   * Works only after MivorioApplication.onCreate has stored the context; before that getContext
   * returns null.
   */
  private static ConnectivityManager connectivityManager() {
    return (ConnectivityManager) MivorioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  }
}
