/*
 * Issues process-wide, increasing request codes for PendingIntents from a static atomic counter.
 */
package com.mivorio.dev137436.app330704;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, each one new while the app runs, so intents that
 * differ only in their extras are not taken for the same one.
 */
public final class RequestCodes {

  /**
   * Starts above the small fixed codes the screens use for their own requests.
   */
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int next() {
    // The first call returns 1001; the atomic increment keeps codes distinct even across threads.
    return lastCode.incrementAndGet();
  }
}
