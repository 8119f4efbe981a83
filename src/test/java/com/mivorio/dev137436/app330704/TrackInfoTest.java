package com.mivorio.dev137436.app330704;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info tasks against a stream server on 127.0.0.1 and tags given to
 * ShadowMediaMetadataRetriever. Tasks run inline in execute(); idling the main looper then
 * delivers the callback.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private String userAgent;
  /** "cancelled", "error" or the finished result, in the order they came. */
  private final List<Object> results = new ArrayList<>();

  private final ShoutcastTaskCallbacks statsCallbacks = new ShoutcastTaskCallbacks() {
    public void onCancelled() { results.add("cancelled"); }
    public void onError() { results.add("error"); }
    public void onFinished(StreamStats streamStats) { results.add(streamStats); }
  };

  private final TaskCallbacks tagCallbacks = new TaskCallbacks() {
    public void onCancelled() { results.add("cancelled"); }
    public void onError() { results.add("error"); }
    public void onFinished(TrackInfoObject trackInfoObject) { results.add(trackInfoObject); }
  };

  @Before
  public void runTasksInline() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Starts a stream server whose 7.html is the page; returns a stream URL on it. */
  private String streamServing(final String page) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        byte[] body = page.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
  }

  private Object run(TrackInfoTask task, Object[] params) {
    results.clear();
    task.execute(params);
    shadowOf(getMainLooper()).idle();
    assertEquals(1, results.size());
    return results.get(0);
  }

  @Test
  public void liveStationStatsComeFromTheServers7Html() throws Exception {
    String url = streamServing("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
        + "<body>12,1,40,500,9,128,Artist &amp; Band - Song, Part 2</body></html>");

    StreamStats stats = (StreamStats) run(new ShoutcastMetadataTask(statsCallbacks), new String[] {url});

    assertEquals(12, stats.currentListeners);
    assertEquals(1, stats.online);
    assertEquals(40, stats.peakListeners);
    assertEquals(500, stats.maxListeners);
    assertEquals(9, stats.uniqueListeners);
    assertEquals(128, stats.bitrate);
    assertEquals("Artist & Band - Song, Part 2", stats.getDescription());
    // SHOUTcast v1 servers send the page only to a browser; a player gets the stream.
    assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
  }

  @Test
  public void serverDownIsError() throws Exception {
    String url = streamServing("");
    server.stop(0);
    server = null;

    assertEquals("error", run(new ShoutcastMetadataTask(statsCallbacks), new String[] {url}));
  }

  @Test
  public void malformedPageOrHttpErrorIsError() throws Exception {
    String url = streamServing("<html><body>Server busy, try later</body></html>");
    assertEquals("error", run(new ShoutcastMetadataTask(statsCallbacks), new String[] {url}));

    server.removeContext("/7.html");
    assertEquals("error", run(new ShoutcastMetadataTask(statsCallbacks), new String[] {url}));
  }

  @Test
  public void cancelledTaskReportsCancelled() throws Exception {
    String url = streamServing("<html><body>1,1,1,1,1,64,Song</body></html>");
    ShoutcastMetadataTask task = new ShoutcastMetadataTask(statsCallbacks);
    task.cancel(true);

    assertEquals("cancelled", run(task, new String[] {url}));
  }

  @Test
  public void bundledTrackTagsFillTitleArtistAlbumYear() throws Exception {
    File file = tmp.newFile("track.mp3");
    AssetFileDescriptor fd = new AssetFileDescriptor(
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    // Every file descriptor stands for the one bundled track, however it was opened.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled-track");
    DataSource source = DataSource.toDataSource("bundled-track");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");

    TrackInfoObject info = (TrackInfoObject) run(new LocalTrackInfoTask(tagCallbacks), new AssetFileDescriptor[] {fd});

    assertEquals("Song", info.toString());
    assertEquals("Artist", info.artist);
    assertEquals("Album", info.album);
    assertEquals("1999", info.year);
    assertEquals("Jazz", info.description);
  }

  @Test
  public void unreadableRemoteFileIsError() {
    String url = "http://127.0.0.1:9/missing.mp3";
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));

    assertEquals("error", run(new RemoteTrackInfoTask(tagCallbacks), new String[] {url}));
  }
}
