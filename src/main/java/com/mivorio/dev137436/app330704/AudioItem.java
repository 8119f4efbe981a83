/*
 * A playlist entry that travels between components as a Parcelable. Its source decides how
 * AudioService opens it, and the source is stored by enum name both in parcels and in the
 * track-type arrays. normalizePath gives different spellings of one path a single form for
 * comparison.
 */
package com.mivorio.dev137436.app330704;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One entry of a playlist: a live stream, a file bundled in the assets under the playlist's folder,
 * or a remote file that can be downloaded.
 */
public class AudioItem implements Parcelable {

  public enum Source {
    LIVE_STREAM,
    LOCAL_ASSET,
    REMOTE_FILE;

    /**
     * Only LIVE_STREAM is live. Assets and remote files are finite tracks.
     */
    boolean isLive() {
      return this == LIVE_STREAM;
    }

    /**
     * Maps a value of R.array.*_track_types: "stream" and "asset"; anything else is a remote file.
     */
    static Source fromTrackType(String trackType) {
      // A null or unknown type, and any spelling other than these two exact lowercase strings,
      // becomes REMOTE_FILE.
      if ("stream".equals(trackType)) {
        return LIVE_STREAM;
      } else if ("asset".equals(trackType)) {
        return LOCAL_ASSET;
      }
      return REMOTE_FILE;
    }
  }

  public String title;
  public String url;
  public String description;
  public String partOne;
  public String partTwo;
  public String partThree;
  public Source source;

  public AudioItem() {
  }

  public AudioItem(String title, String url, String description, Source source) {
    this.title = title;
    this.url = url;
    this.description = description;
    this.source = source;
  }

  /**
   * A placeholder with empty title and url and no source.
   */
  static AudioItem emptyItem() {
    // With a null source, isLive, isLocalAsset and isDownloadable are all false.
    return new AudioItem("", "", "", null);
  }

  boolean isLive() {
    return source != null && source.isLive();
  }

  boolean isLocalAsset() {
    return source == Source.LOCAL_ASSET;
  }

  boolean isDownloadable() {
    return source == Source.REMOTE_FILE;
  }

  /**
   * A live stream has no tags to show, so its url is shown with its title.
   */
  boolean shouldShowUrl() {
    return isLive();
  }

  static boolean areEqual(AudioItem a, AudioItem b) {
    return ObjectUtils.equal(a, b);
  }

  /**
   * Makes two spellings of one path compare equal: backslashes become slashes, a "file://" scheme,
   * repeated slashes, "./" segments and a trailing slash are dropped. For example
   * "file:///sdcard//music/./a.mp3/" gives "/sdcard/music/a.mp3".
   */
  static String normalizePath(String path) {
    if (path == null) {
      return null;
    }
    // Trimmed first, so surrounding spaces don't make two paths differ.
    String result = path.trim().replace('\\', '/');
    if (result.startsWith("file://")) {
      result = result.substring("file://".length());
    }
    int scheme = result.indexOf("://");
    int start = scheme < 0 ? 0 : scheme + 3;
    // The "./" pattern needs a slash before it, so a leading "./a" is left as it is.
    String rest = result.substring(start).replaceAll("/{2,}", "/").replaceAll("/(\\./)+", "/");
    // The length test keeps a lone "/" as the root.
    if (rest.length() > 1 && rest.endsWith("/")) {
      rest = rest.substring(0, rest.length() - 1);
    }
    return result.substring(0, start) + rest;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    // All seven fields take part, so two items with the same url but different titles are not
    // equal.
    return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
        && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(partOne, other.partOne)
        && ObjectUtils.equal(partTwo, other.partTwo) && ObjectUtils.equal(partThree, other.partThree)
        && source == other.source;
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal items get equal hashes.
    return Arrays.hashCode(new Object[] { title, url, description, partOne, partTwo, partThree, source });
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(title);
    parcel.writeString(url);
    parcel.writeString(description);
    parcel.writeString(partOne);
    parcel.writeString(partTwo);
    parcel.writeString(partThree);
    // The source travels as its enum name, and null stays null.
    parcel.writeString(source == null ? null : source.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

    @Override
    public AudioItem createFromParcel(Parcel parcel) {
      AudioItem item = new AudioItem();
      item.title = parcel.readString();
      item.url = parcel.readString();
      item.description = parcel.readString();
      item.partOne = parcel.readString();
      item.partTwo = parcel.readString();
      item.partThree = parcel.readString();
      String source = parcel.readString();
      // valueOf throws IllegalArgumentException for a name that no Source has.
      item.source = source == null ? null : Source.valueOf(source);
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }

  };
}
