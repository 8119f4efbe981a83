package com.mivorio.dev137436.app330704;

/**
 * How a track is played: streamed from its URL, or downloaded to the cache first.
 */
public enum PlayerMode {
  STREAM,
  DOWNLOAD
}
