/*
 * Runs a radio playlist screen. It builds or loads a playlist through the playlist manager
 * service, shows it in a RecyclerView, and controls a bound AudioService by starting it with play,
 * pause, stop, previous and next action intents. Both services are bound in onStart and unbound in
 * onStop. The playback connection reconciles this screen's playlist with the service's, and the
 * cache connection switches the cache file, starts a merge and runs CacheSyncTask to match cache
 * states against storage. Local broadcast receivers registered in onStart update the title, time,
 * seek bar and play/pause buttons, and install a new playlist when a load or expand finishes.
 * Per-track context menu actions set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, manage its download, or fetch its details with a background task
 * shown through dialogs 3 and 2.
 */
package com.mivorio.dev137436.app330704;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the control buttons' click listener and as the adapter's item-click and context-menu
 * listener; updateRecyclerAdapter passes this object to PlaylistAdapter in all three roles.
 */
public class Radio53766 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

  private static boolean enabled = true;
  /**
   * Static, so every instance shares one helper; isParentReachable asks it whether the stored
   * setting matches "material" for the current context.
   */
  private static MivorioActivity.PreferenceHelper sharedPreferenceHelper = new MivorioActivity.PreferenceHelper();

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  /**
   * Item whose details are being fetched. onContextItemSelected sets it before showDialog(3), task
   * callbacks and the progress dialog's cancel clear it, and it goes into the saved state so
   * onCreate knows a fetch was in progress.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Held so the progress dialog's cancel handler and onDestroy can cancel the running details
   * task.
   */
  TrackInfoTask trackInfoTask;
  /**
   * True while the details dialog 2 is meant to be open. Its OK and cancel handlers clear it, it
   * survives recreation through the bundle, and in onCreate it forces a zero max age on the
   * playlist load.
   */
  boolean showingTrackInfo;
  /**
   * Only read by isNewBadHtml: a live item whose URL equals this value skips the network fetch and
   * gets empty stats. It is restored from and saved to the bundle.
   */
  volatile String lastBadHtml;
  /**
   * Last text passed to setTrackTitle, saved so the title survives recreation. The Stopped state
   * and the now-playing handler compare it with the no-track string to decide whether to clear the
   * title.
   */
  private String statusText;
  /**
   * Set when refresh progress is requested before the options menu has its refresh item;
   * onCreateOptionsMenu replays the request once the item exists.
   */
  private boolean progressPending;
  /**
   * Decides whether the options menu keeps the refresh item; onCreate sets it only for expandable
   * playlists.
   */
  private boolean needRefresh;
  /**
   * Whether the playlist comes from the manager's file and resource expansion. When true, onStop
   * saves it and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  private Playlist playlist;
  private CacheBinding cacheBinding;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private boolean timeBlinkVisible = false;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private int controlsBackgroundColor;

  private CacheSyncTask cacheSyncTask;

  /**
   * serviceStartRequested marks a bind that has been issued but not yet connected. It stops
   * onStart from binding a second time, and it lets onStop unbind even when the connection never
   * arrived.
   */
  private boolean serviceBound = false;
  private boolean serviceStartRequested = false;
  private AudioService audioService;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private boolean retainingInstance;
  /**
   * Position of this class in R.array.activity_000_classes, found in onCreate, or -1 if it is not
   * listed. It selects the screen title used in the fallback share text.
   */
  int activityIndex = -1;
  /**
   * The menu code (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
   * permission answer; -1 means nothing is pending. They carry the request across the settings
   * screen, the rationale dialog and the permission result.
   */
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * A single Toast that showToast reuses, so a new message changes its text instead of creating a
   * new toast.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and texts. applyToolbarTheme replaces it with a color from the
   * theme or from the toolbar swatch.
   */
  private int baseToolbarColor = -536870913;
  private int toolbarColor = -536870913;

  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  int trackInfoScrollY;
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareAsAction = false;
  /**
   * Created with the activity, so task callbacks post through it to touch dialogs and views on the
   * activity's thread.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra. It is played once both the
   * service and a playlist are present, then reset to -1 so it plays only once.
   */
  private int autoPlayTrackIndex = -1;
  private MenuItem refreshItem;
  /**
   * When set, track 0 is played once the service and playlist are both present. onCreate clears
   * it, and each consumer resets it after use.
   */
  private boolean playFirstOnLoad;

  private ServiceConnection playbackConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder. The service comes from its reference, and the checks
      // below allow audioService to still be null after this line.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A paused track from this screen's playlist is shown by blinking the elapsed time.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }
      // If the service already holds a non-empty playlist, the screen adopts that object only when
      // isReplacedBy says it matches, so both share one instance; a different playlist is left in
      // the service untouched. A missing or empty service playlist is replaced with this screen's
      // playlist.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isReplacedBy(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // A requested auto-play index takes priority over playFirstOnLoad. Both are one-shot: each
        // is cleared here after use, and the early return keeps track 0 from also being played.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          playFirstOnLoad = false;
          return;
        }
        if (playFirstOnLoad) {
          playTrack(0);
          playFirstOnLoad = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }

  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      AudioCacheService cacheService = audioCacheService;
      boolean notFound = false;
      // Moves the cache service to the shared file audio_cache.dat unless it is already current.
      // When another non-empty file is current, that file is saved first and the switch passes
      // false. The switch passes true only when a cache map exists but no file name is set.
      if ("audio_cache.dat".length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!"audio_cache.dat".equals(cacheService.currentFile)) {
            if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
              cacheService.switchToFile("audio_cache.dat", true);
            } else {
              cacheService.saveCache(cacheService.currentFile);
              cacheService.switchToFile("audio_cache.dat", false);
            }
          }
        } else {
          cacheService.switchToFile("audio_cache.dat", false);
        }
      }
      AudioCacheService mergeService = audioCacheService;
      if ("Radio53766_cache.dat".length() > 0) {
        if ("Radio53766_cache.dat".length() > 0) {
          // The missing-file marker is read from the AudioCacheService preferences under
          // "notfound_" plus the file name; an absent key counts as false.
          SharedPreferences prefs = mergeService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
          if (prefs != null) {
            notFound = prefs.getBoolean("notfound_" + "Radio53766_cache.dat", false);
          }
        }
        // Merge this screen's own cache file into the shared one, unless it is known to be missing.
        if (!notFound && !"Radio53766_cache.dat".equals(mergeService.currentFile)) {
          // Started on the cache service's context, so the loader's work does not depend on this
          // activity. It receives the file name and MERGE_AND_DELETE set to true.
          Intent intent = new Intent(mergeService, AudioCacheLoader.class);
          intent.putExtra("com.mivorio.dev137436.app330704.extra.FILENAME", "Radio53766_cache.dat");
          intent.putExtra("com.mivorio.dev137436.app330704.extra.MERGE_AND_DELETE", true);
          mergeService.startService(intent);
        }
      }
      // Runs on every cache bind, so cache states are reconciled each time the screen starts.
      // activity must be set before execute because doInBackground reads the activity's fields,
      // and onStop cancels the task.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio53766.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }

  };

  /**
   * Wraps the visibility-flipping runnable. startTimeBlink posts it with the controller's interval
   * and sets blinking; stopTimeBlink removes it and forces the time visible.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {

    @Override
    public void run() {
      // Each run flips the time between VISIBLE and INVISIBLE. INVISIBLE keeps the layout
      // from shifting while it blinks.
      if (timeCurrentView != null) {
        int visibility;
        if (timeBlinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        timeCurrentView.setVisibility(visibility);
        timeBlinkVisible = !timeBlinkVisible;
      }
    }

  });

  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      // Mirrors the service position into the seek bar and time text. It reposts itself after 1000
      // ms only while the service reports playing, so the loop ends by itself once playback stops
      // or pauses.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 shows as 0:00 in the text, while the seek bar still receives the raw
          // -1.
          if (position != -1) {
            seekBar.setProgress(position);
            Radio53766.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar, the same loop is scheduled through timeCurrentView's postDelayed
          // instead.
          int position = audioService.getPosition();
          if (position != -1) {
            Radio53766.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }

  };

  @Override
  protected String getActivityTitleForAnalytics() {
    // Title and type strings that the base class uses to identify this screen for analytics.
    return getString(R.string.Radio53766_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // True when the shared helper reports the "material" setting for this context.
    return sharedPreferenceHelper.matches(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Builds share text for one item and wraps it in R.string.listening_to. The base is the title,
   * or the URL when the title is empty. A titled item gets its non-empty parts in parentheses,
   * plus its URL when shouldShowUrl is true. Example: title "News" with parts "A", "", "C" gives
   * "News (A, C)". A null item formats an empty string.
   */
  private String describeItem(AudioItem item) {
    String s;
    if (item == null) {
      s = "";
    } else {
      String s1 = item.title;
      if (s1 == null || s1.length() <= 0) {
        if (item.url == null || item.url.length() <= 0) {
          s1 = "";
        } else {
          s1 = item.url;
        }
      } else {
        String s2 = item.partOne;
        String s3 = item.partTwo;
        String s5 = item.partThree;
        // Each flag is true only for a part that is non-null and non-empty.
        boolean flag = false;
        if (s2 != null) {
          int k = s2.length();
          boolean flag1 = false;
          if (k > 0) {
            flag1 = true;
          }
          flag = flag1;
        }
        boolean flag2 = false;
        if (s3 != null) {
          int j = s3.length();
          boolean flag3 = false;
          if (j > 0) {
            flag3 = true;
          }
          flag2 = flag3;
        }
        boolean flag4 = false;
        if (s5 != null) {
          int i = s5.length();
          boolean flag5 = false;
          if (i > 0) {
            flag5 = true;
          }
          flag4 = flag5;
        }
        // The first non-empty part opens the list and later ones are prefixed with ", ", so no
        // leading separator appears. Example: parts "", "B", "C" give " (B, C)".
        if (flag || (flag2 || flag4)) {
          s1 = (new StringBuilder()).append(s1).append(" (").toString();
          if (flag) {
            s1 = (new StringBuilder()).append(s1).append(s2).toString();
            if (flag2) {
              s1 = (new StringBuilder()).append(s1).append(", ").append(s3).toString();
            }
            if (flag4) {
              s1 = (new StringBuilder()).append(s1).append(", ").append(s5).toString();
            }
          } else if (flag2) {
            s1 = (new StringBuilder()).append(s1).append(s3).toString();
            if (flag4) {
              s1 = (new StringBuilder()).append(s1).append(", ").append(s5).toString();
            }
          } else if (flag4) {
            s1 = (new StringBuilder()).append(s1).append(s5).toString();
          }
          s1 = (new StringBuilder()).append(s1).append(")").toString();
        }
        // Only titled items reach this step. Untitled ones already show their URL as the whole
        // text, so the URL is not added twice.
        if (item.shouldShowUrl()) {
          if (s1.length() > 0) {
            s1 = (new StringBuilder()).append(s1).append(" ").toString();
          }
          s1 = (new StringBuilder()).append(s1).append(item.url).toString();
        }
      }
      s = s1;
    }
    return getString(R.string.listening_to, new Object[] {
        s
    });
  }

  /**
   * Menu codes 1, 2 and 3 map to the ringtone, notification and alarm types. If storage write
   * permission is granted, the action runs now and the pending pair is cleared. Otherwise the pair
   * is kept and the menu code doubles as the permission request code, so
   * onRequestPermissionsResult can tell which type to set.
   */
  private void setAsWithPermission(int menuCode, int trackIndex) {
    pendingPermissionCode = menuCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
      switch (menuCode) {
        default:
          break;

        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
      showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Radio53766.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, pendingPermissionCode);
              return;
            default:
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              return;
          }
        }

      }, new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }

      });
    } else {
      // Direct request; the answer arrives in onRequestPermissionsResult with menuCode as its
      // request code.
      ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.WRITE_EXTERNAL_STORAGE"
      }, menuCode);
    }
  }

  /**
   * Asks the playlist manager service to load Radio53766_playlist.json, passing l as the maximum
   * age in milliseconds. onCreate passes 0 when a details dialog has to come back, and one day
   * otherwise. The receiver registered in onStart handles the manager's loaded, not-loaded,
   * expanded and error broadcasts.
   */
  private void loadPlaylistIfStale(long l) {
    Intent intent;
    intent = new Intent("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.action.LOAD", null, this, Radio53766_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILENAME", "Radio53766_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
    startService(intent);
  }

  /**
   * Clears the task fields, then posts the dialog work to uiHandler. With no stats, or the empty
   * stats object, only the item title is shown. Otherwise the title gets the stream description
   * appended, and a status block lists the online state, current and unique listeners, peak,
   * maximum and bitrate on separate lines.
   */
  private void showTrackInfoDialog(final AudioItem audioItem, final StreamStats streamStats) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null) {
      Runnable runnable = new Runnable() {

        @Override
        public final void run() {
          removeDialog(3);
          // Compared by identity with StreamStats.empty(), the value onPrepareDialog passes when
          // it skips the fetch.
          if (streamStats == null || streamStats == StreamStats.empty()) {
            infoTitle = audioItem.title;
            infoShoutcast = "";
          } else {
            String s1 = System.getProperty("line.separator");
            if (streamStats.getDescription().length() > 0) {
              infoTitle = (new StringBuilder()).append(audioItem.title).append(s1).append(s1).append(streamStats.getDescription()).toString();
            } else {
              infoTitle = audioItem.title;
            }
            // A nonzero online value selects the online string. Lines are joined with the platform
            // line separator so the block renders as separate rows.
            String s2 = (new StringBuilder()).append(getString((streamStats.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(s1).append(getString(R.string.metadata_current_listeners, new Object[] {
              Integer.valueOf(streamStats.currentListeners), Integer.valueOf(streamStats.uniqueListeners)
            })).append(s1).append(getString(R.string.metadata_peak_listeners, new Object[] {
              Integer.valueOf(streamStats.peakListeners)
            })).append(s1).append(getString(R.string.metadata_max_listeners, new Object[] {
              Integer.valueOf(streamStats.maxListeners)
            })).append(s1).append(getString(R.string.metadata_bitrate, new Object[] {
              Integer.valueOf(streamStats.bitrate)
            })).toString();
            infoShoutcast = s2;
          }
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = audioItem.description;
          // The scroll offset is reset so the new dialog opens at the top; onPrepareDialog applies
          // this value.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(audioItem.url);
        }

      };
      uiHandler.post(runnable);
    }
  }

  /**
   * Both buttons report to onClickListener, which tells them apart by BUTTON_POSITIVE and
   * BUTTON_NEGATIVE. Back or an outside touch goes to onCancelListener, so callers must clear
   * their state in both places.
   */
  private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener);
    // The cancel button reports through the same listener.
    builder.setNegativeButton(android.R.string.cancel, onClickListener);
    builder.setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Pause is shown and play hidden only when playing is true and the service is on this screen's
   * playlist; in every other case play is shown. Views are looked up lazily and kept in the
   * fields.
   */
  private void updatePlayPauseButtons(boolean playing) {
    int i;
    if (playing && isPlayingCurrentPlaylist()) {
      i = 1;
    } else {
      i = 0;
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (i != 0) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (i != 0) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean cachedFileExists(String s) {
    // True only when the cache service is bound, the name is non-empty, and the path that the
    // service resolves exists on disk.
    return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getFilePath(s)).exists();
  }

  private boolean isNewBadHtml(String s) {
    boolean flag;
    // True for a non-null URL that differs from lastBadHtml; a null URL gives false.
    if (s != null && !s.equals(lastBadHtml)) {
      flag = true;
    } else {
      flag = false;
    }
    return flag;
  }

  /**
   * Stores the pending pair and asks for confirmation. OK opens the system write-settings screen
   * for this package with request code 50, and onActivityResult resumes with setAsWithPermission
   * if the permission was granted there. Cancel clears the pair.
   */
  private void requestWriteSettingsPermission(int menuCode, int trackIndex) {
    pendingPermissionCode = menuCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev137436.app330704"));
            startActivityForResult(intent, 50);
            return;
          default:
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
            return;
        }
      }

    }, new DialogInterface.OnCancelListener() {

      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }

    });
  }

  /**
   * Hands newPlaylist to the service while keeping the service's current track. If the screen's
   * playlist differs field by field from the service's and isReplacedBy rejects newPlaylist, the
   * method returns without changes. Otherwise the current track is located in newPlaylist and made
   * current, and the service's playback state is copied onto it. The service receives newPlaylist
   * whenever the method reaches the end, including when the service had no playlist.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        Playlist current = playlist;
        int searchIndex = 0;
        boolean same = true;
        // same stays true when the screen already shares the service's object, or when every
        // listed field is equal.
        if (current != servicePlaylist) {
          if (current instanceof Playlist) {
            Playlist other = current;
            if (!ObjectUtils.equal(servicePlaylist.name, other.name) || !ObjectUtils.equal(servicePlaylist.id, other.id)
                || !ObjectUtils.equal(servicePlaylist.label, other.label) || !ObjectUtils.equal(servicePlaylist.folder, other.folder)
                || !ObjectUtils.equal(servicePlaylist.playbackOrder, other.playbackOrder) || !ObjectUtils.equal(servicePlaylist.shuffledIndices, other.shuffledIndices)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, other.repeatMode) || !ObjectUtils.equal(servicePlaylist.loadPolicy, other.loadPolicy)
                || !ObjectUtils.equal(servicePlaylist.items, other.items) || !ObjectUtils.equal(servicePlaylist.ownerClassName, other.ownerClassName)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          if (!servicePlaylist.isReplacedBy(newPlaylist)) {
            return;
          }
          // The service playlist's current index is kept when it still points at the item the
          // service is playing. Otherwise the playing item is looked up in newPlaylist, first with
          // equals and then by URL ignoring case, giving -1 if neither matches. Example: playing
          // item at 5 by URL only gives index 5.
          int index = servicePlaylist.currentIndex();
          found: {
            if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                search: {
                  if (newPlaylist.items != null && currentItem != null) {
                    int size = newPlaylist.items.size();
                    for (index = 0; index < size; index++) {
                      if (currentItem.equals(newPlaylist.items.get(index))) {
                        break search;
                      }
                    }
                  }
                  index = -1;
                }
                if (index == -1) {
                  String url = currentItem.url;
                  if (newPlaylist.items != null && url != null) {
                    int size = newPlaylist.items.size();
                    for (; searchIndex < size; searchIndex++) {
                      if (url.equalsIgnoreCase(newPlaylist.items.get(searchIndex).url)) {
                        index = searchIndex;
                        break found;
                      }
                    }
                    index = -1;
                  } else {
                    index = -1;
                  }
                }
              } else {
                index = -1;
              }
            }
          }
          // An index outside newPlaylist's range, including -1, leaves newPlaylist's current index
          // as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Empty or null text shows nothing. Otherwise the one Toast gets the new text and is shown
   * again.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * -1 asks for the color of the toolbar_theme attribute; if that attribute is missing, the base
   * keeps its previous value. toolbarColor is derived from the base through adjustColor when the
   * theme exists. The play, pause and stop icons and the title and time texts are tinted with the
   * base color.
   */
  private void applyToolbarTheme(int i) {
    if (i == -1) {
      int k = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
      if (k != 0) {
        i = ThemeUtils.readColor(ThemeUtils.getThemeFrom(this, k));
        baseToolbarColor = i;
      }
    } else {
      baseToolbarColor = i;
    }
    toolbarColor = baseToolbarColor;
    int j = ThemeUtils.findThemeAttr(this, R.attr.toolbar_theme);
    if (j != 0) {
      toolbarColor = ThemeUtils.adjustColor(ThemeUtils.getThemeFrom(this, j), baseToolbarColor);
    }
    ImageView imageview = (ImageView)findViewById(R.id.play);
    if (imageview != null) {
      imageview.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageview1 = (ImageView)findViewById(R.id.pause);
    if (imageview1 != null) {
      imageview1.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textview = (TextView)findViewById(R.id.track_title);
    if (textview != null) {
      textview.setTextColor(baseToolbarColor);
    }
    TextView textview1 = (TextView)findViewById(R.id.time_current);
    if (textview1 != null) {
      textview1.setTextColor(baseToolbarColor);
    }
    ImageView imageview2 = (ImageView)findViewById(R.id.stop);
    if (imageview2 != null) {
      imageview2.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in this order: external storage mounted, a playlist present, a valid item at
   * trackIndex, not a live stream, and for the ringtone type a device with telephony. Each failing
   * check shows its own long toast. When all pass, SetRingtoneService is started with the item,
   * the playlist folder and the type.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
              getRingtoneTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev137436.app330704.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev137436.app330704.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev137436.app330704.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
        getRingtoneTypeName(ringtoneType)
      }), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  /**
   * The service first receives this playlist so that the TRACK_INDEX carried by the play action
   * refers to it. trackTitleView is cleared so that the next refreshPlaybackUi writes the title
   * again.
   */
  private void playTrack(int index) {
    PlaylistAdapter adapter;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    adapter = (PlaylistAdapter)recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at index and the service exists. The local
    // index is still moved when it does not.
    if ((adapter != null ?
        (adapter.playlist == null ? null : adapter.playlist.getItem(index)) :
        null) != null &&
        audioService != null) {
      Intent intent;
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // When not yet bound, binding with the same intent lets onServiceConnected refresh the UI.
      // serviceStartRequested keeps onStart from issuing a second bind.
      if (!serviceBound) {
        serviceStartRequested = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }
  }

  /**
   * Records the text in statusText before showing it, so the title can be saved and compared even
   * while the view is missing.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(s);
    }
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Accepts only the three RingtoneManager types used by the menu; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int i) {
    int j;
    switch (i) {
      default:
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

      case RingtoneManager.TYPE_RINGTONE:
        j = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        j = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        j = R.string.alarm_sound;
        break;
    }
    return getString(j);
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from resources. A playlist with this screen's id, the saved playback
   * order and repeat OFF goes into the manager's static slot. The EXPAND intent then names the
   * file, title, description and type arrays and asks for a save to Radio53766_playlist.json
   * afterwards. updateRefreshItem shows menu progress, and the receiver hides it on EXPANDED or
   * ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio53766_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Radio53766/radio_playlist_330704_137436_53766";
    builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    builder.playbackOrder = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio53766_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILES_RES_ID", R.array.Radio53766_track_files);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio53766_track_titles);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio53766_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio53766_track_types);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILENAME", "Radio53766_playlist.json");
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshItem();
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist. It then scrolls
   * to the listIndex saved by savePlaybackState, or 0 when nothing was saved.
   */
  private void updateRecyclerAdapter() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending auto-play index, or else playFirstOnLoad, is used once a service exists.
      // Playback starts when the service is active, or when it is paused on a different playlist.
      // Because && binds tighter than ||, a service paused on this playlist is left alone. Either
      // way the request is cleared.
      if (playlist != null && audioService != null) {
        if (autoPlayTrackIndex >= 0) {
          boolean alreadyOnThisPlaylist = playlist.isReplacedBy(audioService.getPlaylist());
          if (audioService.isActive() || audioService.isPaused() && !alreadyOnThisPlaylist) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          playFirstOnLoad = false;
        } else if (playFirstOnLoad) {
          boolean alreadyOnThisPlaylist = playlist.isReplacedBy(audioService.getPlaylist());
          if (audioService.isActive() || audioService.isPaused() && !alreadyOnThisPlaylist) {
            playTrack(0);
          }
          playFirstOnLoad = false;
        }
      }
    }
  }

  /**
   * Applies the order to both the screen's and the service's playlist objects and stores its name
   * under PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes synchronously. A toast
   * appears only when a message is given.
   */
  private void setPlaylistMode(Playlist.PlaybackOrder playbackorder, String s) {
    if (playlist != null) {
      playlist.playbackOrder = playbackorder;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackorder;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playbackorder.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0) {
      showToast(s);
    }
  }

  /**
   * Updates the service, the local playlist and the stored REPEAT_MODE name. Menu callers pass
   * null and show no toast; the repeat indicator passes a message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatmode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatmode;
    }
    SharedPreferences sharedpreferences = getAudioPreferences();
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatmode.name());
        editor.commit();
      }
    }
    if (s != null && s.length() > 0) {
      showToast(s);
    }
  }

  private SharedPreferences getAudioPreferences() {
    // The preference file named here holds the PLAYLIST_MODE and REPEAT_MODE settings.
    return getSharedPreferences("com.mivorio.dev137436.app330704.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved choice wins; valueOf throws if the stored string is not a PlaybackOrder name.
   * Without a saved value, the playlist's order is used, then the service's, then SEQUENTIAL.
   */
  private Playlist.PlaybackOrder getPlaylistMode() {
    String saved = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.PlaybackOrder playbackorder = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
    if (playbackorder == null) {
      if (playlist != null) {
        return playlist.playbackOrder;
      }
      if (audioService != null) {
        return audioService.getPlaybackOrder();
      }
      playbackorder = Playlist.PlaybackOrder.SEQUENTIAL;
    }
    return playbackorder;
  }

  /**
   * Stores the first fully visible row as listIndex (0 when no row is fully visible), plus the
   * playlist's player state and current index. Nothing is saved until the layout manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1) {
        i = 0;
      }
      SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
      if (sharedpreferences != null) {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", i);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The service counts as playing this screen's playlist only when isReplacedBy matches the
   * service's playlist. Every service broadcast and most control updates are gated on this check.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean flag;
    if (audioService != null && playlist != null) {
      flag = playlist.isReplacedBy(audioService.getPlaylist());
    } else {
      flag = false;
    }
    return flag;
  }

  /**
   * Cancels the pending blink and forces the time visible, so stopping never leaves it hidden in
   * the middle of a blink.
   */
  private void stopTimeBlink() {
    if (blinkController != null && timeCurrentView != null) {
      BlinkController controller = blinkController;
      controller.handler.removeCallbacks(controller.runnable);
      controller.blinking = false;
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    boolean flag;
    // Settings.System.canWrite exists from Android 6.0 on; before that the permission is granted
    // at install, so the method returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      flag = Settings.System.canWrite(this);
    } else {
      flag = true;
    }
    return flag;
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    boolean flag;
    // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      flag = true;
    } else {
      flag = false;
    }
    return flag;
  }

  /**
   * Expanding the refresh item's action view shows the progress. If the menu has not been created
   * yet, progressPending is set so onCreateOptionsMenu can do this later.
   */
  private void updateRefreshItem() {
    boolean flag;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      flag = false;
    } else {
      flag = true;
    }
    progressPending = flag;
  }

  /**
   * Zeroes the seek bar and shows 0:00. The seek bar is looked up lazily and cached.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Collapses the refresh action view and drops any pending request, so a later menu creation does
   * not restart the progress.
   */
  private void hideRefreshProgress() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressPending = false;
  }

  /**
   * Acts only while the service is on this playlist. The title is written only when trackTitleView
   * is null, which playTrack and onStop arrange to force an update. When playing, the progress
   * loop starts one second later, and the play/pause buttons are updated.
   */
  private void refreshPlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        int i = audioService.getPosition();
        if (i != -1) {
          setCurrentTimeText(TimeFormatter.format(i));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes into the manager's static slot before the SAVE intent is started, so the
   * manager saves this object to Radio53766_playlist.json.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.action.SAVE", null, this, Radio53766_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.FILENAME", "Radio53766_playlist.json");
    Radio53766_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startTimeBlink() {
    if (blinkController != null) {
      BlinkController controller = blinkController;
      // Guarded by blinking, so repeated Paused events do not post the runnable twice.
      if (!controller.blinking) {
        controller.handler.postDelayed(controller.runnable, controller.interval);
        controller.blinking = true;
      }
    }
  }

  @Override
  public final void onItemClick(int i) {
    // Negative positions are ignored; any other position is played through playTrack.
    if (i < 0) {
      return;
    }
    playTrack(i);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action and the item id the track position, and onContextItemSelected
   * reads both. Group 6 is track details, 1 to 3 are the sound types and 4 is share. Each group is
   * added only when its flag allows it, and the ringtone also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationSoundAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmSoundAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected void onActivityResult(int i, int j, Intent intent) {
    // Request 50 returns from the write-settings screen. If the permission is now held and a
    // request is pending, processing continues to the storage check; otherwise the pending pair is
    // dropped.
    if (i == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
          setAsWithPermission(pendingPermissionCode, pendingTrackIndex);
        }
      } else {
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(i, j, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int i = view.getId();
    // Play resends this playlist and its current index (0 without a playlist) with PLAYER_TYPE 3,
    // so the service plays what this screen shows.
    if (i == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackIndex;
        if (playlist != null) {
          trackIndex = playlist.currentIndex();
        } else {
          trackIndex = 0;
        }
        intent.putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYER_TYPE", 3);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (i == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (i == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (i == R.id.prev) {
      // When the service is not on this playlist, previous and next only move the local index and
      // redraw the list; no playback starts.
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
        if (adapter1 != null) {
          adapter1.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (i == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (i == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the saved order and shows a toast for the
      // new state.
      if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (i == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when there is no
      // playlist.
      Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatmode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuitem) {
    int i = menuitem.getItemId();
    // An item id of -1 carries no track position and is passed to super.
    if (i != -1) {
      int j = menuitem.getGroupId();
      if (j != 6) {
        Intent intent = null;
        boolean changed = false;
        // Inside the inner switch, a plain break leaves only that switch and reaches the analytics
        // calls, while break groups skips them. Both paths end by returning true.
        groups:
        switch (j) {
          // Write-settings comes first. Without it, the settings screen is requested and the
          // action resumes in onActivityResult; with it, the storage permission check follows in
          // setAsWithPermission.
          case 1:
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                setAsWithPermission(1, i);
                return true;
              }
              requestWriteSettingsPermission(1, i);
              return true;
            }
            break;
          case 2:
            if (notificationSoundAllowed) {
              if (canWriteSettings()) {
                setAsWithPermission(2, i);
                return true;
              }
              requestWriteSettingsPermission(2, i);
              return true;
            }
            break;
          case 3:
            if (alarmSoundAllowed) {
              if (canWriteSettings()) {
                setAsWithPermission(3, i);
                return true;
              }
              requestWriteSettingsPermission(3, i);
              return true;
            }
            break;
          case 4:
            if (shareAllowed) {
              if (playlist != null) {
                AudioItem item = playlist.getItem(i);
                if (item != null) {
                  String s1 = describeItem(item);
                  // An empty description falls back to listening_to with this screen's title from
                  // activityIndex.
                  String s = s1.length() == 0
                      ? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : s1;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", s);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            switch (j) {
              // Download then play, for downloadable non-live items only. A PendingIntent for the
              // AudioService play action carries the track, playlist id, manager prefix and title,
              // plus a nested PendingIntent that reloads the playlist file. The bound cache
              // service downloads the URL with it; without one, a DOWNLOAD intent with AUTOPLAY is
              // sent instead.
              case 11: {
                if (playlist != null) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next, because
                    // PendingIntents that differ only in extras would otherwise be treated as the
                    // same one.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playTrackIntent = new Intent("com.mivorio.dev137436.app330704.audio.action.PLAY", null, this, AudioService.class);
                    playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.TRACK_INDEX", i);
                    playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                      playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_MANAGER_PREFIX", Radio53766_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                      playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio53766_PlaylistManager.createLoadIntent(this, "Radio53766_playlist.json");
                    playTrackIntent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                    if (playIntent != null) {
                      if (audioCacheService != null) {
                        audioCacheService.downloadWithIntent(item.url, false, true, playIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev137436.app330704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", item.url);
                      downloadIntent.putExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY_INTENT", playIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;
              }
              // Download only: the bound cache service is called directly, or else a DOWNLOAD
              // intent with AUTOPLAY false is sent. Live or non-downloadable items do nothing.
              case 12: {
                if (playlist != null) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null && item.isDownloadable() && !item.source.isLive()) {
                    if (audioCacheService != null) {
                      audioCacheService.download(item.url);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app330704.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.mivorio.dev137436.app330704.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;
              }
              case 13: {
                if (playlist != null && audioCacheService != null) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String url = item.url;
                    if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                      CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                      // Only QUEUED or DOWNLOADING entries can be cancelled. The CANCEL intent to
                      // FileDownloader carries the URL, the current time and the cache file name.
                      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.mivorio.dev137436.app330704.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", url);
                        cancelIntent.putExtra("com.mivorio.dev137436.app330704.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.mivorio.dev137436.app330704.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                        cacheService.startService(cancelIntent);
                        return true;
                      }
                    }
                  }
                }
                break groups;
              }
              // Groups 14 and 15 both play the selected track.
              case 14:
              case 15:
                playTrack(i);
                break;
              // Pause and stop only act when the service is on this playlist and the track is
              // playable.
              case 16: {
                if (audioService != null && playlist != null && (playlist.isReplacedBy(audioService.getPlaylist()) && playlist.isPlayable(i))) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
                }
                break groups;
              }
              case 17: {
                if (audioService != null && playlist != null && (playlist.isReplacedBy(audioService.getPlaylist()) && playlist.isPlayable(i))) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
                }
                break groups;
              }
              // Resets a track's progress. On the service's playlist, the service also resets
              // playback. In both branches the cache progress for the URL is set to 0 when the
              // cache service is bound, and the list is redrawn so the change is visible.
              case 18: {
                if (audioService != null && playlist != null) {
                  if (playlist.isReplacedBy(audioService.getPlaylist()) && playlist.isPlayable(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPlayback();
                    if (audioCacheService != null) {
                      audioCacheService.setProgress(playlist.urlAt(i), 0);
                    }
                    changed = true;
                  } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.urlAt(i), 0);
                    changed = true;
                  }
                  if (changed) {
                    RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                    if (adapter2 != null) {
                      adapter2.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;
              }
              // Deletes the cached file through the bound service, or else with a DELETE intent.
              case 19: {
                if (playlist != null) {
                  AudioItem item = playlist.getItem(i);
                  if (item != null) {
                    if (audioCacheService != null) {
                      audioCacheService.delete(item.url);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev137436.app330704.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", item.url);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break groups;
              }
              // Unknown groups go to super rather than being handled here.
              default:
                return super.onContextItemSelected(menuitem);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (playlist != null) {
        AudioItem item = playlist.getItem(i);
        if (item != null) {
          item.source.isLive();
          pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuitem);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio53766_activity_title);
    // The controls are inflated from the stub before the play, pause and stop buttons are looked
    // up, since those views only exist afterwards.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated controls keep the id from their own layout.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The RecyclerView and its layout manager must exist before updateRecyclerAdapter runs, which
    // can happen later in this method.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Matches the full class name against the package name, plus ".", plus each array entry;
    // activityIndex stays -1 when none matches.
    if (activityIndex == -1) {
      String as[] = getResources().getStringArray(R.array.activity_000_classes);
      String s2 = getClass().getName();
      String s3 = (new StringBuilder()).append(getPackageName()).append(".").toString();
      int i2 = as.length;
      int j2 = 0;
      do {
        if (j2 >= i2) {
          break;
        }
        String s4 = as[j2];
        if (s2.equals((new StringBuilder()).append(s3).append(s4).toString())) {
          activityIndex = j2;
          break;
        }
        j2++;
      } while (true);
    }
    boolean flag = false;
    boolean flag1 = false;
    // Restores the state written by onSaveInstanceState. A saved pending details item marks that
    // the playlist must load with a zero max age.
    if (bundle != null) {
      boolean flag2 = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = flag2;
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        flag = true;
      }
      infoTitle = bundle.getString("TrackInfoTitle");
      infoAlbum = bundle.getString("TrackInfoAlbum");
      infoArtist = bundle.getString("TrackInfoArtist");
      infoYear = bundle.getString("TrackInfoYear");
      infoShoutcast = bundle.getString("TrackInfoShoutcast");
      infoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      flag1 = flag;
      progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      needRefresh = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // The AutoPlayTrack extra defaults to -1, meaning no auto-play.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstOnLoad = false;

    // When the manager is idle, an expandable playlist is loaded from its file (max age 0 when a
    // details dialog must come back, else one day), while a fixed playlist is built and shown at
    // once. During a load or expand, the flags come from the bundle or are recomputed on a fresh
    // start, and an expand in progress restores the refresh progress.
    if (!Radio53766_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefresh = true;
        long l1;
        if (showingTrackInfo || flag1) {
          l1 = 0L;
        } else {
          l1 = DateUtils.DAY_IN_MILLIS;
        }
        loadPlaylistIfStale(l1);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio53766/radio_playlist_330704_137436_53766";
        Playlist.PlaylistBuilder builder1 = builder.context(this);
        builder1.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder1.playbackOrder = getPlaylistMode();
        builder1.repeatMode = Playlist.RepeatMode.OFF;
        builder1.ownerClassName = getClass().getName();
        playlist = builder1.build();
        updateRecyclerAdapter();
      }
    } else {
      if (bundle == null) {
        boolean flag6 = Playlist.isExpandable(this);
        playlistExpandable = flag6;
        needRefresh = flag6;
      }
      if (Radio53766_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // The volume keys adjust playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarTheme read the color from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int i) {
    // Dialog 2 is the details view, inflated once and kept in trackInfoView for onPrepareDialog to
    // fill. Dialog 3 is an indeterminate progress dialog whose cancel stops the running task.
    switch (i) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return (new android.support.v7.app.AlertDialog.Builder(this))
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialoginterface, int k) {
            showingTrackInfo = false;
          }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            showingTrackInfo = false;
          }

        }).create();
      case 3: {
        ProgressDialog progressdialog = new ProgressDialog(this);
        progressdialog.setMessage(getString(R.string.getting_track_info));
        progressdialog.setIndeterminate(true);
        progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialoginterface) {
            // removeDialog discards the managed dialog so the next showDialog(3) builds a new one
            // and prepares it again.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }

        });
        return progressdialog;
      }
      default:
        return super.onCreateDialog(i);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is kept only when shareAsAction is set; otherwise it is removed from the
    // menu.
    if (shareAsAction) {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null) {
        // Share is always shown in the action bar.
        menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuitem != null) {
          menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists. A progress request that arrived
    // before the menu existed is applied now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        updateRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    // Cancels the details task and drops the service reference before the activity goes away.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    boolean handled;
    switch (menuitem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first, because expanding replaces the list and
      // updateRecyclerAdapter scrolls back to the saved row.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Uses the service's current title when it has one, skipping the no-track text, and appends
      // the URL when shouldShowUrl is true. Without a service track, the local current item is
      // described. Empty text falls back to the screen title.
      case R.id.share: {
        String s = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String s1 = audioService.getCurrentTitle();
          if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
            s = getString(R.string.listening_to, new Object[] {
                s1
            });
          }
          AudioItem audioitem = audioService.getCurrentItem();
          if (audioitem != null && audioitem.shouldShowUrl()) {
            if (s.length() > 0) {
              s = (new StringBuilder()).append(s).append(" ").toString();
            }
            s = (new StringBuilder()).append(s).append(audioitem.url).toString();
          }
        } else if (playlist != null && playlist.currentIndex() != -1) {
          s = describeItem(playlist.getCurrentItem());
        }
        String text = s.length() == 0
            ? getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex)) : s;
        Intent intent2 = new Intent("android.intent.action.SEND");
        intent2.setType("text/plain");
        intent2.putExtra("android.intent.extra.TEXT", text);
        startActivity(intent2);
        handled = true;
        break;
      }
      // The shuffle items return false after applying the order, so super also receives them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(menuitem);
    }
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and playback state each time the screen leaves the foreground.
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int i, Dialog dialog) {
    super.onPrepareDialog(i, dialog);
    // Dialog 2 shows each section only when its text is non-empty. Empty ones are set to GONE,
    // so they take no space.
    if (i == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          String s;
          if (infoTitle != null && infoTitle.length() > 0) {
            s = infoTitle;
          } else {
            s = getString(R.string.track_has_no_title);
          }
          titleText.setText(s);
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (infoArtist != null && infoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(infoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (infoAlbum != null && infoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(infoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (infoYear != null && infoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(infoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (infoShoutcast != null && infoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(infoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (infoDescription != null && infoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(infoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved offset is applied in a posted runnable so that it runs after the new text
            // has been laid out.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {

                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }

              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (i == 3) {
      // The fetch starts whenever dialog 3 is prepared. Live items whose URL is not lastBadHtml go
      // to the stream metadata task, while other live items get empty stats at once. Local assets
      // are read from the app assets, and anything else is fetched from its URL by
      // RemoteTrackInfoTask.
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (isNewBadHtml(item.url)) {
            pendingTrackInfoItem = item;
            // Cancel and error both clear the task fields, then post the removal of the progress
            // dialog and a failure toast.
            ShoutcastTaskCallbacks shoutcasttaskcallbacks = new ShoutcastTaskCallbacks() {

              public final void onCancelled() {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                      removeDialog(3);
                      showToast(getString(R.string.unable_to_retrieve_track_information));
                    }

                  });
                }
              }

              public final void onError() {
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Runnable() {

                    @Override
                    public final void run() {
                      removeDialog(3);
                      showToast(getString(R.string.unable_to_retrieve_track_information));
                    }

                  });
                }
              }

              public final void onFinished(final StreamStats streamStats) {
                showTrackInfoDialog(item, streamStats);
              }

            };
            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(shoutcasttaskcallbacks);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.url });
            return;
          }
          showTrackInfoDialog(item, StreamStats.empty());
          return;
        }
        pendingTrackInfoItem = item;
        TaskCallbacks taskcallbacks = new TaskCallbacks() {

          public final void onCancelled() {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(getString(R.string.unable_to_retrieve_track_information));
                }

              });
            }
          }

          public final void onError() {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(getString(R.string.unable_to_retrieve_track_information));
                }

              });
            }
          }

          // A non-empty result fills artist, album, year and description, with its toString as the
          // title; null fields become "". An empty or null result falls back to the item's own
          // title and description.
          public final void onFinished(final TrackInfoObject trackInfoObject) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  if (trackInfoObject != null && !trackInfoObject.isEmpty()) {
                    infoTitle = trackInfoObject.toString();
                    infoArtist = trackInfoObject.artist == null ? "" : trackInfoObject.artist;
                    infoAlbum = trackInfoObject.album == null ? "" : trackInfoObject.album;
                    infoYear = trackInfoObject.year == null ? "" : trackInfoObject.year;
                    infoDescription = trackInfoObject.description == null ? "" : trackInfoObject.description;
                  } else {
                    infoTitle = item.title;
                    infoDescription = item.description == null ? "" : item.description;
                    infoAlbum = "";
                    infoArtist = "";
                    infoYear = "";
                  }
                  infoShoutcast = "";
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }

              });
            }
          }

        };
        // Local assets are opened through AssetManager.openFd, and the task reads the resulting
        // file descriptor.
        if (item.isLocalAsset()) {
          LocalTrackInfoTask localtrackinfotask = new LocalTrackInfoTask(taskcallbacks);
          trackInfoTask = localtrackinfotask;
          try {
            String url = item.url;
            String folder = playlist.folder;
            // Example: folder "radio" and url "a.mp3" open "radio/a.mp3"; a null or empty folder
            // opens the url as given.
            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
            localtrackinfotask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException ioexception) {
            ioexception.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (uiHandler != null) {
              uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(getString(R.string.unable_to_retrieve_track_information));
                }

              });
            }
            return;
          }
        }
        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(taskcallbacks);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] {
          item.url
        });
        return;
      }
      // When no item is pending, the progress dialog is closed and a failure toast is shown.
      if (uiHandler != null) {
        uiHandler.post(new Runnable() {

          @Override
          public final void run() {
            removeDialog(3);
            showToast(getString(R.string.unable_to_retrieve_track_information));
          }

        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int i, String as[], int grantResults[]) {
    // Request codes 1 to 3 are the menu codes from setAsWithPermission. Only a first result of
    // GRANTED calls setAsRingtone, and the pending pair is cleared after every code, including
    // ones passed to super.
    switch (i) {
      default:
        super.onRequestPermissionsResult(i, as, grantResults);
        break;

      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
    }
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to the screen, the manager's stored status is checked again: EXPANDED re-runs the
    // expand, and SAVED reloads the file if it is older than a day.
    if (playlistExpandable) {
      AdManager.reset();
      LoadStatus status = Radio53766_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == LoadStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The keys must match what onCreate reads, including "LastBad7Html". The pending item is
    // written only when one exists.
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is captured only while dialog 2 is showing. Otherwise no offset
    // is written, and onCreate reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        int i = view.getScrollY();
        trackInfoScrollY = i;
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", infoTitle);
    bundle.putString("TrackInfoAlbum", infoAlbum);
    bundle.putString("TrackInfoArtist", infoArtist);
    bundle.putString("TrackInfoYear", infoYear);
    bundle.putString("TrackInfoShoutcast", infoShoutcast);
    bundle.putString("TrackInfoDescription", infoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressPending);
    bundle.putBoolean("NeedRefreshAction", needRefresh);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerMode(this);
    // Binds with the START action and PLAYER_TYPE 3. The flags prevent a second bind while the
    // first is pending or connected.
    if (!serviceBound && !serviceStartRequested) {
      serviceStartRequested = true;
      Intent intent = new Intent("com.mivorio.dev137436.app330704.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app330704.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only while its field is null, and onStop unregisters
    // it and nulls the field, so the registrations pair up across start and stop.
    if (audioServiceReceiver == null) {
      IntentFilter intentfilter = new IntentFilter("com.mivorio.dev137436.app330704.broadcast.STATE_CHANGED");
      intentfilter.addAction("com.mivorio.dev137436.app330704.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentfilter.addAction("com.mivorio.dev137436.app330704.broadcast.POSITION_CHANGED");
      intentfilter.addAction("com.mivorio.dev137436.app330704.broadcast.TRACK_CHANGED");
      intentfilter.addAction("com.mivorio.dev137436.app330704.broadcast.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev137436.app330704.SetRingtoneService.RINGTONE_SET");
      intentfilter1.addAction("com.mivorio.dev137436.app330704.SetRingtoneService.ERROR");
      intentfilter1.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentfilter2.addAction("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentfilter2.addAction("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentfilter2.addAction("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentfilter2.addAction("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.ERROR");
      intentfilter2.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
      }
    }
    // Uses whatever audioService already holds, since the reference is not cleared in onStop; a
    // fresh bind refreshes again in onServiceConnected.
    refreshPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding. The sync
    // task is cancelled, both services are unbound and all three receivers are unregistered,
    // mirroring onStart.
    if (playlistExpandable && !Radio53766_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceStartRequested) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceStartRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached title and seek bar views are dropped so they are looked up again, and the next
    // refreshPlaybackUi rewrites the title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int i, int j) {
    // A first value of -1 leaves the controls background unchanged. The second value goes to
    // applyToolbarTheme, where -1 means to read the color from the theme.
    if (i != -1) {
      controlsBackgroundColor = i;
      LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearlayout != null) {
        linearlayout.setBackgroundColor(controlsBackgroundColor);
      }
    }
    applyToolbarTheme(j);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // audio_main is the layout that provides the music_controls stub, the recycler and the ad
    // container used in onCreate.
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String s = intent.getAction();
      if (!"com.mivorio.dev137436.app330704.SetRingtoneService.RINGTONE_SET".equals(s)) {
        "com.mivorio.dev137436.app330704.SetRingtoneService.ERROR".equals(s);
      }
    }

  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String s = intent.getAction();
      if ("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
        boolean pushToService = false;
        // pushToService is computed before the playlist is replaced, so it is compared against the
        // old playlist. It is true when the service has no playlist or has one matching the old
        // playlist.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isReplacedBy(playlist))) {
          pushToService = true;
        }
        Playlist.RepeatMode repeatmode = getDefaultRepeatMode();
        Playlist.PlaybackOrder playbackorder = getPlaylistMode();
        Playlist loadedPlaylist = Radio53766_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // Repeat mode is reset to OFF and playback order to the saved choice on every load.
          // Values stored in the file do not carry over.
          playlist.repeatMode = repeatmode;
          playlist.playbackOrder = playbackorder;
          syncWithServicePlaylist(playlist);
          updateRecyclerAdapter();
          // Writes the loaded playlist back to its file with the reset modes applied.
          savePlaylist();
          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
        return;
      }
      // A file that could not be loaded triggers a rebuild from the resource arrays.
      if ("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
        expandPlaylist();
        return;
      }
      // Installs the expanded playlist the same way as a load, but without saving, since the
      // expand request asked the manager to save. It also ends the refresh progress.
      if ("com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
        boolean pushToService = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isReplacedBy(playlist))) {
          pushToService = true;
        }
        Playlist.RepeatMode repeatmode1 = getDefaultRepeatMode();
        Playlist.PlaybackOrder playbackorder1 = getPlaylistMode();
        Playlist expandedPlaylist = Radio53766_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatmode1;
          playlist.playbackOrder = playbackorder1;
          syncWithServicePlaylist(playlist);
          updateRecyclerAdapter();
          if (pushToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
        return;
      }
      // Of the error statuses, only ERROR_EXPANDING changes anything visible: it stops the refresh
      // progress.
      if (!"com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
          && "com.mivorio.dev137436.app330704.Radio53766.PlaylistManager.broadcast.ERROR".equals(s)) {
        String s1 = intent.getStringExtra("com.mivorio.dev137436.app330704.PlaylistManager.extra.STATUS");
        if (s1 != null) {
          // The STATUS extra must name a LoadStatus constant exactly, because valueOf throws
          // for any other string.
          LoadStatus playliststatus = LoadStatus.valueOf(s1);
          switch (playliststatus) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service is on this screen's playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev137436.app330704.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app330704.extra.PLAYER_TYPE", 0);
        // valueOf throws on a null or unknown state string. Preparing shows the new title and the
        // pause button, stops blinking and zeroes the progress.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the progress and shows play. The title is cleared unless it already
          // shows the no-track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // Paused shows play and starts blinking the time; Playing refreshes the UI, which
          // restarts the progress loop.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // The list is redrawn after each state change so the rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      // Positions come from the SEEK_POSITION extra, defaulting to 0, and update the seek bar when
      // it exists as well as the time text.
      if ("com.mivorio.dev137436.app330704.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app330704.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev137436.app330704.extra.SEEK_POSITION", 0);
        setCurrentTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev137436.app330704.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.NOW_PLAYING_TEXT");

        String title;

        // Empty text shows the no-track string. While the service is stopped and a real title is
        // shown, the title is cleared; otherwise the new text is shown.
        if (text == null || text.length() == 0)
          title = getString(R.string.no_track);
        else
        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
          title = "";
        else
          title = text;

        setTrackTitle(title);
        return;
      }
      // ERROR places the service's message in the title; TRACK_CHANGED causes no change here.
      if (!"com.mivorio.dev137436.app330704.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev137436.app330704.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }

  }

  /**
   * Reconciles the cache service's per-URL states with storage and with what the service is
   * playing, in the background, then redraws the list if anything changed. It reads the activity's
   * fields directly, so activity must be set before execute.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio53766 activity;

    @Override
    protected final Object doInBackground(Object aobj[]) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        String s = Environment.getExternalStorageState();
        // A read-only mount counts as available, because the checks only need the files to exist.
        boolean storageAvailable = "mounted".equals(s) || "mounted_ro".equals(s);
        boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
        if (activity.audioService != null) {
          // When the service is not on this playlist, AudioItem.emptyItem() is used as the current
          // item, and no row is treated as the playing one.
          boolean isServicePlaylist = activity.playlist.isReplacedBy(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (isServicePlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.emptyItem();
          }
          int size = activity.playlist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String s1 = item.url;
              boolean isCurrent;
              // A row is current when both URLs are non-null and their normalized paths are equal,
              // ignoring case.
              if (currentItem != null && item.url != null && currentItem.url != null) {
                isCurrent = AudioItem.normalizePath(item.url).equalsIgnoreCase(AudioItem.normalizePath(currentItem.url));
              } else {
                isCurrent = false;
              }
              if (activity.audioCacheService.isAvailable(s1)) {
                CacheItem cacheitem = activity.audioCacheService.getItem(s1);
                // Pinned entries whose file is gone are unpinned. DOWNLOADED entries are pinned if
                // their file exists and reset to NONE if not; both outcomes count as a change.
                if (cacheitem.pinned) {
                  if (!(storageAvailable && activity.cachedFileExists(cacheitem.filePath))) {
                    activity.audioCacheService.setPinned(s1, false);
                    changed = true;
                  }
                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheitem.filePath)) {
                    activity.audioCacheService.setPinned(s1, true);
                  } else {
                    activity.audioCacheService.setState(s1, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cachestate = cacheitem.state;
                // Queued entries are downloaded when downloading is allowed and the item is
                // downloadable and not live. Entries marked PLAYING or STREAMING that are not the
                // service's current track are set to STOPPED.
                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLive()) {
                    activity.audioCacheService.download(item.url);
                  }
                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                    && (!isServicePlaylist || !isCurrent)) {
                  activity.audioCacheService.setState(s1, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes STREAMING, PLAYING or PAUSED from the service. A current
              // track that is neither playing nor paused is skipped, and its cache state stays as
              // it was.
              if (isServicePlaylist && isCurrent) {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setState(s1, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the service, only the pin and file checks run; playing states are not touched.
          int size = activity.playlist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String s2 = item.url;
              if (activity.audioCacheService.isAvailable(s2)) {
                CacheItem cacheitem1 = activity.audioCacheService.getItem(s2);
                if (cacheitem1.pinned) {
                  if (storageAvailable && activity.cachedFileExists(cacheitem1.filePath)) {
                    continue;
                  }
                  activity.audioCacheService.setPinned(s2, false);
                } else {
                  if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheitem1.filePath)) {
                    activity.audioCacheService.setPinned(s2, true);
                  } else {
                    activity.audioCacheService.setState(s2, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      // onPostExecute runs on the main thread. The list is redrawn only when a change was made and
      // the task was not cancelled.
      Boolean result = (Boolean)obj;
      if (!isCancelled() && result && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

  }
}
