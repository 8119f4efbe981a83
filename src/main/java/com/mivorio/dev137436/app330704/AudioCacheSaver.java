/*
 * Persists one in-memory cache map to the app's private storage for each queued intent, on the
 * IntentService worker thread. The map must already be registered with AudioCacheService under the
 * same name the file will get. Because the service is started as a foreground service, each start
 * re-posts one shared quiet notification before the work is queued. Results come back only as
 * local broadcasts carrying FILENAME.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app private file of that name
 * and broadcasts SAVED, ERROR or CANCELLED with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground for each request it is given.
 */
public class AudioCacheSaver extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A service started with startForegroundService must call startForeground soon after starting,
    // so this runs for every start, before the intent is queued. The fixed id means repeated calls
    // update one notification.
    startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
    // Null when nothing is registered under that name. Nothing is written then, and ERROR is sent.
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    if (map == null) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.ERROR", filename);
      return;
    }
    // Checked before writing, so a destroyed service leaves the file as it was.
    if (cancelled) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.CANCELLED", filename);
      return;
    }
    try {
      writeMap(this, filename, map);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.ERROR", filename);
      return;
    }
    broadcast("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.SAVED", filename);
  }

  /**
   * MODE_PRIVATE replaces any earlier contents. Also used by AudioCacheUpdater.
   */
  static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
    FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
    try {
      map.write(out);
    } finally {
      // Closed in finally, so a failed write still releases the file.
      out.close();
    }
  }

  /**
   * The quiet notification of the cache's file services, on AudioCacheService's channel.
   */
  static Notification foregroundNotification(Context context) {
    // On Android 8 and later the "audio_cache" channel must already exist, or the notification is
    // not shown.
    return new NotificationCompat.Builder(context, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .build();
  }

  /**
   * Unlike the loader and updater, only FILENAME is sent back, not the request's other extras.
   */
  private void broadcast(String action, String filename) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
