/*
 * Drives the radio screen through Robolectric's activity lifecycle and checks its views against
 * the app's string arrays and against the services ServiceHost keeps. Each test launches from the
 * package's launch intent and then acts through views, the toolbar menu or lifecycle calls. After
 * each action it calls host.run, so main-thread work and any services started meanwhile finish
 * before the assertions. AsyncTasks run inline, so their results are in place when the triggering
 * call returns. tearDown takes the activity through pause, stop and destroy before ServiceHost
 * ends the services.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The radio screen, launched and driven as Android drives it, its services run by ServiceHost. */
@RunWith(RobolectricTestRunner.class)
public class Radio53766Test {

  /**
   * The title array is the one the rows and the player's current item are compared against.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final String[] titles = app.getResources().getStringArray(R.array.Radio53766_track_titles);
  /**
   * A new host is made for every test in setUp, so no service state carries over between tests.
   */
  private ServiceHost host;
  /**
   * Stays null until launch runs, which is why tearDown checks it before ending the activity.
   */
  private ActivityController<Radio53766> controller;
  private Radio53766 activity;

  @Before
  public void setUp() {
    // Makes AsyncTask background work run on the calling thread, so loads finish inside the click
    // or host.run that starts them.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    host = new ServiceHost();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    host.shutDown();
  }

  private void launch() {
    // Uses the same intent a launcher would send.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup takes the activity through create, start, post-create and resume. host.run then runs
    // the services it asked for and the main-thread work they post.
    controller = Robolectric.buildActivity(Radio53766.class, intent).setup();
    host.run();
    activity = controller.get();
  }

  private View row(int position) {
    // findViewByPosition gives null for a row that is not laid out, so only rows on screen can be
    // used here.
    return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
  }

  private String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private String text(int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  /**
   * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
   */
  private boolean shown(int id) {
    return activity.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /**
   * click, play and choose each end with host.run, so the service commands the action starts are
   * handled before the next assertion.
   */
  private void click(int id) {
    activity.findViewById(id).performClick();
    host.run();
  }

  private void play(int position) {
    row(position).performClick();
    host.run();
  }

  private Menu menu() {
    return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
  }

  private void choose(int id) {
    // Flags of 0 run the item's action as if the user had picked it from the menu.
    menu().performIdentifierAction(id, 0);
    host.run();
  }

  @Test
  public void opensWithTitleStationsAndControlsAtZero() {
    launch();
    assertEquals("Radio", activity.getSupportActionBar().getTitle());
    assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(titles[0], text(row(0), R.id.row_title));
    assertEquals(app.getResources().getStringArray(R.array.Radio53766_track_descriptions)[1], text(row(1), R.id.row_description));
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(shown(R.id.play));
    assertFalse(shown(R.id.pause));
    assertEquals("the cache service is bound and switched to the shared file",
        "audio_cache.dat", host.service(AudioCacheService.class).currentFile);
  }

  @Test
  public void tappingAStationPlaysItAndTheControlsFollow() {
    launch();
    play(1);
    AudioService service = host.service(AudioService.class);
    assertTrue(service.isPlaying());
    assertEquals(titles[1], service.getCurrentItem().title);
    assertEquals(titles[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertFalse(shown(R.id.play));
    assertEquals(View.VISIBLE, row(1).findViewById(R.id.current_marker).getVisibility());
    assertEquals(View.INVISIBLE, row(0).findViewById(R.id.current_marker).getVisibility());
    // Moving the main looper on three seconds lets playback advance and the time label refresh.
    // Every source has the 180000 ms length ServiceHost gives it, so the position can leave 0:00.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    assertNotEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void playPauseAndStopButtons() {
    launch();
    play(0);
    click(R.id.pause);
    assertTrue(host.service(AudioService.class).isPaused());
    assertTrue(shown(R.id.play));
    boolean blinked = false;
    // Polls in 100 ms steps, for at most two seconds, until the time label has been hidden once. A
    // single fixed wait could land on the visible phase of the blink.
    for (int i = 0; i < 20 && !blinked; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      blinked = !shown(R.id.time_current);
    }
    assertTrue("the paused time blinks", blinked);
    click(R.id.play);
    assertTrue(host.service(AudioService.class).isPlaying());
    assertTrue(shown(R.id.pause));
    assertTrue(shown(R.id.time_current));
    click(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
    // Stopping clears the track title to an empty string.
    assertEquals("", text(R.id.track_title));
    assertTrue(shown(R.id.play));
  }

  @Test
  public void optionsMenu() {
    launch();
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    Playlist before = adapter.playlist;
    // The menu action is run without host.run at first, so the spinner can be seen while the
    // refresh is still pending.
    menu().performIdentifierAction(R.id.refresh, 0);
    assertTrue("spinner while refreshing", menu().findItem(R.id.refresh).isActionViewExpanded());
    host.run();
    assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    // After the refresh the adapter holds a new playlist object of the same length.
    assertNotSame(before, adapter.playlist);
    assertEquals(titles.length, adapter.getItemCount());

    play(0);
    choose(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
    assertTrue(shown(R.id.play));

    choose(R.id.goto_current_track);
    // After a stop there is no current track, so this action only shows the toast.
    assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

    // The modes are stored as enum names under REPEAT_MODE and PLAYLIST_MODE, in the preferences
    // file named after AudioActivity.
    SharedPreferences preferences = app.getSharedPreferences("com.mivorio.dev137436.app330704.AudioActivity", 0);
    choose(R.id.repeat_mode_single);
    assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getPlaylist().repeatMode);
    choose(R.id.shuffle_mode_on);
    assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
    assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.service(AudioService.class).getPlaylist().playbackOrder);
    choose(R.id.shuffle_mode_off);
    assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));

    // The repeat and shuffle indicators step on from the mode in use.
    View indicator = new View(activity);
    // activity.onClick is called directly with a plain view that carries the indicator's id,
    // without a real indicator being tapped.
    indicator.setId(R.id.indicator_repeat);
    activity.onClick(indicator);
    // Starting from ONE_TRACK, one step gives ALL_TRACKS and the next gives OFF.
    assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
    activity.onClick(indicator);
    assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
    indicator.setId(R.id.indicator_shuffle);
    activity.onClick(indicator);
    // Two steps starting from SEQUENTIAL come back to SEQUENTIAL. The third step below leaves
    // SHUFFLE, which must still be there after the reload.
    activity.onClick(indicator);
    assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));
    activity.onClick(indicator);
    // Stop and restart make the screen load its playlist again, so the adapter is read anew
    // instead of reusing an earlier reference.
    controller.pause().stop();
    host.run();
    controller.restart().resume();
    host.run();
    assertEquals("the saved order is kept on reload", Playlist.PlaybackOrder.SHUFFLE,
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.playbackOrder);
  }

  @Test
  public void stateSurvivesARestartAndAReturn() {
    launch();
    play(1);
    // recreate destroys the activity and builds a new one, so the field must be read from the
    // controller again; the old instance's views are gone.
    controller.recreate();
    host.run();
    activity = controller.get();
    assertEquals(titles[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    assertEquals(View.VISIBLE, row(1).findViewById(R.id.current_marker).getVisibility());

    controller.pause().stop();
    host.run();
    controller.restart().resume();
    // peekNextStartedService leaves the load intent queued, so the host.run below still handles
    // it.
    assertEquals("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.action.LOAD",
        shadowOf(app).peekNextStartedService().getAction());
    host.run();
    assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals(titles[1], text(R.id.track_title));
    assertTrue(shown(R.id.pause));
    String url = host.service(AudioService.class).getCurrentItem().url;
    // The cache map entry for the URL now playing must be in the STREAMING state.
    assertEquals("the cache entries follow the player", CacheItem.CacheState.STREAMING,
        host.service(AudioCacheService.class).cacheMap.getState(url));
  }
}
