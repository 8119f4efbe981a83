/*
 * Models a playlist and how it is stored. advance and previous move currentIndex by converting
 * between a position in the playback order and an item index through indexAt and positionOf, so
 * sequential and shuffled play share one stepping logic. The shuffled permutation is rebuilt
 * lazily whenever its size stops matching the items. PlaylistBuilder makes an empty playlist from
 * settings, and PlaylistExpander fills one from parallel arrays. PlaylistStore turns a playlist
 * into JSON and back, with a volatile state that another thread can set to CANCELLED to stop a
 * load.
 */
package com.mivorio.dev137436.app330704;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current index, a playback order (sequential or a shuffled order
 * kept in shuffledIndices), a repeat mode and the player state last seen for it.
 */
public class Playlist {

  /**
   * Read by advance and previous: only ALL_TRACKS wraps past either end, and ONE_TRACK differs
   * from OFF only when advance is called with TRACK_ENDED.
   */
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

  public enum LoadPolicy { AUTOMATIC }

  /**
   * Why the player moves on: a manual skip always moves, the end of a track repeats it under
   * RepeatMode.ONE_TRACK.
   */
  public enum AdvanceReason { MANUAL, TRACK_ENDED }

  public String id;
  public String name;
  public String label;
  public String title;
  public String folder;
  public String artist;
  public String album;
  public String artwork;
  public String genre;
  public String ownerClassName;
  /**
   * size() treats a null list as empty, so the index helpers still answer if this is null.
   */
  public List<AudioItem> items = new ArrayList<>();
  public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
  /** A permutation of the item indices, the order followed under PlaybackOrder.SHUFFLE. */
  public List<Integer> shuffledIndices = new ArrayList<>();
  public RepeatMode repeatMode = RepeatMode.OFF;
  public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
  /**
   * Saved and restored by constant name in PlaylistStore.
   */
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /**
   * -1 means no current track. setCurrentIndex and fromJson keep it at -1 or in range, but the
   * list can change afterwards, so readers go through getItem, which returns null when the index
   * is out of range.
   */
  private int currentIndex = -1;

  /**
   * Shared by every playlist and created lazily by init.
   */
  private static Random random;

  Playlist() {
  }

  /**
   * Builds the playlist that the store read from its file.
   */
  public Playlist(PlaylistStore store, Context context) {
    // Precondition: the store has loaded a playlist; if its playlist is null, this line throws
    // NullPointerException.
    Playlist read = store.playlist;
    id = read.id;
    name = read.name;
    label = read.label;
    title = read.title;
    folder = read.folder;
    artist = read.artist;
    album = read.album;
    artwork = read.artwork;
    genre = read.genre;
    ownerClassName = read.ownerClassName;
    // items and shuffledIndices are the store playlist's own lists, not copies, so a change to one
    // shows in both.
    items = read.items;
    playbackOrder = read.playbackOrder;
    shuffledIndices = read.shuffledIndices;
    repeatMode = read.repeatMode;
    loadPolicy = read.loadPolicy;
    playerState = read.playerState;
    currentIndex = read.currentIndex;
  }

  /**
   * Creates the random source of the shuffled orders once.
   */
  static void init() {
    // shuffle calls this too, so a playlist can shuffle without any earlier init call.
    if (random == null) {
      random = new Random();
    }
  }

  /**
   * True when the context's resources hold a non-empty string array named
   * "<context class simple name>_track_files", e.g. R.array.Radio53766_track_files.
   */
  static boolean isExpandable(Context context) {
    Resources resources = context.getResources();
    int id = resources.getIdentifier(context.getClass().getSimpleName() + "_track_files", "array", context.getPackageName());
    // getIdentifier returns 0 when no such array exists; checking it first keeps getStringArray
    // from throwing Resources.NotFoundException.
    return id != 0 && resources.getStringArray(id).length > 0;
  }

  public int size() {
    return items == null ? 0 : items.size();
  }

  public boolean isValidIndex(int i) {
    return i >= 0 && i < size();
  }

  public AudioItem getItem(int i) {
    return isValidIndex(i) ? items.get(i) : null;
  }

  public int currentIndex() {
    return currentIndex;
  }

  /**
   * An invalid index clears the current track (-1).
   */
  public void setCurrentIndex(int i) {
    // Example: with 3 items, 2 is kept, while 3 or -5 becomes -1.
    currentIndex = isValidIndex(i) ? i : -1;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public String urlAt(int i) {
    AudioItem item = getItem(i);
    return item == null ? null : item.url;
  }

  public boolean isPlayable(int i) {
    String url = urlAt(i);
    // An item whose url is null or empty counts as not playable, as does an index out of range.
    return url != null && url.length() > 0;
  }

  /**
   * True when other is the same playlist, perhaps reloaded or expanded: it has the same id.
   */
  public boolean isReplacedBy(Playlist other) {
    // Two playlists that both have a null id also count as the same.
    return other != null && ObjectUtils.equal(id, other.id);
  }

  /**
   * Moves to the next track in the playback order and returns its index. Under ONE_TRACK the end
   * of a track stays on it; after the last track ALL_TRACKS wraps to the first, otherwise the
   * playlist ends with -1. With no current track the first one in the order is taken.
   */
  public int advance(AdvanceReason reason) {
    int n = size();
    int next;
    if (n == 0) {
      next = -1;
    } else if (!isValidIndex(currentIndex)) {
      // This is also the path after the playlist has ended with -1: the next advance restarts at
      // the first track in the order.
      next = indexAt(0);
    } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
      // A MANUAL skip under ONE_TRACK does not take this branch and moves on as it would under
      // OFF.
      next = currentIndex;
    } else {
      // Worked example under SHUFFLE with shuffledIndices [2, 0, 1]: current index 0 sits at
      // position 1, so position 2 gives index 1. From index 1 the position is 3, equal to n, so
      // ALL_TRACKS goes back to index 2 and the other modes return -1.
      int position = positionOf(currentIndex) + 1;
      if (position < n) {
        next = indexAt(position);
      } else {
        next = repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
      }
    }
    currentIndex = next;
    return next;
  }

  /**
   * Moves to the track before the current one in the playback order and returns its index. At the
   * first track ALL_TRACKS wraps to the last; otherwise it stays on the first.
   */
  public int previous() {
    int n = size();
    if (n == 0) {
      currentIndex = -1;
      return -1;
    }
    // With no current track, position 0 picks the first track in the order.
    int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
    if (position < 0) {
      // Example, sequential with 3 items at index 0: position -1 becomes 2 under ALL_TRACKS and 0
      // otherwise.
      position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
    }
    currentIndex = indexAt(position);
    return currentIndex;
  }

  private int indexAt(int position) {
    // Maps a position in the play order to an item index; under SEQUENTIAL the two are the same.
    return playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder().get(position) : position;
  }

  private int positionOf(int index) {
    // The inverse of indexAt; indexOf gives -1 for an index that is absent from the shuffled
    // order.
    return playbackOrder == PlaybackOrder.SHUFFLE ? shuffledOrder().indexOf(index) : index;
  }

  /**
   * The shuffled order is made anew when it no longer fits the items.
   */
  private List<Integer> shuffledOrder() {
    // Example: a 3-item order such as [2, 0, 1] is replaced once a fourth item is added; an order
    // of the same size, including one restored from JSON, is kept as it is.
    if (shuffledIndices == null || shuffledIndices.size() != size()) {
      shuffle();
    }
    return shuffledIndices;
  }

  private void shuffle() {
    init();
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < size(); i++) {
      order.add(i);
    }
    Collections.shuffle(order, random);
    // Replaces the list object rather than changing it, so a list shared with a store's playlist
    // keeps its old order.
    shuffledIndices = order;
  }

  /**
   * Builds an empty playlist with the given settings; its title is the title of the context when
   * that is an activity.
   */
  public static class PlaylistBuilder {
    public String id;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    private Context context;

    public PlaylistBuilder(Context context) {
      this.context = context;
    }

    public PlaylistBuilder context(Context context) {
      this.context = context;
      return this;
    }

    /**
     * The result has no items, currentIndex -1 and an empty shuffled order, which shuffledOrder
     * rebuilds on its first use after items are added.
     */
    public Playlist build() {
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.loadPolicy = loadPolicy;
      playlist.playbackOrder = playbackOrder;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      // Any other context, or a null one, leaves title null.
      if (context instanceof Activity && ((Activity) context).getTitle() != null) {
        playlist.title = ((Activity) context).getTitle().toString();
      }
      return playlist;
    }
  }

  /**
   * Writes a playlist, with the time of writing, as JSON, and reads one back from the app's private
   * files. Its state goes from PENDING to RUNNING and then to FINISHED, FAILED or CANCELLED; the
   * playlist manager sets CANCELLED from another thread.
   */
  public static class PlaylistStore {

    public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile so that a CANCELLED set from another thread is seen by load's checks.
     */
    public volatile StoreState state = StoreState.PENDING;
    /** When the playlist was written, in milliseconds since the epoch. */
    public long timestamp;
    /**
     * With the no-argument constructor, null until load succeeds.
     */
    private Playlist playlist;

    public PlaylistStore() {
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == StoreState.CANCELLED;
    }

    public void write(DataOutputStream dos) throws IOException {
      // Stamped anew on every write, so timestamp tells the time of the latest save; write leaves
      // state unchanged.
      timestamp = System.currentTimeMillis();
      try {
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("playlist", toJson(playlist));
        // The file holds only these UTF-8 bytes, with no length prefix; load reads until the end
        // of the file.
        dos.write(json.toString().getBytes("UTF-8"));
      } catch (JSONException e) {
        // Wrapping leaves callers a single IOException path.
        throw new IOException(e);
      }
    }

    /**
     * Reads filename from the context's private files. A missing file throws
     * FileNotFoundException, a file that is not a stored playlist an IOException. A cancel while
     * reading leaves the state CANCELLED and reads nothing more.
     */
    public void load(Context context, String filename) throws IOException {
      if (isCancelled()) {
        // A cancel before the start leaves CANCELLED in place and opens no file.
        return;
      }
      state = StoreState.RUNNING;
      try {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) {
            // Checked once per 8192-byte block; returning here closes the stream through the
            // finally, keeps the old playlist and leaves state CANCELLED.
            if (isCancelled()) {
              return;
            }
            bytes.write(buffer, 0, count);
          }
        } finally {
          in.close();
        }
        // A missing key makes getLong or the readers in fromJson throw JSONException, and an
        // unknown enum name makes valueOf throw IllegalArgumentException; both end as FAILED.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json.getJSONObject("playlist"));
      } catch (JSONException | IllegalArgumentException e) {
        state = StoreState.FAILED;
        throw new IOException(e);
      } catch (IOException e) {
        state = StoreState.FAILED;
        throw e;
      }
      // A cancel that arrives after the read keeps CANCELLED, even though playlist and timestamp
      // have already been replaced.
      if (!isCancelled()) {
        state = StoreState.FINISHED;
      }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", playlist.id);
      json.put("name", playlist.name);
      json.put("label", playlist.label);
      json.put("title", playlist.title);
      json.put("folder", playlist.folder);
      json.put("artist", playlist.artist);
      json.put("album", playlist.album);
      json.put("artwork", playlist.artwork);
      json.put("genre", playlist.genre);
      json.put("ownerClassName", playlist.ownerClassName);
      json.put("playbackOrder", playlist.playbackOrder.name());
      json.put("repeatMode", playlist.repeatMode.name());
      json.put("loadPolicy", playlist.loadPolicy.name());
      json.put("playerState", playlist.playerState.name());
      // Written raw; fromJson passes it through setCurrentIndex.
      json.put("currentIndex", playlist.currentIndex);
      json.put("shuffledIndices", new JSONArray(playlist.shuffledIndices));
      JSONArray items = new JSONArray();
      for (int i = 0; i < playlist.size(); i++) {
        AudioItem item = playlist.items.get(i);
        JSONObject itemJson = new JSONObject();
        itemJson.put("title", item.title);
        itemJson.put("url", item.url);
        itemJson.put("description", item.description);
        itemJson.put("partOne", item.partOne);
        itemJson.put("partTwo", item.partTwo);
        itemJson.put("partThree", item.partThree);
        // Stored by constant name; a null source stays null.
        itemJson.put("source", item.source == null ? null : item.source.name());
        items.put(itemJson);
      }
      json.put("items", items);
      return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
      Playlist playlist = new Playlist();
      playlist.id = string(json, "id");
      playlist.name = string(json, "name");
      playlist.label = string(json, "label");
      playlist.title = string(json, "title");
      playlist.folder = string(json, "folder");
      playlist.artist = string(json, "artist");
      playlist.album = string(json, "album");
      playlist.artwork = string(json, "artwork");
      playlist.genre = string(json, "genre");
      playlist.ownerClassName = string(json, "ownerClassName");
      // These four use getString, so unlike the string fields, a missing key here fails the load.
      playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
      playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
      playlist.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
      playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
      JSONArray shuffled = json.getJSONArray("shuffledIndices");
      for (int i = 0; i < shuffled.length(); i++) {
        playlist.shuffledIndices.add(shuffled.getInt(i));
      }
      JSONArray items = json.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject itemJson = items.getJSONObject(i);
        AudioItem item = new AudioItem();
        item.title = string(itemJson, "title");
        item.url = string(itemJson, "url");
        item.description = string(itemJson, "description");
        item.partOne = string(itemJson, "partOne");
        item.partTwo = string(itemJson, "partTwo");
        item.partThree = string(itemJson, "partThree");
        String source = string(itemJson, "source");
        item.source = source == null ? null : AudioItem.Source.valueOf(source);
        playlist.items.add(item);
      }
      // Set after the items are added, so an index out of range for the loaded items becomes -1.
      playlist.setCurrentIndex(json.getInt("currentIndex"));
      return playlist;
    }

    /** A key left out because its value was null reads back as null. */
    private static String string(JSONObject json, String key) {
      // optString also accepts a non-string value and returns its text form, so a number stored
      // under title reads as its digits.
      return json.isNull(key) ? null : json.optString(key);
    }
  }

  /**
   * Builds a playlist from the parallel arrays of files, titles, descriptions and track types.
   * cancel() may be called from another thread; adding then stops and build() returns null.
   */
  public static class PlaylistExpander {

    public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * Volatile so that a cancel from another thread is seen by the loop in addTracks and by build.
     */
    public volatile ExpanderState state = ExpanderState.PENDING;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    private final String id;
    private final String title;
    private final List<AudioItem> items = new ArrayList<>();

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    /**
     * A title, description or type missing from a shorter array is taken as null.
     */
    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      if (isCancelled()) {
        // A cancelled expander adds nothing but still returns itself, so a chained build() then
        // returns null.
        return this;
      }
      state = ExpanderState.RUNNING;
      // The flag is checked before each item, so a cancel stops between items and keeps those
      // already added.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        // Example: with three files and two titles, the third item gets a null title.
        items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i), AudioItem.Source.fromTrackType(at(trackTypes, i))));
      }
      return this;
    }

    private static String at(String[] values, int i) {
      return values != null && i < values.length ? values[i] : null;
    }

    public Playlist build() {
      if (isCancelled()) {
        // A cancel at any point, even after addTracks has finished, makes build return null.
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.title = title;
      playlist.artist = artist;
      playlist.album = album;
      playlist.artwork = artwork;
      playlist.genre = genre;
      // A copy, so tracks added to the expander later do not reach this playlist.
      playlist.items = new ArrayList<>(items);
      // The shuffled order is made now although playbackOrder stays SEQUENTIAL, so a later switch
      // to SHUFFLE finds an order of the right size; currentIndex stays -1.
      playlist.shuffle();
      state = ExpanderState.FINISHED;
      return playlist;
    }
  }
}
