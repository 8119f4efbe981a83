/*
 * Records one finished download per queued intent into a cache map other than the cache service's
 * current one. If the map is already registered in memory, that object is updated. Otherwise the
 * map is read from its file, or created empty when the file does not exist, and then registered.
 * The entry is marked pinned and downloaded, and the whole map is written back through
 * AudioCacheSaver.writeMap. The service goes to the foreground on every start and answers with
 * local broadcasts that echo the request.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download finished for a cache file that is not the cache service's
 * current one: the map registered under AUDIO_CACHE_FILENAME (read from its file, or a new one,
 * when none is registered) gets KEY as downloaded at PATH and is saved. It broadcasts SAVED, ERROR
 * or CANCELLED with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started
 * with startForegroundService, so it goes to the foreground for each request it is given.
 */
public class AudioCacheUpdater extends IntentService {
  private volatile boolean cancelled;

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Reuses the saver's notification builder with a different id, so the two services never
    // replace each other's notification.
    startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is dropped without a broadcast.
    if (!"com.mivorio.dev137436.app330704.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.PATH");
    // All three extras are required, and an empty string counts as missing.
    if (filename == null || filename.length() == 0 || key == null || key.length() == 0
        || path == null || path.length() == 0) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.ERROR", intent);
      return;
    }
    if (cancelled) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.CANCELLED", intent);
      return;
    }
    try {
      // Updating the registered object keeps in-memory changes that are not yet saved, and the
      // file written below includes them.
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          // Only a missing file falls back to an empty map. Any other read error reaches the outer
          // catch and is reported as ERROR.
          map = AudioCacheLoader.readMap(this, filename);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
        // Registering the map means later loads, saves and updates for this filename share this
        // object.
        AudioCacheService.registerCacheMap(filename, map);
      }
      // The path lies in the cache directory, where an entry keeps only the file's name.
      map.setFileName(key, new File(path).getName());
      // Pinning makes isCached true for the key whatever its state later becomes. For example,
      // PATH ".../Music/1a2b_song.mp3" is stored as "1a2b_song.mp3".
      map.setLocal(key, true);
      // Notifies the map's status listener only if one was set. A map read or created here has
      // none.
      map.setState(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.writeMap(this, filename, map);
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.ERROR", intent);
      return;
    }
    broadcast("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.SAVED", intent);
  }

  private void broadcast(String action, Intent originalIntent) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(originalIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
