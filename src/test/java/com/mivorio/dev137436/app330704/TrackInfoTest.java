/*
 * Exercises the radio screen's track info path against a local HTTP server that answers a
 * station's 7.html page. Each test writes a one-item playlist into the screen's playlist file and
 * launches the screen. It then long-presses row 0, picks the first context menu entry and lets
 * host.run finish the lookup. A live stream fills the dialog from the page's comma-separated
 * stats, and a bundled track fills it from the metadata retriever's tags. A failed lookup must
 * leave only a toast, with no dialog, task or pending item remaining.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info as the radio screen shows it: a row's long-press menu, "Track info", then dialog 2 or
 * the "unable to retrieve" toast. The saved station list points at a stream server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceHost host;
  private ActivityController<Radio53766> controller;
  private Radio53766 activity;
  private HttpServer server;
  /**
   * Set by each test before the request; the handler reads it when a request arrives, so it can
   * change between requests.
   */
  private String page;
  /**
   * The User-Agent header of the latest request, recorded so the test can check which client the
   * screen claims to be.
   */
  private String userAgent;

  @Before
  public void setUp() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    host = new ServiceHost();
    // Port 0 lets the system pick a free port, which stationUrl reads back; a backlog of 0 means
    // the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", (HttpExchange exchange) -> {
      userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
      byte[] body = page.getBytes("UTF-8");
      // The response length is the byte count of the UTF-8 body, not the character count.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    host.shutDown();
    // A delay of 0 closes the server at once; it may already be stopped by the test.
    server.stop(0);
  }

  /** Saves a one-item station list as the screen's own playlist file, then launches the screen. */
  private void launchWith(String url, AudioItem.Source source) throws Exception {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    // The id and the file name written below must be the screen's own, so the launch loads this
    // one-item list instead of the bundled stations.
    builder.id = "Radio53766/radio_playlist_330704_137436_53766";
    Playlist saved = builder.build();
    saved.folder = "track_info_test";
    AudioItem item = new AudioItem();
    item.title = "Local";
    item.url = url;
    item.source = source;
    saved.items.add(item);
    // The stream is closed by try-with-resources before the launch reads the file.
    try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Radio53766_playlist.json", 0))) {
      new Playlist.PlaylistStore(saved).write(out);
    }
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    controller = Robolectric.buildActivity(Radio53766.class, intent).setup();
    host.run();
    activity = controller.get();
  }

  private String stationUrl() {
    // The server has only a /7.html context, so stats can only arrive if the screen requests
    // /7.html on this URL's host and port.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  /** Long-presses the first row and chooses "Track info" in the menu Android builds for it. */
  private void chooseTrackInfo() {
    ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(0).performLongClick();
    // The long press builds an AlertDialog with a list, and the first entry must be Track info
    // before it is clicked.
    ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(app.getString(R.string.audio_context_menu_track_info), items.getAdapter().getItem(0).toString());
    shadowOf(items).performItemClick(0);
    // The lookup runs as an inline AsyncTask, so host.run returns with the dialog or the toast
    // already in place.
    host.run();
  }

  private String shown(int id) {
    // Dialog 2 is the track info dialog, and it must be showing before its text is read.
    Dialog dialog = shadowOf(activity).getDialogById(2);
    assertTrue("the track info dialog shows", dialog != null && dialog.isShowing());
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private void assertUnableToRetrieve() {
    assertEquals(app.getString(R.string.unable_to_retrieve_track_information), ShadowToast.getTextOfLatestToast());
    // Robolectric's removeDialog forgets the dialog without dismissing it; Android also dismisses it.
    assertNull("the progress dialog is removed", shadowOf(activity).getDialogById(3));
    // A failure must clear both the running task and the item waiting for it.
    assertNull(activity.trackInfoTask);
    assertNull(activity.pendingTrackInfoItem);
    assertNull(shadowOf(activity).getDialogById(2));
  }

  @Test
  public void liveStationShowsSongAndStatsFromThe7Html() throws Exception {
    // The test expects the fields in this order: 12 listeners, 1 meaning online, peak 40, max 500,
    // 9 unique, 128 kbps, then the song. The song keeps its own comma and has &amp; decoded to &.
    page = "<html><body>12,1,40,500,9,128,Artist &amp; Band - Song, Part 2</body></html>";
    launchWith(stationUrl(), AudioItem.Source.LIVE_STREAM);
    chooseTrackInfo();

    String nl = System.getProperty("line.separator");
    assertEquals("Local" + nl + nl + "Artist & Band - Song, Part 2", shown(R.id.title_text));
    assertEquals("Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
        + "Max listeners: 500" + nl + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    // SHOUTcast v1 servers send the page only to a browser; a player gets the stream.
    assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
  }

  @Test
  public void offlineStationWithoutSongShowsItsTitleAlone() throws Exception {
    // An online field of 0 gives Offline, and an empty song field leaves the station title on its
    // own.
    page = "<html><body>0,0,40,500,0,128,</body></html>";
    launchWith(stationUrl(), AudioItem.Source.LIVE_STREAM);
    chooseTrackInfo();
    assertEquals("Local", shown(R.id.title_text));
    assertTrue(shown(R.id.shoutcast_text).startsWith("Offline" + System.getProperty("line.separator")));
  }

  @Test
  public void malformedPageOrServerDownShowsUnableToRetrieve() throws Exception {
    // A body without the comma-separated fields must be treated as a failure, the same way a
    // connection failure is.
    page = "<html><body>Server busy, try later</body></html>";
    launchWith(stationUrl(), AudioItem.Source.LIVE_STREAM);
    chooseTrackInfo();
    assertUnableToRetrieve();

    // With the server stopped the next request fails to connect; resetting the toast record makes
    // sure the assertion sees the new toast.
    server.stop(0);
    ShadowToast.reset();
    chooseTrackInfo();
    assertUnableToRetrieve();
  }

  @Test
  public void bundledTrackTagsFillArtistAlbumAndYear() throws Exception {
    // Every file descriptor stands for the one bundled track, however it was opened.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled-track");
    // The metadata is keyed by the same source name that every descriptor maps to.
    DataSource source = DataSource.toDataSource("bundled-track");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    // A name with no scheme and the LOCAL_ASSET source make the lookup read tags instead of
    // fetching a page.
    launchWith("track.mp3", AudioItem.Source.LOCAL_ASSET);
    chooseTrackInfo();

    assertEquals("Song", shown(R.id.title_text));
    assertEquals("Artist", shown(R.id.artist_text));
    assertEquals("Album", shown(R.id.album_text));
    assertEquals("1999", shown(R.id.year_text));
  }
}
