/*
 * Robolectric tests for Radio53766_PlaylistManager call onHandleIntent directly on the test thread
 * and idle the main looper, so each request's local broadcasts are collected. handle turns them
 * into a string such as "PLAYLIST_NOT_LOADED STALE;". Results are checked through those strings,
 * the LoadStatus from readStatus, the static current playlist and the file in the app's files
 * directory. setUp resets the current playlist to one with only a fixed id before every test.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Used both as each request's FILENAME extra and as the name of the file in the app's files
   * directory.
   */
  private static final String FILE = "Radio53766_playlist.json";
  private static final String M = Radio53766_PlaylistManager.class.getName();
  private final List<Intent> received = new ArrayList<>();
  private Application app;
  private Radio53766_PlaylistManager manager;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
      filter.addAction(Radio53766_PlaylistManager.getActionPrefix() + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    // Only created, never started: requests run through onHandleIntent or onStartCommand called by
    // the tests.
    manager = Robolectric.buildIntentService(Radio53766_PlaylistManager.class).create().get();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = "Radio53766/radio_playlist_330704_137436_53766";
    // A built playlist with only its id set here; the save test adds its own items.
    Radio53766_PlaylistManager.setCurrentPlaylist(builder.build());
  }

  private Intent intent(String action) {
    // The action, no data, and the manager class as an explicit component.
    Intent i = new Intent("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.action." + action, null, app, Radio53766_PlaylistManager.class);
    return i.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILENAME", FILE);
  }

  private Intent expandIntent() {
    String x = "com.mivorio.dev137436.app330704.PlaylistManager.extra.";
    // The four arrays give each track's file, title, description and type; SAVE_AFTER_EXPANDING
    // adds a save, hence PLAYLIST_SAVED after PLAYLIST_EXPANDED.
    return intent("EXPAND").putExtra(x + "FILES_RES_ID", R.array.Radio53766_track_files)
        .putExtra(x + "TITLES_RES_ID", R.array.Radio53766_track_titles)
        .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Radio53766_track_descriptions)
        .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Radio53766_track_types)
        .putExtra(x + "SAVE_AFTER_EXPANDING", true);
  }

  /** Runs the intent as the service's worker would and returns the broadcasts' last words. */
  private String handle(Intent intent) {
    received.clear();
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    StringBuilder s = new StringBuilder();
    for (Intent r : received) {
      String status = r.getStringExtra(Radio53766_PlaylistManager.EXTRA_STATUS);
      // The greedy pattern strips everything up to the last dot, so PLAYLIST_NOT_LOADED with
      // status STALE becomes "PLAYLIST_NOT_LOADED STALE;".
      s.append(r.getAction().replaceAll(".*\\.", "")).append(status == null ? "" : " " + status).append(";");
    }
    return s.toString();
  }

  private LoadStatus status() {
    return Radio53766_PlaylistManager.readStatus(app);
  }

  private void writeFile(String text) throws Exception {
    FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
    out.write(text.getBytes("UTF-8"));
    out.close();
  }

  @Test
  public void expandBuildsStationsFromArraysAndSavesThem() throws Exception {
    // A PLAY that waits for this playlist, as the screen sends it before the list is built.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    AudioService service = audio.get();
    // The PLAY names the current playlist's id and carries the expand request as its load intent,
    // so the service takes up the list the expand produces.
    service.onStartCommand(new Intent(service.getPlayAction())
        .putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_ID", Radio53766_PlaylistManager.getCurrentPlaylist().id)
        .putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expandIntent(), 0)), 0, 1);
    String events = handle(expandIntent());
    audio.destroy();
    assertEquals("PLAYLIST_EXPANDED;PLAYLIST_SAVED;", events);
    assertEquals("the service plays from the expanded list", 3, service.getPlaylist().size());
    assertEquals(LoadStatus.SAVED, status());
    Playlist expanded = Radio53766_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, expanded.size());
    assertEquals("Example Radio One", expanded.getItem(0).title);
    assertEquals("http://radio.example.com:8000/stream1", expanded.getItem(0).url);
    assertTrue(expanded.getItem(2).isLive());

    // Reading the saved file back through PlaylistStore must finish and give equal items.
    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.load(app, FILE);
    assertEquals(Playlist.PlaylistStore.StoreState.FINISHED, store.state);
    assertEquals(expanded.items, new Playlist(store, app).items);
  }

  @Test
  public void saveThenLoadFreshStaleMissingAndUnreadable() throws Exception {
    Playlist playlist = Radio53766_PlaylistManager.getCurrentPlaylist();
    AudioItem item = new AudioItem("Local", "http://127.0.0.1:8000/live", null, AudioItem.Source.LIVE_STREAM);
    item.partOne = "one";
    playlist.items.add(item);
    playlist.items.add(new AudioItem("File", "http://127.0.0.1:8000/a.mp3", "d", AudioItem.Source.REMOTE_FILE));
    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // advance(MANUAL) moves the playlist before saving, and the load below must restore the same
    // current index and shuffled order.
    playlist.advance(Playlist.AdvanceReason.MANUAL);
    assertEquals("PLAYLIST_SAVED;", handle(intent("SAVE")));
    assertEquals(LoadStatus.SAVED, status());

    // With the current playlist cleared, the one compared below can only come from the file.
    Radio53766_PlaylistManager.setCurrentPlaylist(null);
    assertEquals("PLAYLIST_LOADED;", handle(intent("LOAD")));
    assertEquals(LoadStatus.FRESH, status());
    Playlist loaded = Radio53766_PlaylistManager.getCurrentPlaylist();
    assertEquals(playlist.id, loaded.id);
    assertEquals(playlist.items, loaded.items);
    assertEquals(playlist.shuffledIndices, loaded.shuffledIndices);
    assertEquals(playlist.currentIndex(), loaded.currentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, loaded.playbackOrder);

    File file = app.getFileStreamPath(FILE);
    JSONObject json = new JSONObject(new Scanner(file, "UTF-8").useDelimiter("\\A").next());
    // A timestamp 25 hours in the past makes the LOAD from intent() report STALE, so that
    // request's age limit is below 25 hours.
    json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
    writeFile(json.toString());
    assertEquals("PLAYLIST_NOT_LOADED STALE;", handle(intent("LOAD")));
    assertEquals(LoadStatus.STALE, status());
    // A max age of 0, as createLoadIntent sends, turns the age check off.
    assertEquals("PLAYLIST_LOADED;", handle(Radio53766_PlaylistManager.createLoadIntent(app, FILE)));

    // Cut-off JSON is reported as ERROR_LOADING.
    writeFile("{\"timestamp\": 1, \"playlist\": [");
    assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", handle(intent("LOAD")));
    assertEquals(LoadStatus.ERROR_LOADING, status());

    assertTrue(file.delete());
    // A missing file gives NOT_FOUND.
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", handle(intent("LOAD")));
    assertEquals(LoadStatus.NOT_FOUND, status());
  }

  @Test
  public void cancelStopsLoadAndExpand() throws Exception {
    // The CANCEL goes through onStartCommand before any job runs; the LOAD and the EXPAND that
    // follow both report ERROR with a cancelled status, and the expand saves no file.
    manager.onStartCommand(intent("CANCEL"), 0, 1);
    assertEquals("ERROR CANCELLED_LOADING;", handle(intent("LOAD")));
    assertEquals(LoadStatus.CANCELLED_LOADING, status());
    assertEquals("ERROR CANCELLED_EXPANDING;", handle(expandIntent()));
    assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    assertFalse(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void expanderCancelledWhileAddingBuildsNothing() {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "t");
    String[] files = { "a", "b" };
    expander.addTracks(files, files, files, new String[] { "asset", "remote" });
    // After cancel, addTracks still returns the expander for chaining, build returns null and the
    // state reads CANCELLED.
    expander.cancel();
    assertEquals(null, expander.addTracks(files, files, files, files).build());
    assertEquals(Playlist.PlaylistExpander.ExpanderState.CANCELLED, expander.state);
  }
}
