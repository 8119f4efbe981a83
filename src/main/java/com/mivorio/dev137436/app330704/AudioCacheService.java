/*
 * Keeps one in-memory AudioCacheMap for the cache file named by currentFile. It queues audio
 * downloads with the FileDownloader service and saves or loads the map through the AudioCacheSaver
 * and AudioCacheLoader services. Four local broadcast receivers pick up the results of those
 * services and of AudioCacheUpdater, update the map and bookkeeping fields, and re-broadcast
 * AudioCache.broadcast.* intents. Each download request raises activeDownloads and puts the
 * service in the foreground; when the last tracked download ends, the service saves any unsaved
 * changes and leaves the foreground. A static registry keyed by file name holds maps so that a map
 * can be found again by name when saving, loading or merging.
 */
package com.mivorio.dev137436.app330704;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheEventSink methods below all act on the current cacheMap and fall back to false, an
 * empty string or a default item when there is no map.
 */
public class AudioCacheService extends Service implements CacheEventSink {

  //---------------------
  //Private member fields
  //---------------------
  private NotificationManager notificationManager;
  /**
   * Built once by getNotificationBuilder and then reused, so each progress update only changes the
   * text and the progress bar of the same builder.
   */
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose downloads this service is tracking. The field is null rather than an empty set when
   * nothing is pending; every removal site resets it to null once it empties, and isPending treats
   * null as no entries.
   */
  private Set<String> pendingDownloads;
  /**
   * Number of download requests currently holding the service in the foreground;
   * decrementActiveDownloads clamps it at zero.
   */
  private int activeDownloads;
  /**
   * Name of the cache file that cacheMap belongs to. It stays empty until switchToFile runs, and
   * it is compared with the file name carried by downloader and loader broadcasts.
   */
  String currentFile = "";
  /**
   * File whose save is in flight, or empty when none is. Saver broadcasts for any other name are
   * ignored, and startSaving will not start a second save of the same name while this is set.
   */
  private String savingFile;
  /**
   * File whose load is in flight, or empty when none is. loadFile skips a request for the same
   * name, and every loader outcome for that name clears the field.
   */
  private String loadingFile;
  /**
   * A load to run once the current save has ended. Each of the three saver outcomes starts it
   * through loadFile and then clears it.
   */
  private String pendingLoadFile = "";
  /**
   * Stamped by every status change and by each accepted load or merge; compared against
   * lastSaveTime by hasUnsavedChanges.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  /**
   * Local broadcast manager, assigned in onCreate. Every broadcast helper and receiver
   * registration goes through it, so none of them may run before onCreate.
   */
  LocalBroadcastManager broadcaster;
  /**
   * Shared by all instances and created lazily. ConcurrentHashMap rejects null keys and values, so
   * registerCacheMap and getCacheMap both guard against null before touching it.
   */
  private static Map<String, AudioCacheMap> cacheMaps = null;

  /**
   * Passing a null map removes the entry instead of storing it; for example, registerCacheMap("a",
   * null) drops "a". A null or empty file name is ignored altogether.
   */
  public static void registerCacheMap(String filename, AudioCacheMap map) {
    if (filename != null && filename.length() > 0) {
      // The registry stays null until the first registration, so getCacheMap returns null before
      // then.
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (map != null) {
          cacheMaps.put(filename, map);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }


  //---------------
  //Service members
  //---------------
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;


  //--------------------
  //Service subclasses
  //--------------------
  //Intent from AudioCacheUpdater
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    /**
     * Handles broadcasts from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. Here KEY is the download URI and PATH is the local file
     * path.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.KEY");
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.PATH");

          //Launch pending intent if one was posted
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", false);
          // The autoplay intent fires before the bookkeeping below, whether or not this service
          // tracked the download.
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
                //Ignored: the pending intent was cancelled
              }
            }
          }

          // Only downloads this service queued lower activeDownloads. For an untracked key,
          // listeners still receive DOWNLOADED, but the counter is left alone.
          if (isPending(key)) {
            //Clear from pending downloads
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            // The DOWNLOADED broadcast goes out before the decrement, which may start a save and
            // leave the foreground.
            broadcastDownloaded(key, path);
            //Decrement active downloads and stopForeground if required
            decrementActiveDownloads();
            return;
          }
          broadcastDownloaded(key, path);
        }
      } else if ("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // A cancellation from the updater only clears the tracking state; no CANCELLED broadcast
        // is forwarded.
        String key = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          //Clear from pending downloads
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          decrementActiveDownloads();
        }
      } else if ("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        // An updater error is handled exactly like a cancellation: the key is cleared and the
        // counter lowered, and no error broadcast is sent.
        String key = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.KEY");
        if (key != null && key.length() > 0 && isPending(key)) {
          //Clear from pending downloads
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }
          decrementActiveDownloads();
        }
      }
    }
  }


  //Intent from AudioCacheLoader
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    /**
     * Handles the outcome of AudioCacheLoader runs. MERGE_AND_DELETE marks a load whose entries
     * are folded into the current map, after which that file is deleted; a plain load replaces the
     * map for currentFile.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.MERGE_AND_DELETE", false);
          if (merge) {
            // mergeCacheFile returns false when the name is currentFile or has no registered map;
            // in that case nothing is stamped or broadcast.
            if (mergeCacheFile(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFile)) {
            // Looks up the registered map for this file. When that map is already cacheMap, only
            // the listeners are set again; otherwise the old map is merged into it and the found
            // map becomes cacheMap.
            switchToFile(filename, true);
            if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            //clear loadingFile
            loadingFile = "";
          }
        }
      } else if ("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(loadingFile)) {
            broadcastCancelled(filename);
            //clear loadingFile
            loadingFile = "";
          }
        }

      } else if ("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.MERGE_AND_DELETE", false);
        // A merge source that was not found is recorded in preferences. A plain load reports a
        // generic error, but only if it is the load being tracked.
        if (merge) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null) {
          if (filename.equals(loadingFile)) {
            broadcastGenericError();
            //clear loadingFile
            loadingFile = "";
          }
        }

      } else if ("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.MERGE_AND_DELETE", false);
        // Errors from merge loads are ignored; only a failing tracked plain load produces a
        // broadcast.
        if (!merge) {
          if (filename != null) {
            if (filename.equals(loadingFile)) {
              broadcastGenericError();
              //clear loadingFile
              loadingFile = "";
            }
          }
        }
      }
    }
  }


  //Intent from AudioCacheSaver
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    /**
     * Handles the outcome of AudioCacheSaver runs. All three outcomes clear savingFile and then
     * start any deferred pendingLoadFile, so a queued load never starts while the save is in
     * flight.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        // Only the save this service started is acted on; a broadcast for an older or foreign file
        // name is ignored.
        if (filename != null && filename.equals(savingFile)) {
          // After this stamp hasUnsavedChanges is false until the next change. For example, a
          // change at 1000 ms and a save finishing at 1500 ms give 1000 > 1500, which is false.
          lastSaveTime = System.currentTimeMillis();
          //forward broadcast with same filename
          broadcastSaved(filename);
          savingFile = "";
          if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            loadFile(pendingLoadFile);
            pendingLoadFile = "";
          }
        }
      } else if ("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          //forward broadcast with same filename
          broadcastCancelled(filename);
          savingFile = "";
          if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
            loadFile(pendingLoadFile);
            pendingLoadFile = "";
          }
        }
      } else if ("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // On a save error the UI gets a generic error, since the saver's message is not forwarded.
        String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
        if (filename != null) {
          if (filename.equals(savingFile)) {
            broadcastGenericError();
            savingFile = "";
            if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
              loadFile(pendingLoadFile);
              pendingLoadFile = "";
            }
          }
        }
      }
    }
  }


  //Intent from FileDownloader
  public class FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Handles FileDownloader progress for every download. The action checks are separate ifs
     * rather than else-ifs, but each one compares against a different action string, so at most
     * one block runs per intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The cache file that was current when the download was queued (downloadWithIntent puts
      // currentFile here).
      String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.AUDIO_CACHE_FILENAME");

      // When true, cacheMap is the map this download belongs to. When false, the blocks below
      // touch cacheMap only if it already knows the URI through isAvailable.
      boolean isCurrentFile = filename != null && filename.equals(currentFile);

      if ("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
            // Moves the item to DOWNLOADING and starts tracking it, but does not raise
            // activeDownloads.
            String toPath = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.TO_PATH");
            //Update the map
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            //Save as pending download
            addPendingDownload(fromUri);
            //Broadcast status
            broadcastDownloading(fromUri, toPath);
          }
        }
      }

      if ("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Marks the file as stored locally and moves the item to DOWNLOADED in the current map.
          if (isCurrentFile || cacheMap.isAvailable(fromUri)) {

            String toPath = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.TO_PATH");
            //Mark item as local
            cacheMap.setLocal(fromUri, true);
            //Mark item as available
            cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            //Launch pending intent if one was posted
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                  //Ignored: the pending intent was cancelled
                }
              }
            }
            //Determine if this service is tracking the download
            boolean ownDownload = isCurrentFile || isPending(fromUri);

            //Clear from pending downloads
            if (pendingDownloads != null) {
              // This removal happens after ownDownload is computed, because once the URI is
              // removed isPending would return false for it.
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }


            //Broadcast progress
            broadcastDownloaded(fromUri, toPath);


            //Also decrement active downloads and stopForeground if required
            if (ownDownload) {
              // Downloads neither tagged with currentFile nor pending here leave the counter
              // untouched, so one finished download cannot lower it twice.
              decrementActiveDownloads();
            }
          }

          //if not current file then call a service to add item to data file
          if (!isCurrentFile) {
            // A download queued under another cache file is handed to AudioCacheUpdater to be
            // written into that file. Its SAVED broadcast comes back through
            // AudioCacheUpdaterReceiver. This hand-off runs even when the current map does not
            // know the URI.
            String toPath = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.TO_PATH");
            if (filename != null && filename.length() > 0) {
              if (toPath != null && toPath.length() > 0) {
                Intent updaterIntent = new Intent(
                        "com.mivorio.dev137436.app330704.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class
                );
                // The original extras are copied first, so the explicit puts below override any
                // keys they share.
                updaterIntent.putExtras(intent.getExtras());
                updaterIntent.putExtra("com.mivorio.dev137436.app330704.extra.AUDIO_CACHE_FILENAME", filename);
                updaterIntent.putExtra("com.mivorio.dev137436.app330704.extra.KEY", fromUri);
                updaterIntent.putExtra("com.mivorio.dev137436.app330704.extra.PATH", toPath);
                // Started as a foreground service, so under the platform's rules AudioCacheUpdater
                // must itself call startForeground soon after it starts.
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
              }
            }
          }
        }
      }
      if ("com.mivorio.dev137436.app330704.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cacheMap.isAvailable(fromUri)) {
            // Both values default to 0 when missing. For example, 512000 of 1024000 bytes draws a
            // half-full bar, and a total of 0 gives a bar whose maximum is 0.
            long progress = intent.getLongExtra("com.mivorio.dev137436.app330704.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev137436.app330704.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.TO_PATH");

            //Update the notification with progress
            String filePart = toPath == null ? "" : fileNameOf(toPath);
            // Shows only the last path segment as the notification text; a null TO_PATH shows an
            // empty string.
            Notification notification = getNotificationBuilder().setContentText(filePart).setProgress((int) total, (int) progress, false).build();
            //Update the notification
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      if ("com.mivorio.dev137436.app330704.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // The map state becomes CANCELLED for any URI the map knows, but only tracked downloads
          // are removed from the pending set and lower the counter.
          if (isCurrentFile || cacheMap.isAvailable(fromUri)) {

            //Update the map
            cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

            //Only handle downloads tracked by this service
            if (isCurrentFile || isPending(fromUri)) {

              //Clear from pending downloads
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              //Decrement active downloads and stopForeground if required
              decrementActiveDownloads();
            }
          }
        }

      }
      if ("com.mivorio.dev137436.app330704.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Error handling mirrors cancellation, except that an error broadcast is always sent,
          // whether or not this service tracked the download.
          if (isCurrentFile || cacheMap.isAvailable(fromUri)) {

            //Update the map
            cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

            //Broadcast error message
            String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
              // Same intent shape as broadcastErrorMessage: the message under ERROR_MESSAGE and
              // the URI under FILE.
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE", errorMessage);
              errorIntent.putExtra("com.mivorio.dev137436.app330704.extra.FILE", fromUri);
              broadcaster.sendBroadcast(errorIntent);
            } else {
              // Without a message, the generic error carries an empty FILE and no ERROR_MESSAGE
              // extra.
              broadcastGenericError();
            }

            //Only handle downloads tracked by this service
            if (isCurrentFile || isPending(fromUri)) {

              //Clear from pending downloads
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              //Decrement active downloads and stopForeground if required
              decrementActiveDownloads();
            }
          }
        }
      }
    }
  }


  //--------------------------------
  //Service lifecycle and IPC events
  //--------------------------------
  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a fresh ServiceBinder wrapping this instance.
    IBinder binder = new ServiceBinder<>(this);
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the platform to call onRebind, rather than onBind, for clients that bind
    // again later.
    return true;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must come first, because every receiver registration below and every broadcast helper uses
    // it.
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Android O and later require a notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The id "audio_cache" must match the channel id used in getNotificationBuilder, or
      // notifications on Android O and later have no channel.
      createNotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel));
    }

    //init cacheMap if required
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      // Replaces a missing map or the EMPTY_MAP sentinel with a map of this service's own, wired
      // to mapListener.
      cacheMap = new AudioCacheMap(mapListener);
    }
    // Attaching statusListener makes every item status change stamp lastChangeTime and broadcast
    // STATUS_CHANGE.
    cacheMap.statusListener = statusListener;

    //Register receiver for Intents from FileDownloader
    if (downloaderReceiver == null) {
      // Each receiver is created and registered only while its field is null; onDestroy
      // unregisters it and sets the field back to null.
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if(downloaderReceiver != null) broadcaster.registerReceiver(downloaderReceiver, filter);
    }

    //Register receiver for broadcasts from AudioCacheSaver
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcaster.registerReceiver(saverReceiver, filter);
        // The save-tracking state is reset at the same point the saver receiver starts listening.
        savingFile = "";
      }
    }

    //Register receiver for broadcasts from AudioCacheLoader
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcaster.registerReceiver(loaderReceiver, filter);
        // The load-tracking state is reset at the same point the loader receiver starts listening.
        loadingFile = "";
      }
    }

    //Register receiver for broadcasts from AudioCacheUpdater
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev137436.app330704.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcaster.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  /**
   * Builds a quiet channel: low importance, hidden on the lock screen, and with no badge, lights
   * or vibration. It uses an API added in Android O, so onCreate calls it only behind the SDK
   * check.
   */
  @TargetApi(Build.VERSION_CODES.O)
  private void createNotificationChannel(String id, String name) {
    // The id of the channel.
    String channelId = id;

    // The user-visible name of the channel.
    String channelName = name;

    int importance = NotificationManager.IMPORTANCE_LOW;

    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
            importance);
    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
    notificationChannel.setShowBadge(false);
    notificationChannel.enableLights(false);
    notificationChannel.enableVibration(false);
    notificationManager.createNotificationChannel(notificationChannel);
  }

  /**
   * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the platform does not
   * recreate the service after killing it unless start requests are still pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();

    // START does nothing beyond ensuring that the service is created and its receivers are
    // registered.
    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.START")) {
      //nothing to do
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
      // Without a FILENAME extra the current file is saved. If both are empty, startSaving ignores
      // the request.
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, the save is skipped while lastChangeTime is not later than
      // lastSaveTime.
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(filename);
      }
      return START_NOT_STICKY;
    }
    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFile != null && currentFile.length() > 0) {
          filename = currentFile;
        }
      }
      // This only starts the loader. The map switch happens when LOADED arrives, and only if the
      // name then equals currentFile.
      loadFile(filename);
      return START_NOT_STICKY;
    }


    // SET_ITEM is accepted but has no effect.
    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.SET_ITEM")) {
      //Not implemented
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY_INTENT");
      // The autoplay PendingIntent travels with the download request and is sent once the download
      // completes.
      downloadWithIntent(fromUri, overwrite, autoplay, pendingIntent);
      return START_NOT_STICKY;
    }

    if (action.equals("com.mivorio.dev137436.app330704.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
      // The boolean result of delete is discarded here.
      delete(uri);
      return START_NOT_STICKY;
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // Only defers to the superclass.
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      // The receivers are unregistered before the final save, so the outcome of that save is not
      // observed by this instance.
      broadcaster.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcaster.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing savingFile here also stops the startSaving guard from skipping the final save of
      // currentFile if an earlier save of it was still in flight.
      savingFile = "";
    }
    if (loaderReceiver != null) {
      broadcaster.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null) {
      broadcaster.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    if (hasUnsavedChanges()) {
      // startSaving registers cacheMap in the static registry under currentFile before the saver
      // starts, so the map outlives this instance there.
      startSaving(currentFile, cacheMap);
    }
    if (cacheMap != null) {
      // Detaching the listeners stops later status changes or delete results on this map from
      // calling back into the destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteResultListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    // Only defers to the superclass.
    super.onLowMemory();
  }

  //----------------------
  //Service private helper methods
  //----------------------
  private void startSaving(String fileName, AudioCacheMap fromMap) {
    // Registers the map under the file name before starting AudioCacheSaver, which receives only
    // the name. A second call for the name already being saved is dropped; a call for a different
    // name replaces savingFile, so the earlier save's broadcasts are then ignored. Null or empty
    // names and a null map do nothing.
    if (fileName != null && fileName.length() > 0) {
      if (fromMap != null) {
        if (!fileName.equals(savingFile)) {
          Intent saverIntent = new Intent(this, AudioCacheSaver.class);
          registerCacheMap(fileName, fromMap);
          saverIntent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", fileName);
          savingFile = fileName;
          ContextCompat.startForegroundService(this, saverIntent);
        }
      }
    }
  }

  /**
   * A strict comparison, so equal stamps count as saved; at creation both are 0 and the result is
   * false.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Stores a true flag under the key "notfound_" plus the file name in the private
   * "AudioCacheService" preferences; apply writes it asynchronously. Null or empty names are
   * ignored.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null) {
      if (filename.length() > 0) {
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            String key = "notfound_" + filename;
            editor.putBoolean(key, true);
            editor.apply();
          }
        }
      }
    }
  }


  /**
   * Folds the current map into the registered map for fileName, adopts that map as cacheMap,
   * deletes fileName on disk, flags it as not found and removes it from the registry. The result
   * is true only when fileName is non-empty, is not currentFile and has a registered map.
   */
  private boolean mergeCacheFile(String fileName) {
    boolean result = false;
    if (fileName != null) {
      if (fileName.length() > 0) {
        if (!fileName.equals(currentFile)) {
          AudioCacheMap toMap = getCacheMap(fileName);
          if (toMap != null) {
            //Only merge if the to file is already available
            if (toMap != null) {
              // The adopted map gets this service's listeners, so its later changes stamp
              // lastChangeTime and its deletes are broadcast.
              toMap.deleteResultListener = mapListener;
              toMap.statusListener = statusListener;
              if (toMap != cacheMap) {
                if (cacheMap != null) {
                  toMap.mergeFrom(cacheMap);
                }
              }
              //assign toMap object to cacheMap, so any further download requests will
              //update the correct map
              cacheMap = toMap;
              // The adopted map now lives under currentFile, while the entry for fileName is
              // removed further below; with an empty currentFile this registration is ignored.
              registerCacheMap(currentFile, cacheMap);
            }

            //delete the merged file
            //Delete the file on the File System using a background thread
            File file = getFileStreamPath(fileName);
            // getFileStreamPath resolves the name inside the app's private files directory. The
            // deletion runs in the background and its result is ignored.
            final String filePath = file.getAbsolutePath();
            if (file.exists()) {
              new FileDeleter(
                  new FileDeleter.Listener() {
                    @Override
                    public void onDeleted(boolean deleted) {
                      //result is not needed
                    }
                  }
              ).execute(filePath);
            }

            //mark the merged file as not found
            markNotFound(this, fileName);

            //Clear from cache
            if (cacheMaps != null) {
              // Only the registry entry for fileName is removed; the same map object stays
              // reachable as cacheMap and under currentFile.
              cacheMaps.remove(fileName);
            }

            result = true;
          }
        }
      }
    }
    return result;
  }

  /**
   * Lazily builds the one ongoing, only-alert-once builder on the "audio_cache" channel. Because
   * it is shared, text set by one caller persists until the next caller sets it, which is why
   * downloadWithIntent resets the text to an empty string.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      //Build a notification
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false)
          ;
    }
    return notificationBuilder;
  }

  //Returns the last path segment, accepting '/' or '\' separators
  private static String fileNameOf(String toPath) {
    // Examples: "/a/b/song.mp3" gives "song.mp3" and "C:\x\y.mp3" gives "y.mp3". A backslash is
    // looked for only when no '/' exists, so "a/b\c" gives "b\c". A path with no separator is
    // returned whole.
    if (toPath == null) return "";
    int lastFS = toPath.lastIndexOf('/');
    if (lastFS < 0) {
      lastFS = toPath.lastIndexOf('\\');
    }
    if (lastFS >= 0) {
      toPath = toPath.substring(lastFS + 1);
    }
    return toPath;
  }

  private void decrementActiveDownloads() {
    //***ONLY CALL THIS IF DECREMENTING DOWNLOADS FOR THIS SERVICE***
    activeDownloads--;
    // With two downloads active, the first completion leaves 1 and the service stays in the
    // foreground. The second brings it to 0, which saves any changes and leaves the foreground.
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      //save the map if it changed
      if (hasUnsavedChanges()) {
        startSaving(currentFile, cacheMap);
      }
      //stop running in the foreground
      stopForeground(true);
    }
  }


  //-----------------------------
  //Service private helper methods
  //-----------------
  //broadcast to UI

  private void addPendingDownload(String fromUri) {
    // ArraySet keeps one entry per URI, so a repeated add is undone by a single remove.
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * All the broadcast helpers below send through the local broadcaster with CATEGORY_DEFAULT,
   * matching the category the service's own filters add.
   */
  final void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Used for both saver and loader cancellations, keyed by the cache file name rather than by a
   * URI.
   */
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * The FILE extra here carries the URI the error refers to.
   */
  final void broadcastErrorMessage(String fromUri, String error) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE", error);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILE", fromUri);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Carries an empty FILE and no ERROR_MESSAGE, so receivers cannot tell which item failed.
   */
  final void broadcastGenericError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILE", "");
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sent both after the service's own background delete and through mapListener when the map
   * reports a delete.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", toPath);
    broadcaster.sendBroadcast(intent);
  }

  final void broadcastSaved(String filename) {
    //Do not use AudioCacheSaver SAVED action
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Sent for plain loads of currentFile and for successful merges alike.
   */
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", filename);
    broadcaster.sendBroadcast(intent);
  }
  //Service
  //-------
  final void loadFile(String fileName) {
    // Starts AudioCacheLoader with a plain startService call and records the name in loadingFile.
    // A request for the file already loading is skipped, and a matching pendingLoadFile is cleared
    // because this call satisfies it. Null or empty names do nothing.
    if (fileName != null) {
      if (fileName.length() > 0) {
        if (!fileName.equals(loadingFile)) {
          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", fileName);
          //remember the file being loaded
          loadingFile = fileName;
          startService(loaderIntent);
          if (fileName.equals(pendingLoadFile)) {
            pendingLoadFile = "";
          }
        }
      }
    }
  }

  /**
   * Saves the given name from whatever map is current, even when that name differs from
   * currentFile.
   */
  final void saveCache(String fileName) {
    startSaving(fileName, cacheMap);
  }

  /**
   * Switches the current file. When no map is registered for it, a fresh map is created,
   * registered and loaded; otherwise the registered map is adopted, and with saveCurrent set the
   * outgoing map is merged into it first. currentFile is updated in both cases.
   */
  final void switchToFile(String fileName, boolean saveCurrent) {
    AudioCacheMap map = getCacheMap(fileName);
    if (map == null) {
      //create new map and begin loading file
      cacheMap = new AudioCacheMap(mapListener);
      //set up the event sink for the new map
      cacheMap.statusListener = statusListener;
      //Register this map so updates can be routed correctly
      registerCacheMap(fileName, cacheMap);
      // The map is registered before loading, so the LOADED handler's later switchToFile call
      // finds this same map and does not merge it into itself.
      loadFile(fileName);
    } else {
      //set up the event sink for the new map
      map.deleteResultListener = mapListener;
      map.statusListener = statusListener;

      //merge the current map into the loaded one if requested
      if (saveCurrent && cacheMap != null) {
        if (map != cacheMap) {
          map.mergeFrom(cacheMap);
        }
      }

      //assign the existing map
      cacheMap = map;
    }
    currentFile = fileName;
  }


  //CacheEventSink methods
  //----------------------

  final boolean isPending(String uri) {
    // A null set or a null URI gives false.
    boolean isPending = false;
    if (pendingDownloads != null) {
      if (uri != null) {
        if (pendingDownloads.contains(uri)) {
          isPending = true;
        }
      }
    }
    return isPending;
  }

  /**
   * Plain download: cached copies are reused, nothing plays automatically, and no PendingIntent is
   * sent.
   */
  public final boolean download(String uri) {
    return downloadWithIntent(uri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, when a cached file still exists, or when a
   * download was queued. It returns false when there is no map, the URI is empty or the device is
   * offline. An already pending URI returns before the counter changes, so each tracked URI holds
   * at most one count.
   */
  public final boolean downloadWithIntent(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {

    if (isPending(fromUri)) {
      //nothing to do - already downloading
      return true;
    }

    //Post a notification and run in foreground
    Notification notification = getNotificationBuilder().setContentText("").build();
    // Raised before startForeground. Each tracked download that ends lowers it through
    // decrementActiveDownloads, and a request that queues no download lowers it before returning.
    activeDownloads++;
    // The service enters the foreground before any early return, and the paths that queue nothing
    // give the count back.
    startForeground(R.id.audio_download_notification, notification);

    //Perform the download
    if (cacheMap != null) {
      if (fromUri != null) {
        if (fromUri.length() > 0) {
          //check map if not overwriting
          if (!overwrite) {
            // An item marked cached whose file is gone falls through to a new download instead of
            // being reported as cached.
            if (cacheMap.isCached(fromUri)) {
              String cachedPath = cacheMap.getFilePath(fromUri);
              File file = new File(cachedPath);
              if (file.exists()) {

                //set the item to available
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                //Broadcast that the item is already cached
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", cachedPath);
                broadcaster.sendBroadcast(intent);
                // Nothing was queued, so the count taken above is released, which may stop the
                // foreground when it was the only one.
                decrementActiveDownloads();
                return true;
              }
            }
          }
          //if on network then download the item
          if (ConnectivityChecker.isOnline()) {

            //Update the map
            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            //create directories if necessary
            File dir = new File(cacheMap.getCacheDirectory());
            // The result is ignored; when the directory already exists, mkdirs returns false and
            // nothing changes.
            dir.mkdirs();

            //Send the item to FileDownloader
            String file = cacheMap.createFileName(fromUri);
            // The new file name is stored before getFilePath is read below, so TO_PATH points at
            // that name.
            cacheMap.setFileName(fromUri, file);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev137436.app330704.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", autoplay);
            // Tags the request with the current file so FileDownloaderReceiver can tell whether
            // the result belongs to the map still active.
            intent.putExtra("com.mivorio.dev137436.app330704.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev137436.app330704.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
              intent.putExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("com.mivorio.dev137436.app330704.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev137436.app330704.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);

            //Save as pending download
            addPendingDownload(fromUri);

            return true;
          }
        }
      }
    }
    decrementActiveDownloads();
    return false;
  }


  /**
   * Reports whether the current map lists the URI as cached; without a map the answer is false.
   */
  public final boolean isCached(String uri) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.isCached(uri);
    }
    return result;
  }


  public final boolean isAvailable(String uri) {
    boolean result = false;
    if (cacheMap != null) {
      result = cacheMap.isAvailable(uri);
    }
    return result;
  }

  /**
   * Gives an empty string when there is no map.
   */
  public final String getFilePath(String uri) {
    String result = "";
    if (cacheMap != null) {
      result = cacheMap.getFilePath(uri);
    }
    return result;
  }

  /**
   * Gives CacheItem.defaultItem() when there is no map.
   */
  public final CacheItem getItem(String uri) {
    CacheItem item;
    if (cacheMap != null) {
      item = cacheMap.getItem(uri);
    } else {
      item = CacheItem.defaultItem();
    }
    return item;
  }

  /**
   * Returns null for a null or empty name, and before the first registration has created the
   * registry.
   */
  public static AudioCacheMap getCacheMap(String name) {
    AudioCacheMap cacheMap;
    if (name != null && name.length() > 0 && cacheMaps != null) {
      cacheMap = cacheMaps.get(name);
    } else {
      cacheMap = null;
    }
    return cacheMap;
  }


  /**
   * Returns true for any cached URI while online, even when the stored path is empty or the file
   * is already gone. It returns false with no map, an empty URI, when offline, or when the item is
   * not cached. Only an existing file is deleted in the background and reported by broadcast.
   */
  public final boolean delete(final String uri) {
    if (cacheMap != null) {
      if (uri != null) {
        if (uri.length() > 0) {
          if (ConnectivityChecker.isOnline()) {
            //Get the local path
            if (cacheMap.isCached(uri)) {
              final String path = cacheMap.getFilePath(uri);
              if (path != null && path.length() > 0) {
                File file = new File(path);
                // A missing file only resets the map entry, and no DELETED broadcast is sent.
                if (file.exists()) {

                  //Delete the file on the File System
                  final AudioCacheMap map = cacheMap;
                  new FileDeleter(
                      new FileDeleter.Listener() {
                        @Override
                        public void onDeleted(boolean deleted) {
                          // Runs after the background delete completes and updates the map that
                          // held the item, which onDestroy may already have dropped.
                          if (deleted) {
                            //set Local to false
                            map.setLocal(uri, false);

                            //set item to READY State
                            map.setState(uri, CacheItem.CacheState.READY);

                            //Broadcast the action
                            broadcastDeleted(uri, path);
                          } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                          }
                        }
                      }
                  ).execute(path);
                } else {
                  //File does not exist -- clear Local and set to READY state
                  cacheMap.setLocal(uri, false);
                  cacheMap.setState(uri, CacheItem.CacheState.READY);
                }
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Pinning is stored through setLocal on the current map and ignored when there is no map.
   */
  public final void setPinned(String uri, boolean value) {
    if (cacheMap != null) {
      cacheMap.setLocal(uri, value);
    }
  }

  /**
   * Forwards to the current map; ignored when there is no map.
   */
  public final void setProgress(String uri, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(uri, progress);
    }
  }

  /**
   * Forwards to the current map, whose status listener then stamps the change and broadcasts it.
   */
  public final void setState(String uri, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setState(uri, state);
    }
  }


  //-----------------------------------

  private AudioCacheMap.DeleteResultListener mapListener = new AudioCacheMap.DeleteResultListener() {
    // Turns delete results reported by a map into DELETED broadcasts, or into ERROR broadcasts
    // that carry the path in the message.
    @Override
    public void onDeleteResult(String uri, String fullPath, boolean success) {
      if (success) {
        broadcastDeleted(uri, fullPath);
      } else {
        //Failed delete
        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, fullPath));
      }
    }
  };
  /**
   * Java runs field initializers in order, so mapListener above is already set when this map is
   * built; declaring this field before it would hand the map a null listener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
  /**
   * Optional outside listener, called after each STATUS_CHANGE broadcast when it is set.
   */
  private ItemStatusListener statusCallback;
  private ItemStatusListener statusListener = new ItemStatusListener() {
    @Override
    public void onStatusChanged(String item, CacheItem.CacheState state) {
      // Every status change marks the map as unsaved, which makes the next
      // decrementActiveDownloads reaching zero, or onDestroy, start a save.
      lastChangeTime = System.currentTimeMillis();
      //Broadcast to listeners
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev137436.app330704.AudioCache.broadcast.STATUS_CHANGE");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.mivorio.dev137436.app330704.extra.STATUS", state.name());
      intent.putExtra("com.mivorio.dev137436.app330704.extra.FILE", item);
      broadcaster.sendBroadcast(intent);

      //Signal external status listener
      if (statusCallback != null) statusCallback.onStatusChanged(item, state);
    }
  };

}
