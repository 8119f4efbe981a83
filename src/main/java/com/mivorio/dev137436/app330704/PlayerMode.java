/*
 * Has one constant, so every track is played the same way.
 */
package com.mivorio.dev137436.app330704;

/**
 * How a track is played: streamed from its URL.
 */
public enum PlayerMode {
  STREAM
}
