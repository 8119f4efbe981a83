/*
 * Reads the stored playback mode from the default shared preferences.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default preferences.
 */
public final class PodcastPreferences {

  static final String PLAYER_MODE_KEY = "player_mode";

  private PodcastPreferences() {
  }

  /**
   * The stored player mode, STREAM when none is stored.
   */
  public static PlayerMode getPlayerMode(Context context) {
    // The stored text must be an exact PlayerMode constant name; otherwise valueOf throws
    // IllegalArgumentException.
    String name = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_MODE_KEY, PlayerMode.STREAM.name());
    return PlayerMode.valueOf(name);
  }
}
