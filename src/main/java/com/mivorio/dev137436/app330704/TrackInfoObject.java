/*
 * Mutable holder filled by TrackInfoTask.readTags; isEmpty tells whether any tag came back, and
 * toString gives the title for display.
 */
package com.mivorio.dev137436.app330704;

/**
 * The tags read from an audio file. Any field may be null when the file has no such tag.
 */
public class TrackInfoObject {

  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;

  /**
   * True when no tag at all was found.
   */
  public boolean isEmpty() {
    return isBlank(title) && isBlank(artist) && isBlank(album) && isBlank(year) && isBlank(description);
  }

  private static boolean isBlank(String s) {
    // Only null and zero length count as blank, so a tag made of spaces still counts as found.
    return s == null || s.length() == 0;
  }

  /**
   * The title, or "" when there is none.
   */
  @Override
  public String toString() {
    return title == null ? "" : title;
  }
}
