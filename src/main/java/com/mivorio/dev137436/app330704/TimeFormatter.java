/*
 * Turns playback times in milliseconds into display text.
 */
package com.mivorio.dev137436.app330704;

import java.util.Locale;

public final class TimeFormatter {

  private TimeFormatter() {
  }

  /**
   * Milliseconds as minutes and seconds, for example 75000 gives "1:15". Whole minutes are not
   * folded into hours, and zero or a negative time (none) gives "0:00".
   */
  public static String format(int millis) {
    if (millis <= 0) {
      return "0:00";
    }
    // Partial seconds are dropped: 61999 ms gives 61 s, "1:01", and 3,600,000 ms gives "60:00".
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
