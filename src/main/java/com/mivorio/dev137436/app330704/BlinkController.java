/*
 * Repeats an action on the main thread at a set delay, through one runnable that reposts itself
 * while the blinking flag is set.
 */
package com.mivorio.dev137436.app330704;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval milliseconds while blinking. The caller starts it by posting
 * runnable after interval and setting blinking, and stops it by removing runnable from handler and
 * clearing blinking.
 */
public class BlinkController {
  final Handler handler = new Handler(Looper.getMainLooper());
  final Runnable runnable;
  /**
   * Delay in milliseconds. It is read at each repost, so a change applies from the next run on.
   */
  long interval = 500L;
  boolean blinking;

  public BlinkController(final Runnable action) {
    runnable = new Runnable() {

      @Override
      public void run() {
        // Reposts itself only while blinking, so clearing the flag also ends a run already queued.
        if (blinking) {
          action.run();
          // this is the same object as runnable, so removing runnable from handler also drops the
          // pending repost.
          handler.postDelayed(this, interval);
        }
      }

    };
  }
}
