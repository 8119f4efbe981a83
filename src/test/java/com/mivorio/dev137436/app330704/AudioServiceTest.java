/*
 * Robolectric tests for AudioService send an audio action intent through onStartCommand, then idle
 * the main looper so posted work and local broadcasts run. They check the broadcasts, the shadow
 * MediaPlayer and the playlist. events turns STATE_CHANGED and TRACK_CHANGED broadcasts into a
 * list and clears them, so each call sees only newer ones; last finds the latest of one kind
 * without clearing. Every source is a 60 s track that prepares at once, so idling for a span moves
 * playback forward and can reach the track's end. The last two tests cover BlinkController and
 * TimeFormatter.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part: every station's source is known to ShadowMediaPlayer as a 60 s track that
 * prepares at once, so only the service decides what plays and what is broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Base URL; stations appends each item's index, so the item "Two" plays URL + 1.
   */
  private static final String URL = "http://127.0.0.1:8000/station";

  private final List<Intent> broadcasts = new ArrayList<>();
  private Application app;
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // MediaInfo(60000, 0): a 60000 ms duration and no preparation delay for every data source.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction("com.mivorio.dev137436.app330704.broadcast." + b);
    }
    // With the category in the filter, broadcasts that carry CATEGORY_DEFAULT still match; an
    // intent whose category the filter lacks is not delivered.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    service = Robolectric.buildService(AudioService.class).create().get();
    playlist = stations("radio");
    // Every test starts with the three-station playlist "radio" set on the service.
    service.setPlaylist(playlist);
  }

  private static Playlist stations(String id) {
    Playlist p = new Playlist();
    p.id = id;
    for (String title : new String[] {"One", "Two", "Three"}) {
      // size() is read before add, so the items get URL + 0, URL + 1 and URL + 2 as indices 0, 1
      // and 2.
      p.items.add(new AudioItem(title, URL + p.items.size(), "", AudioItem.Source.LIVE_STREAM));
    }
    return p;
  }

  private void send(String action, int index) {
    Intent intent = new Intent("com.mivorio.dev137436.app330704.audio.action." + action);
    // A negative index leaves TRACK_INDEX out, which is how PAUSE, STOP, NEXT and PREV are sent.
    if (index >= 0) {
      intent.putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", index);
    }
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The STATE_CHANGED states and TRACK_CHANGED indices broadcast since the last call. */
  private List<String> events() {
    List<String> result = new ArrayList<>();
    for (Intent i : broadcasts) {
      if (i.getAction().endsWith("STATE_CHANGED")) {
        result.add(i.getStringExtra("com.mivorio.dev137436.app330704.extra.STATE"));
      } else if (i.getAction().endsWith("TRACK_CHANGED")) {
        result.add("track " + i.getIntExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", -1));
      }
    }
    broadcasts.clear();
    return result;
  }

  private Intent last(String broadcast) {
    Intent found = null;
    for (Intent i : broadcasts) {
      if (i.getAction().endsWith("broadcast." + broadcast)) {
        found = i;
      }
    }
    // Returns null when no broadcast of that kind came.
    return found;
  }

  @Test
  public void playPreparesAndPlaysTheTrackInTheForeground() {
    send("PLAY", 1);

    assertEquals("Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev137436.app330704.extra.NOW_PLAYING_TEXT"));
    // PLAY 1 reports the track change first, then Preparing, then Playing once the instant
    // preparation completes.
    assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());
    assertTrue(shadowOf(service.player).isReallyPlaying());
    assertEquals(DataSource.toDataSource(URL + 1), shadowOf(service.player).getDataSource());
    assertEquals(1, playlist.currentIndex());
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    // The notification's tap opens the radio screen, marked as coming from the notification.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(app.getPackageName() + ".Radio53766", tap.getComponent().getClassName());
    assertTrue(tap.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void pauseKeepsThePlaceAndPlayResumesIt() {
    send("PLAY", 0);
    MediaPlayer player = service.player;
    // Five seconds of looper time move the shadow player to 5000 ms; the events call discards the
    // broadcasts of starting play.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    events();

    send("PAUSE", -1);
    // The pause broadcasts the position reached, 5000 ms.
    assertEquals(5000, last("POSITION_CHANGED").getIntExtra("com.mivorio.dev137436.app330704.extra.SEEK_POSITION", 0));
    assertEquals(Arrays.asList("Paused"), events());
    assertTrue(service.isPaused());
    assertTrue(shadowOf(service).isForegroundStopped());

    // The screen's play button sends the current index: the paused track goes on where it was.
    send("PLAY", 0);
    assertEquals(Arrays.asList("Playing"), events());
    // Same player object and same position, with no Preparing event, show the resume neither
    // rebuilt nor re-prepared the player.
    assertSame(player, service.player);
    assertEquals(5000, service.getPosition());
  }

  @Test
  public void stopReleasesThePlayerAndLeavesTheForeground() {
    send("PLAY", 2);
    events();

    send("STOP", -1);

    // Stopping reports position 0 and drops the player, after which getPosition gives -1.
    assertEquals(0, last("POSITION_CHANGED").getIntExtra("com.mivorio.dev137436.app330704.extra.SEEK_POSITION", -1));
    assertEquals(Arrays.asList("Stopped"), events());
    assertEquals(null, service.player);
    assertEquals(-1, service.getPosition());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    events();

    send("NEXT", -1);
    // Under ALL_TRACKS, NEXT from the last index 2 wraps to 0, and PREV from 0 wraps back to 2.
    assertEquals(Arrays.asList("track 0", "Preparing", "Playing"), events());
    send("PREV", -1);
    assertEquals(Arrays.asList("track 2", "Preparing", "Playing"), events());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With repeat OFF, NEXT from index 2 runs past the end and playback stops instead of wrapping.
    send("NEXT", -1);
    assertEquals(Arrays.asList("Stopped"), events());
  }

  @Test
  public void endOfTrackRepeatsOneTrack() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send("PLAY", 1);
    events();

    // 61 s outruns the 60 s track, so the completion fires and ONE_TRACK replays index 1 from
    // preparation.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

    assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());
  }

  @Test
  public void endOfTrackFollowsTheShuffledOrderToTheEnd() {
    playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
    // In the order 2, 0, 1, index 0 sits second, so its end moves to index 1, the last in the
    // order; the end of that one stops playback.
    playlist.shuffledIndices = new ArrayList<>(Arrays.asList(2, 0, 1));
    send("PLAY", 0);
    events();

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(Arrays.asList("track 1", "Preparing", "Playing"), events());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertEquals(Arrays.asList("Stopped"), events());
  }

  @Test
  public void sourceThatFailsToPrepareEndsInError() {
    // Sent without send(), so the looper is not idled and the player is still preparing when the
    // error arrives.
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", 2), 0, 1);
    // The stream can't be reached while preparing, as MediaPlayer reports it.
    shadowOf(service.player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("Unable to play Three", last("ERROR").getStringExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE"));
    // Preparing is followed straight by Stopped, never Playing, and the ERROR message names the
    // item's title.
    assertEquals(Arrays.asList("track 2", "Preparing", "Stopped"), events());
    assertFalse(service.isActive());
  }

  @Test
  public void playForAnotherPlaylistLoadsItAndPlaysOnceLoaded() {
    Intent load = Radio53766_PlaylistManager.createLoadIntent(app, "other.json");
    // A PLAY for "other", not the current "radio", carries a PendingIntent for the load request;
    // the service fires that load instead of playing, so a start with the FILENAME other.json is
    // queued and nothing is broadcast yet.
    Intent play = new Intent(service.getPlayAction())
        .putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", 2)
        .putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_ID", "other")
        .putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0));
    service.onStartCommand(play, 0, 1);

    assertEquals("other.json", shadowOf(app).getNextStartedService().getStringExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILENAME"));
    assertEquals(Arrays.asList(), events());

    // The playlist manager reads it on its worker thread.
    Playlist other = stations("other");
    // When the loaded list arrives, the service takes it as its playlist and plays the index 2
    // that the waiting PLAY asked for.
    AudioService.onPlaylistLoaded(other);
    shadowOf(Looper.getMainLooper()).idle();

    assertSame(other, service.getPlaylist());
    assertEquals(Arrays.asList("track 2", "Preparing", "Playing"), events());
  }

  @Test
  public void blinkRunsUntilStoppedTheWayTheScreenDrivesIt() {
    // A one-element array lets the anonymous Runnable count its runs.
    final int[] runs = {0};
    BlinkController controller = new BlinkController(new Runnable() {
      @Override
      public void run() {
        runs[0]++;
      }
    });
    // Drives the controller as the screen does: one delayed post starts it, and four intervals
    // give four runs, so the runnable posts itself again each time.
    controller.handler.postDelayed(controller.runnable, controller.interval);
    controller.blinking = true;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(controller.interval * 4));
    assertEquals(4, runs[0]);

    // Removing the callbacks ends the chain, so four more intervals add no run.
    controller.handler.removeCallbacks(controller.runnable);
    controller.blinking = false;
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(controller.interval * 4));
    assertEquals(4, runs[0]);
  }

  @Test
  public void timeIsMinutesAndTwoDigitSeconds() {
    // -1 shows as 0:00; 9999 ms drops the part second to give 0:09; 3665000 ms is 3665 s, or 61
    // min 5 s, and stays 61:05 with no hour field.
    assertEquals("0:00", TimeFormatter.format(-1));
    assertEquals("0:09", TimeFormatter.format(9999));
    assertEquals("61:05", TimeFormatter.format(3665000));
  }
}
