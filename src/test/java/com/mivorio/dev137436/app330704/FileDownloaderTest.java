/*
 * Robolectric tests for FileDownloader run against a local HttpServer that serves an HTML page and
 * a 3 MiB audio body, written in two halves with an optional handler called between them. Each
 * test builds a request intent, runs the IntentService on the test thread and reads the local
 * broadcasts back as action names. AudioCacheServiceTest also uses the static helpers serve, url,
 * listen and actions and the X extra prefix.
 */
package com.mivorio.dev137436.app330704;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  static final String X = "com.mivorio.dev137436.app330704.extra.";
  /**
   * 3 * 1024 * 1024 bytes; setUp fills it with the low byte of each index, so the content round
   * trip is checked byte for byte.
   */
  static final byte[] AUDIO = new byte[3 * 1024 * 1024];
  HttpServer server;
  int hits;
  final List<Intent> received = new ArrayList<>();
  File dir;
  BroadcastReceiver receiver;

  /** Serves AUDIO as audio/mpeg at /a.mp3 and an HTML page at /page on 127.0.0.1. */
  static HttpServer serve(HttpHandler halfway) throws Exception {
    // Port 0 lets the system pick a free port, which url reads back from the server's address.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", ex -> {
      boolean html = ex.getRequestURI().getPath().equals("/page");
      ex.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
      // The content length matches what is written: 6 bytes for "<html>" or the whole AUDIO array.
      ex.sendResponseHeaders(200, html ? 6 : AUDIO.length);
      try (OutputStream out = ex.getResponseBody()) {
        if (html) { out.write("<html>".getBytes()); return; }
        // The first half is flushed before halfway runs, so the handler acts while the client
        // already holds part of the body.
        out.write(AUDIO, 0, AUDIO.length / 2);
        out.flush();
        if (halfway != null) halfway.handle(ex);
        out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
      }
    });
    s.start();
    return s;
  }

  static String url(HttpServer s, String path) {
    return "http://127.0.0.1:" + s.getAddress().getPort() + path;
  }

  /** Records every local broadcast whose action starts with the prefix. */
  static BroadcastReceiver listen(List<Intent> into, String prefix, String... actions) {
    IntentFilter filter = new IntentFilter();
    for (String a : actions) filter.addAction(prefix + a);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { into.add(i); }
    };
    // LocalBroadcastManager is a process-wide singleton: tests unregister what they register.
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    return receiver;
  }

  static List<String> actions(List<Intent> intents) {
    shadowOf(Looper.getMainLooper()).idle();
    List<String> names = new ArrayList<>();
    // Keeps the text after the last dot, so an action ending in broadcast.DOWNLOADED becomes
    // DOWNLOADED; the idle first delivers anything still pending.
    for (Intent i : intents) names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
    return names;
  }

  @Before public void setUp() throws Exception {
    for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    // The halfway handler counts requests that reach the audio body; the HTML path never calls it.
    server = serve(ex -> hits++);
    dir = RuntimeEnvironment.getApplication().getFilesDir();
    receiver = listen(received, "com.mivorio.dev137436.app330704.FileDownloader.broadcast.",
        "DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED");
  }

  @After public void tearDown() {
    server.stop(0);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
  }

  Intent request(String path, File to) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
    intent.putExtra(X + "FROM_URI", url(server, path));
    intent.putExtra(X + "TO_PATH", to.getPath());
    // Listing text/html as unacceptable is what makes the /page answer fail.
    intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    return intent;
  }

  @Test public void downloadsTheFileAndReportsProgress() throws Exception {
    File to = new File(dir, "a.mp3");
    Robolectric.buildIntentService(FileDownloader.class, request("/a.mp3", to)).create().handleIntent();
    assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions(received));
    // Index 2 is the second PROGRESS, which reports the full length.
    assertEquals((long) AUDIO.length, received.get(2).getLongExtra(X + "PROGRESS_BYTES", 0));
    assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
  }

  @Test public void aFolderTargetTakesTheSourcesFileName() throws Exception {
    // With a directory as the target, the file is named from the URL path, a.mp3.
    Robolectric.buildIntentService(FileDownloader.class, request("/a.mp3", dir)).create().handleIntent();
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(dir, "a.mp3").toPath()));
  }

  @Test public void refusesAnHtmlAnswer() {
    File to = new File(dir, "page.mp3");
    Robolectric.buildIntentService(FileDownloader.class, request("/page", to)).create().handleIntent();
    assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions(received));
    assertFalse(to.exists());
  }

  @Test public void keepsAnExistingFileWithoutOverwrite() throws Exception {
    File to = new File(dir, "old.mp3");
    Files.write(to.toPath(), "old".getBytes());
    Intent intent = request("/a.mp3", to).putExtra(X + "OVERWRITE", false);
    Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
    // With OVERWRITE false and the file present, DOWNLOADED is broadcast at once, no request is
    // made (hits stays 0) and the old content stays.
    assertEquals(Arrays.asList("DOWNLOADED"), actions(received));
    assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    assertEquals(0, hits);
  }

  @Test public void stopsOnCancel() throws Exception {
    // The setUp server is replaced by one whose halfway handler sends a CANCEL for the same
    // FROM_URI; the one-slot array lets that lambda reach the service built after it.
    server.stop(0);
    File to = new File(dir, "c.mp3");
    FileDownloader[] service = new FileDownloader[1];
    // The cancel arrives, as a user's would, while the body is half sent.
    server = serve(ex -> service[0].onStartCommand(new Intent(
        "com.mivorio.dev137436.app330704.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url(server, "/a.mp3")), 0, 2));
    Intent intent = request("/a.mp3", to);
    service[0] = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    // onHandleIntent runs on the test thread while the cancel arrives from the server's thread
    // partway through the body.
    service[0].onHandleIntent(intent);
    List<String> names = actions(received);
    assertTrue(names.contains("CANCELLED"));
    assertFalse(names.contains("DOWNLOADED"));
    // A cancelled download leaves no file behind.
    assertFalse(to.exists());
  }

  @Test public void aCancelIsNeverRunAsADownload() {
    String cancel = "com.mivorio.dev137436.app330704.FileDownloader.action.CANCEL";
    FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
    // One that matches no download, then one with no extras at all, which cancels whatever runs.
    service.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", url(server, "/a.mp3")), 0, 1);
    service.onStartCommand(new Intent(cancel), 0, 2);
    // Every looper is idled so work queued on any of them runs; a single CANCELLED and no
    // DOWNLOADING show that neither request was handled as a download.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    assertEquals(Arrays.asList("CANCELLED"), actions(received));
  }
}
