/*
 * Receives on the main thread one of three outcomes of a ShoutcastMetadataTask: the parsed stats,
 * an error or a cancel.
 */
package com.mivorio.dev137436.app330704;

/**
 * Told how a {@link ShoutcastMetadataTask} ended.
 */
public interface ShoutcastTaskCallbacks {

  void onCancelled();

  void onError();

  void onFinished(StreamStats streamStats);
}
