/*
 * Runs one cache-file load for each queued intent on the IntentService worker thread. The file's
 * bytes become an in-memory map that AudioCacheService can then look up by file name. Nothing is
 * returned to the caller. Every outcome, including a missing or empty FILENAME, arrives only as a
 * local broadcast that a receiver must listen for.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app private cache file named in FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 * Each broadcast carries the request's extras, so FILENAME and MERGE_AND_DELETE come back to the
 * cache service.
 */
public class AudioCacheLoader extends IntentService {
  /**
   * Set on the main thread in onDestroy and read on the worker thread, hence volatile. It is
   * checked only after the file has been read, so a load that finishes after destruction is
   * reported as CANCELLED and never registered.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
    if (filename == null || filename.length() == 0) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.ERROR", intent);
      return;
    }
    AudioCacheMap map;
    try {
      map = readMap(this, filename);
    } catch (FileNotFoundException e) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
      broadcast("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.ERROR", intent);
      return;
    }
    if (cancelled) {
      broadcast("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.CANCELLED", intent);
      return;
    }
    // Registration happens before LOADED is sent, so a receiver that handles LOADED already finds
    // the map under filename.
    AudioCacheService.registerCacheMap(filename, map);
    broadcast("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.LOADED", intent);
  }

  /**
   * Also used by AudioCacheUpdater. The map gets no delete listener. If the stream holds bad data,
   * read throws and the half-filled map is dropped.
   */
  static AudioCacheMap readMap(Context context, String filename) throws IOException {
    AudioCacheMap map = new AudioCacheMap(null);
    FileInputStream in = context.openFileInput(filename);
    try {
      map.read(in);
    } finally {
      // The stream is closed in finally, so a failed read still releases the file.
      in.close();
    }
    return map;
  }

  private void broadcast(String action, Intent originalIntent) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // putExtras copies every extra of the request. Receivers therefore get back FILENAME,
    // MERGE_AND_DELETE and anything else the sender attached, and can match the reply to its
    // request.
    intent.putExtras(originalIntent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
