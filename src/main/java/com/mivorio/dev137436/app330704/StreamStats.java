/*
 * An immutable value holding the numbers and title parsed from a statistics page; empty() returns
 * one shared instance with all counts 0 and an empty title.
 */
package com.mivorio.dev137436.app330704;

/**
 * A stream server's statistics, as its 7.html page gives them. The shared {@link #empty()}
 * instance stands for "no statistics".
 */
public class StreamStats {

  /**
   * Sharing one instance is possible because every field is final and the title is a String.
   */
  private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

  /** 1 while the server has a source, 0 otherwise. */
  public final int online;
  public final int currentListeners;
  public final int uniqueListeners;
  public final int peakListeners;
  public final int maxListeners;
  /** In kbit/s. */
  public final int bitrate;
  private final String description;

  /**
   * The parameters follow the page's field order, not the order of the field declarations; a null
   * description is stored as "".
   */
  public StreamStats(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String description) {
    this.currentListeners = currentListeners;
    this.online = online;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.description = description == null ? "" : description;
  }

  public static StreamStats empty() {
    return EMPTY;
  }

  /**
   * The song now playing, or "" when the server names none.
   */
  public String getDescription() {
    return description;
  }
}
