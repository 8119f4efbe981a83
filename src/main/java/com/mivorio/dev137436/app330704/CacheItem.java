/*
 * A mutable record of one cached uri's state, pinning, file name and progress; a new entry starts
 * in NONE with no file and progress 0, and defaultItem builds a fresh one on every call.
 */
package com.mivorio.dev137436.app330704;

/**
 * One entry of an AudioCacheMap: what the cache knows about a uri.
 */
public class CacheItem {

  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  /** The file is kept on the device (set once downloaded, cleared when deleted). */
  public boolean pinned;
  public CacheState state = CacheState.NONE;
  /** The file's name in the cache directory, or null before one is given. */
  public String filePath;
  public int progress;

  /**
   * An entry for a uri the cache does not hold.
   */
  public static CacheItem defaultItem() {
    return new CacheItem();
  }
}
