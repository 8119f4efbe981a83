/*
 * Keeps cache entries in memory by uri and serialises them to a versioned binary stream. The
 * loader, saver and updater services read and write that stream through read() and write().
 * Callers change an entry through setters that create it on first use. Lookups never create an
 * entry, and an unknown uri yields CacheItem.defaultItem(). File names are stored bare and joined
 * to getCacheDirectory() only when a full path is asked for, so the stored names survive a change
 * of storage location.
 */
package com.mivorio.dev137436.app330704;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's entries by uri. Files live in getCacheDirectory(); an entry keeps only the file's
 * name. The map is read and written by the loader, saver and updater services on their worker
 * threads, so it is a concurrent map.
 */
public class AudioCacheMap {

  public interface DeleteResultListener {
    void onDeleteResult(String uri, String fullPath, boolean success);
  }

  /**
   * One shared instance with no delete listener. Every holder sees the same entries.
   */
  public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

  /**
   * Written as the first int of every stream. read() rejects any other value.
   */
  private static final int FILE_VERSION = 1;

  /**
   * ConcurrentHashMap accepts no null keys or values. The setters, which go through itemFor,
   * therefore need a non-null uri, while the lookups check for null first.
   */
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  DeleteResultListener deleteResultListener;
  ItemStatusListener statusListener;

  public AudioCacheMap(DeleteResultListener deleteResultListener) {
    this.deleteResultListener = deleteResultListener;
  }

  /**
   * True when the map holds an entry for the uri.
   */
  public boolean isAvailable(String uri) {
    return uri != null && items.containsKey(uri);
  }

  /**
   * True when the uri's file was downloaded (or is kept) and has a name in the cache directory.
   */
  public boolean isCached(String uri) {
    CacheItem item = uri == null ? null : items.get(uri);
    // A pinned entry counts as cached in any state, but only when it also has a non-empty file
    // name.
    return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED)
        && item.filePath != null && item.filePath.length() > 0;
  }

  public CacheItem.CacheState getState(String uri) {
    // A uri the map doesn't hold gives the state of CacheItem.defaultItem().
    return getItem(uri).state;
  }

  /**
   * Creates the entry when needed; the status listener hears of every change of state.
   */
  public void setState(String uri, CacheItem.CacheState state) {
    CacheItem item = itemFor(uri);
    // Only a real change reaches the listener, so setting the same state twice notifies once.
    if (item.state != state) {
      item.state = state;
      // The listener is read into a local, so a concurrent change of the field cannot turn it null
      // between the check and the call.
      ItemStatusListener listener = statusListener;
      if (listener != null) {
        listener.onStatusChanged(uri, state);
      }
    }
  }

  public void setLocal(String uri, boolean local) {
    itemFor(uri).pinned = local;
  }

  public void setProgress(String uri, int progress) {
    itemFor(uri).progress = progress;
  }

  public void setFileName(String uri, String fileName) {
    itemFor(uri).filePath = fileName;
  }

  /**
   * The full path of the uri's file in the cache directory. A key the map doesn't hold is taken as
   * a file name there. An entry without a file name gives "".
   */
  public String getFilePath(String uri) {
    CacheItem item = items.get(uri);
    String name = item != null ? item.filePath : uri;
    if (name == null || name.length() == 0) {
      return "";
    }
    // For example, cache directory ".../Music" and file name "a.mp3" give ".../Music/a.mp3".
    return new File(getCacheDirectory(), name).getPath();
  }

  /**
   * A name for the uri's file: the name the URL suggests, after a hash of the whole uri so two
   * URLs ending in the same name don't share a file.
   */
  public String createFileName(String uri) {
    // Integer.toHexString prints a negative hash in two's complement. A hashCode of -1 therefore
    // gives "ffffffff_" followed by the guessed name. The same uri always gives the same name.
    return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
  }

  /**
   * The app's external music folder, or its private files folder when external storage is not
   * there.
   */
  public String getCacheDirectory() {
    Context context = MivorioApplication.getContext();
    // getExternalFilesDir returns null when shared storage is not mounted.
    File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    if (dir == null) {
      dir = new File(context.getFilesDir(), Environment.DIRECTORY_MUSIC);
    }
    return dir.getPath();
  }

  /**
   * The uri's entry, or CacheItem.defaultItem() when the map holds none.
   */
  public CacheItem getItem(String uri) {
    CacheItem item = uri == null ? null : items.get(uri);
    return item != null ? item : CacheItem.defaultItem();
  }

  /**
   * Copies the other map's entries into this one; where both hold a uri, the other's entry wins.
   */
  public void mergeFrom(AudioCacheMap other) {
    // putAll copies references. Both maps then hold the same CacheItem objects, and a later change
    // through either map shows in both.
    items.putAll(other.items);
  }

  /**
   * Reads entries written by write() into this map.
   */
  public void read(InputStream stream) throws IOException {
    // Layout: version int, count int, then for each entry the uri (UTF), the state name (UTF),
    // pinned (boolean), progress (int), a has-name flag (boolean) and, when the flag is set, the
    // name (UTF).
    DataInputStream in = new DataInputStream(stream);
    if (in.readInt() != FILE_VERSION) {
      throw new IOException("Unknown audio cache file version");
    }
    // A count of zero or less reads no entries.
    for (int count = in.readInt(); count > 0; count--) {
      String uri = in.readUTF();
      CacheItem item = new CacheItem();
      try {
        // An unknown state name becomes an IOException, so callers report a bad file the same way
        // as an unreadable one.
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        throw new IOException(e);
      }
      item.pinned = in.readBoolean();
      item.progress = in.readInt();
      item.filePath = in.readBoolean() ? in.readUTF() : null;
      // Entries are added to what the map already holds, and a duplicate uri replaces the earlier
      // entry. Entries read before a failure stay in the map.
      items.put(uri, item);
    }
  }

  public void write(OutputStream stream) throws IOException {
    // Copying first makes the written count match the entries written, even while other threads
    // change the map.
    Map<String, CacheItem> snapshot = new HashMap<>(items);
    DataOutputStream out = new DataOutputStream(stream);
    out.writeInt(FILE_VERSION);
    out.writeInt(snapshot.size());
    for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.pinned);
      out.writeInt(item.progress);
      // writeUTF cannot take null, so a flag marks whether a file name follows. read() mirrors
      // this.
      out.writeBoolean(item.filePath != null);
      if (item.filePath != null) {
        out.writeUTF(item.filePath);
      }
    }
    // Flushed but not closed: the caller owns the stream and closes it.
    out.flush();
  }

  private CacheItem itemFor(String uri) {
    // A missing entry is created empty and stored, so the caller's change lands in the map.
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }
}
