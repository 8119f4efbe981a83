/*
 * The operations that callers run against the audio cache, each naming its entry by a uri string;
 * getItem hands back a CacheItem, and setPinned, setProgress and setState write the matching
 * fields of that entry.
 */
package com.mivorio.dev137436.app330704;

import android.app.PendingIntent;

/**
 * What the audio cache does for its callers.
 */
public interface CacheEventSink {
  boolean download(String uri);

  boolean downloadWithIntent(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

  boolean isCached(String uri);

  boolean isAvailable(String uri);

  String getFilePath(String uri);

  CacheItem getItem(String uri);

  boolean delete(String uri);

  void setPinned(String uri, boolean value);

  void setProgress(String uri, int progress);

  void setState(String uri, CacheItem.CacheState state);
}
