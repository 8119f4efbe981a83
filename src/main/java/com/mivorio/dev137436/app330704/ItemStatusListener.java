/*
 * Receives the new CacheState of one item, named by its item string.
 */
package com.mivorio.dev137436.app330704;

public interface ItemStatusListener {
  void onStatusChanged(String item, CacheItem.CacheState state);
}
