/*
 * Robolectric tests for AudioCacheService call onStartCommand with AudioCache action intents, then
 * run by hand whichever IntentService it started (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater). After each run they idle the main looper so the local
 * broadcasts reach the received list. The HTTP server and the listen and actions helpers come from
 * FileDownloaderTest. The static cache-map registry and LocalBroadcastManager outlive a single
 * test, so setUp clears the registry entries the tests use and tearDown destroys the listed
 * services and unregisters the receiver.
 */
package com.mivorio.dev137436.app330704;

import static com.mivorio.dev137436.app330704.FileDownloaderTest.X;
import static com.mivorio.dev137436.app330704.FileDownloaderTest.actions;
import static com.mivorio.dev137436.app330704.FileDownloaderTest.listen;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Action prefix that send appends the action name to, so send(s, "DOWNLOAD", u) builds the
   * action ending in action.DOWNLOAD.
   */
  static final String A = "com.mivorio.dev137436.app330704.AudioCache.action.";
  Application app;
  HttpServer server;
  final List<Intent> received = new ArrayList<>();
  /**
   * Every service built by newService is kept here for tearDown; a test that destroys one early
   * removes it first, so it is not destroyed twice.
   */
  final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
  BroadcastReceiver receiver;

  @Before public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A null halfway handler sends the body's two halves back to back.
    server = FileDownloaderTest.serve(null);
    receiver = listen(received, "com.mivorio.dev137436.app330704.AudioCache.broadcast.",
        "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED");
    // Registers null under both names, as a new process would start, so a map an earlier test left
    // in the static registry is not picked up.
    for (String f : new String[] {"cur.dat", "other.dat"}) AudioCacheService.registerCacheMap(f, null);
  }

  @After public void tearDown() {
    server.stop(0);
    for (ServiceController<AudioCacheService> s : services) s.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
  }

  AudioCacheService newService() {
    services.add(Robolectric.buildService(AudioCacheService.class).create());
    return services.get(services.size() - 1).get();
  }

  /** Runs the next service the app started (Robolectric runs none by itself). */
  void runNext(Class<? extends IntentService> type) {
    // getNextStartedService takes the oldest queued start, so every start must be consumed in
    // order; a leftover start makes the class-name check fail.
    Intent next = shadowOf(app).getNextStartedService();
    assertEquals(type.getName(), next.getComponent().getClassName());
    // handleIntent runs the work on the test thread, and the idle then delivers the broadcasts it
    // posted.
    Robolectric.buildIntentService(type, next).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void send(AudioCacheService service, String action, String uri) {
    service.onStartCommand(new Intent(A + action).putExtra(X + "FROM_URI", uri), 0, 1);
  }

  @Test public void downloadCachesTheItemOnce() throws Exception {
    AudioCacheService service = newService();
    String uri = FileDownloaderTest.url(server, "/a.mp3");
    send(service, "DOWNLOAD", uri);
    runNext(FileDownloader.class);
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    assertEquals(FileDownloaderTest.AUDIO.length, new File(service.getFilePath(uri)).length());
    // The second DOWNLOAD finds the item already DOWNLOADED, so no FileDownloader is started (the
    // null below) and ALREADY_IN_CACHE carries the cached path.
    send(service, "DOWNLOAD", uri);
    assertNull(shadowOf(app).getNextStartedService());
    assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), actions(received));
    assertEquals(service.getFilePath(uri), received.get(1).getStringExtra(X + "TO_PATH"));
    assertTrue("nothing left downloading", shadowOf(service).isForegroundStopped());
  }

  @Test public void deleteRemovesTheFile() throws Exception {
    AudioCacheService service = newService();
    AudioCacheMap map = service.cacheMap;
    String uri = "http://example.com/d.mp3";
    map.setFileName(uri, "d.mp3");
    map.setLocal(uri, true);
    File file = new File(service.getFilePath(uri));
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    send(service, "DELETE", uri);
    services.remove(0).destroy(); // the service may go before the file is gone
    // Deletion finishes off the main thread, so the test polls up to 500 times 10 ms, about 5 s,
    // idling each time until a broadcast arrives.
    for (int i = 0; i < 500 && received.isEmpty(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(Arrays.asList("DELETED"), actions(received));
    assertFalse(file.exists());
    assertFalse(map.isCached(uri));
  }

  @Test public void savedItemsComeBackInANewService() {
    AudioCacheService service = newService();
    service.switchToFile("cur.dat", false);
    runNext(AudioCacheLoader.class); // no file yet
    service.setState("u", CacheItem.CacheState.DOWNLOADED);
    service.cacheMap.setFileName("u", "u.mp3");
    service.onStartCommand(new Intent(A + "SAVE_CACHE"), 0, 1);
    runNext(AudioCacheSaver.class);
    String path = service.getFilePath("u");
    services.remove(0).destroy();
    AudioCacheService.registerCacheMap("cur.dat", null); // as in a new process
    AudioCacheService second = newService();
    second.switchToFile("cur.dat", false);
    runNext(AudioCacheLoader.class);
    // The first loader found no file and broadcast nothing; SAVED comes from the first service and
    // LOADED from the second.
    assertEquals(Arrays.asList("SAVED", "LOADED"), actions(received));
    assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem("u").state);
    assertEquals(path, second.getFilePath("u"));
  }

  @Test public void theScreenOpensTheSharedCacheAndFoldsItsOwnInOnce() throws Exception {
    // The shared cache and the screen's own each hold one item, keyed by the file's name.
    for (String f : new String[] {"audio_cache.dat", "Radio53766_cache.dat"}) {
      // Each file holds one QUEUED item keyed by the file's own name, so isAvailable on either
      // name shows which maps reached the service.
      AudioCacheMap map = new AudioCacheMap(null);
      map.setState(f, CacheItem.CacheState.QUEUED);
      AudioCacheSaver.writeMap(app, f, map);
      AudioCacheService.registerCacheMap(f, null);
    }
    // The inline executor runs AsyncTask work at once on the calling thread, so no background task
    // is left pending when the assertions run.
    ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    ServiceHost host = new ServiceHost();
    ActivityController<Radio53766> screen = Robolectric.buildActivity(Radio53766.class,
        app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    try {
      screen.setup();
      host.run();
      AudioCacheService service = host.service(AudioCacheService.class);
      // The service ends on the shared file, is the map registered under that name, and holds the
      // screen's item as well as its own.
      assertEquals("audio_cache.dat", service.currentFile);
      assertTrue(service.isAvailable("Radio53766_cache.dat"));
      assertTrue("items already in the shared cache are kept", service.isAvailable("audio_cache.dat"));
      assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
      // After the merge the screen's file is deleted and a preference flag marks it as not found;
      // the restart below must not merge again.
      assertFalse(app.getFileStreamPath("Radio53766_cache.dat").exists());
      assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Radio53766_cache.dat", false));
      screen.pause().stop();
      host.run();
      screen.restart().start().resume();
      shadowOf(Looper.getMainLooper()).idle();
      // Drains every remaining start and checks that none asks for MERGE_AND_DELETE.
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
        assertFalse("no second merge", i.getBooleanExtra(X + "MERGE_AND_DELETE", false));
      }
    } finally {
      // Runs even when an assertion fails, so the screen and host do not outlive the test.
      screen.pause().stop().destroy();
      host.shutDown();
    }
  }

  @Test public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    AudioCacheService service = newService();
    service.switchToFile("cur.dat", false);
    // Discards the loader started by switchToFile, so runNext below sees the updater.
    shadowOf(app).getNextStartedService();
    String path = new File(service.cacheMap.getCacheDirectory(), "k.mp3").getPath();
    // A FileDownloader DOWNLOADED broadcast that names other.dat, not the service's current
    // cur.dat, as its cache file.
    Intent done = new Intent("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADED")
        .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat")
        .putExtra(X + "FROM_URI", "k").putExtra(X + "TO_PATH", path);
    // Sent through the service's own broadcaster; the idle delivers it to the service, which
    // starts an AudioCacheUpdater.
    service.broadcaster.sendBroadcast(done);
    shadowOf(Looper.getMainLooper()).idle();
    runNext(AudioCacheUpdater.class);
    assertEquals(Arrays.asList("DOWNLOADED"), actions(received));
    // The item lands in other.dat on disk with its path, while the service's current map stays
    // without it.
    AudioCacheMap saved = AudioCacheLoader.readMap(app, "other.dat");
    assertTrue(saved.isCached("k"));
    assertEquals(path, saved.getFilePath("k"));
    assertFalse(service.isAvailable("k"));
  }

  @Test public void connectivityFollowsTheActiveNetwork() {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The default active network is a connected metered mobile one: online, but no downloads.
    // Wi-Fi allows downloads, and no active network means offline.
    assertTrue(ConnectivityChecker.isOnline());
    assertFalse(ConnectivityChecker.isDownloadAllowed()); // metered mobile network
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    assertTrue(ConnectivityChecker.isDownloadAllowed());
    shadowOf(cm).setActiveNetworkInfo(null);
    assertFalse(ConnectivityChecker.isOnline());
  }
}
