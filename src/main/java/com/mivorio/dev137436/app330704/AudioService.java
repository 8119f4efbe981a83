/*
 * Plays playlist items as a service that is both started and bound. Bound screens read its state,
 * and action intents arrive through onStartCommand. Each track gets a fresh MediaPlayer that is
 * prepared asynchronously, and the player's prepared, completion and error callbacks either
 * advance through the Playlist or stop. The state field is mirrored into playlist.playerState and
 * broadcast on every change. A PLAY for a playlist the service does not hold is parked in the
 * pending fields until the playlist manager calls onPlaylistLoaded. The service is in the
 * foreground only while playing and stops itself once it is stopped, unbound and not waiting.
 */
package com.mivorio.dev137436.app330704;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a {@link Playlist} with a MediaPlayer and reports every change through local
 * broadcasts. Screens bind it for its state and send it the actions below with startService.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Receivers get these as names in EXTRA_STATE, so renaming a constant changes what they see.
   */
  public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
  }

  //------------------------
  //Actions, broadcasts, extras
  //------------------------
  private static final String PACKAGE_PREFIX = "com.mivorio.dev137436.app330704.";
  static final String ACTION_START = PACKAGE_PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PACKAGE_PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PACKAGE_PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PACKAGE_PREFIX + "audio.action.STOP";
  static final String ACTION_PREV = PACKAGE_PREFIX + "audio.action.PREV";
  static final String ACTION_NEXT = PACKAGE_PREFIX + "audio.action.NEXT";

  /**
   * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so they never leave the app.
   */
  static final String BROADCAST_STATE_CHANGED = PACKAGE_PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PACKAGE_PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PACKAGE_PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

  static final String EXTRA_TRACK_INDEX = PACKAGE_PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PACKAGE_PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_TITLE = PACKAGE_PREFIX + "extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PACKAGE_PREFIX + "extra.STATE";
  static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_SEEK_POSITION = PACKAGE_PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_ERROR_MESSAGE = PACKAGE_PREFIX + "extra.ERROR_MESSAGE";

  private static final String CHANNEL_ID = "audio_playback";
  /**
   * One id for every foreground call, so each new track replaces the same notification.
   */
  private static final int NOTIFICATION_ID = 53766;

  /**
   * The running instance, so the playlist manager's static callbacks can reach it. Set in
   * onCreate and cleared in onDestroy.
   */
  private static AudioService instance;

  /**
   * Chosen by the screen that plays through this service, and sent back in STATE_CHANGED.
   */
  public int playerType;

  /**
   * Work from the playlist manager's thread is posted here, so all playback changes run on the
   * main thread. The MediaPlayer is created on that thread as well.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LocalBroadcastManager broadcaster;
  private NotificationManager notificationManager;
  /**
   * A new player is made for each track. The callbacks compare against this field to ignore events
   * from a player already released.
   */
  MediaPlayer player;
  /**
   * True from onPrepared until releasePlayer. Tells resume whether it can start at once or must
   * wait for preparation.
   */
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  private AudioItem currentItem;
  /**
   * Cleared in onUnbind and set in onBind and onRebind. stopIfIdle reads it.
   */
  private boolean bound;

  /**
   * A PLAY for a playlist this service does not hold waits here until onPlaylistLoaded hands the
   * playlist over. setAutoPlay(false) drops the wait.
   */
  private boolean autoPlay;
  private String pendingPlaylistId;
  /**
   * -1 means no request is waiting.
   */
  private int pendingTrackIndex = -1;
  private String pendingTitle;

  //----------------
  //Public interface
  //----------------
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null) {
      // A newly set playlist takes the current state, so it never shows a stale one.
      playlist.playerState = state;
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
    // Turning auto-play off discards the waiting request entirely.
    if (!autoPlay) {
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
      pendingTitle = null;
    }
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREV;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  /**
   * True while a track is under way: being prepared or playing.
   */
  public boolean isActive() {
    return state == PlaybackState.Preparing || state == PlaybackState.Playing;
  }

  /**
   * True when the current track comes over the network (a live stream or a remote file) rather
   * than from the app's assets.
   */
  public boolean isStreaming() {
    // An item with a null source also counts as streaming, because it is not a local asset.
    return currentItem != null && !currentItem.isLocalAsset();
  }

  public boolean hasCurrentTrack() {
    return currentItem != null;
  }

  /**
   * The current item's title, or its url when it has none. While a PLAY waits for its playlist,
   * the title sent with it. Empty when there is no track.
   */
  public String getCurrentTitle() {
    if (currentItem != null) {
      if (currentItem.title != null && currentItem.title.length() > 0) {
        return currentItem.title;
      }
      return currentItem.url != null ? currentItem.url : "";
    }
    return pendingTitle != null ? pendingTitle : "";
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  /**
   * The playing or paused position in milliseconds, or -1 when no track is ready.
   */
  public int getPosition() {
    // A player still preparing gives -1 even though it exists.
    if (player != null && prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      return player.getCurrentPosition();
    }
    return -1;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.PlaybackOrder getPlaybackOrder() {
    return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
  }

  /**
   * Stops and releases the player and forgets the current track, so nothing holds its source.
   */
  public void resetPlayback() {
    // stop() already broadcasts Stopped and position 0. Only the now-playing text is left to
    // clear.
    stop();
    currentItem = null;
    broadcastNowPlayingText("");
  }

  /**
   * Called by the playlist manager, on its worker thread, when it has read a playlist. A PLAY that
   * waits for that playlist is carried out on the main thread.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    // The instance is read once into a local, so a concurrent onDestroy clearing the field cannot
    // cause a null between the check and the post.
    final AudioService service = instance;
    if (service != null && loaded != null) {
      service.handler.post(new Runnable() {

        @Override
        public void run() {
          service.playPending(loaded);
        }

      });
    }
  }

  /**
   * As onPlaylistLoaded, for a playlist built from the station arrays.
   */
  static void onPlaylistExpanded(Playlist expanded) {
    onPlaylistLoaded(expanded);
  }

  //--------------------------------
  //Service lifecycle and IPC events
  //--------------------------------
  @Override
  public void onCreate() {
    super.onCreate();
    // The static callbacks find the service through this field.
    instance = this;
    broadcaster = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android 8.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createNotificationChannel();
    }
  }

  @Override
  public void onDestroy() {
    // Releasing the player frees its source and wake lock before the service goes.
    releasePlayer();
    stopForeground(true);
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    bound = true;
    return new ServiceBinder<>(this);
  }

  @Override
  public void onRebind(Intent intent) {
    bound = true;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bound = false;
    // Unbinding while stopped ends the service unless a PLAY is waiting for its playlist.
    stopIfIdle();
    // True makes later binds call onRebind, which sets bound again.
    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_NOT_STICKY is always returned, so the system does not recreate the service with a null
    // intent. If a null arrives anyway, it is ignored.
    if (intent == null) {
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    // A request without the extra keeps the previous player type.
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    if (ACTION_PLAY.equals(action)) {
      handlePlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREV.equals(action)) {
      if (playlist != null) {
        int index = playlist.previous();
        // An invalid index leaves the current playback untouched.
        if (playlist.isValidIndex(index)) {
          play(index);
        }
      }
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null) {
        // The playlist decides what MANUAL means. An invalid result stops playback.
        playNextOrStop(playlist.advance(Playlist.AdvanceReason.MANUAL));
      }
    }
    // START only binds: nothing to do.
    return START_NOT_STICKY;
  }

  //-------------------
  //MediaPlayer events
  //-------------------
  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Events from a player that has already been replaced are ignored.
    if (mediaPlayer != player) {
      return;
    }
    prepared = true;
    // A pause while preparing leaves the player ready but silent until the next PLAY.
    if (state == PlaybackState.Preparing) {
      startPlayer();
    }
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    if (mediaPlayer != player) {
      return;
    }
    if (playlist != null) {
      // The playlist decides repeat and order on TRACK_ENDED. An invalid index stops playback.
      playNextOrStop(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    if (mediaPlayer == player) {
      // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
      // afterwards.
      fail(getString(R.string.playback_error_unable_to_play, getCurrentTitle()));
    }
    return true;
  }

  //-----------------------
  //Playback private helpers
  //-----------------------
  /**
   * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID, or of the held playlist when no id is
   * given. A playlist the service does not hold is asked for with PLAYLIST_LOAD_INTENT. A PLAY for
   * the paused track resumes it, and one for the track already under way leaves it playing.
   */
  private void handlePlay(Intent intent) {
    // Without the extra, the held playlist's current index is used, or 0 when no playlist is held.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // Any id other than the held playlist's sends the request down the loading path, even if a
    // track is playing.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent == null) {
        fail(getString(R.string.playback_error_no_playlist));
        return;
      }
      // autoPlay is set before send, so stopIfIdle keeps the service alive while the playlist is
      // loading.
      autoPlay = true;
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      pendingTitle = intent.getStringExtra(EXTRA_TITLE);
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        setAutoPlay(false);
        fail(getString(R.string.playback_error_no_playlist));
      }
      // The current track, if any, keeps playing until playPending switches to the loaded
      // playlist.
      return;
    }
    if (playlist == null || playlist.size() == 0) {
      fail(getString(R.string.playback_error_no_playlist));
      return;
    }
    if (!playlist.isValidIndex(index)) {
      // An out-of-range index falls back to the first item.
      index = 0;
    }
    // Comparison uses AudioItem equality over all its fields, not the index, so the same item at
    // another index also counts as already current.
    if (player != null && currentItem != null && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
      if (state == PlaybackState.Paused) {
        resume();
        return;
      }
      if (isActive()) {
        // Re-sending the unchanged state gives the requesting screen a STATE_CHANGED that carries
        // the current playerType.
        setState(state);
        return;
      }
    }
    play(index);
  }

  /**
   * A playlist with no items, such as one whose expansion has not filled it yet, leaves the request
   * waiting.
   */
  private void playPending(Playlist loaded) {
    // A playlist with another id is ignored, and the request keeps waiting.
    if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.size() > 0) {
      // The index is read first, because setAutoPlay(false) resets it to -1.
      int index = pendingTrackIndex;
      setAutoPlay(false);
      setPlaylist(loaded);
      play(loaded.isValidIndex(index) ? index : 0);
    }
  }

  private void playNextOrStop(int index) {
    if (playlist != null && playlist.isValidIndex(index)) {
      play(index);
    } else {
      stop();
    }
  }

  /**
   * Starts preparing item index of the playlist: a bundled file from the assets under the
   * playlist's folder, anything else from its url.
   */
  private void play(int index) {
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      fail(getString(R.string.playback_error_no_track));
      return;
    }
    // The old player is released before the index moves, so its callbacks can no longer affect the
    // new track.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = item;
    // Receivers see TRACK_CHANGED first, then the new now-playing text, then STATE_CHANGED with
    // Preparing.
    Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
    trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
    broadcast(trackChanged);
    broadcastNowPlayingText(getCurrentTitle());
    setState(PlaybackState.Preparing);

    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    // Holds a partial wake lock while playing, which needs the WAKE_LOCK permission.
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isLocalAsset()) {
        String folder = playlist.folder;
        // With folder "jazz" and url "a.mp3" the asset path is "jazz/a.mp3". A null or empty
        // folder gives "a.mp3".
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
        // openFd throws FileNotFoundException for an asset stored compressed. That lands in the
        // catch below as an unplayable track.
        AssetFileDescriptor afd = getAssets().openFd(path);
        try {
          player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
          // The descriptor can be closed once setDataSource has returned.
          afd.close();
        }
      } else {
        player.setDataSource(item.url);
      }
      // Returns at once. onPrepared or onError follows later on the main thread.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      fail(getString(R.string.playback_error_unable_to_play, getCurrentTitle()));
    }
  }

  private void startPlayer() {
    player.start();
    setState(PlaybackState.Playing);
    broadcastPosition(player.getCurrentPosition());
    // Going to the foreground on each start rebuilds the notification with the current title.
    startForeground(NOTIFICATION_ID, buildNotification());
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      // Only a playing player is paused. In other states the player may not be ready for pause().
      player.pause();
      setState(PlaybackState.Paused);
      broadcastPosition(player.getCurrentPosition());
      // The notification stays, but the service may now be stopped by the system.
      stopForeground(false);
    } else if (state == PlaybackState.Preparing) {
      // Only the state changes here. onPrepared then sees Paused and leaves the player silent.
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    if (prepared) {
      startPlayer();
    } else {
      // Back to Preparing, so the pending onPrepared starts playback.
      setState(PlaybackState.Preparing);
    }
  }

  private void stop() {
    releasePlayer();
    // Avoids a second Stopped broadcast, but position 0 is always sent.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
    broadcastPosition(0);
    stopForeground(true);
    stopIfIdle();
  }

  /**
   * Stops and reports message as an ERROR, after the Stopped state so the message is what stays
   * on screen.
   */
  private void fail(String message) {
    releasePlayer();
    // Stopped is always broadcast here, even when already stopped, so the ERROR that follows is
    // the last message.
    setState(PlaybackState.Stopped);
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcast(intent);
    stopForeground(true);
    stopIfIdle();
  }

  private void releasePlayer() {
    if (player != null) {
      // Reset before release, and the field is cleared so no later call reaches a released player.
      player.reset();
      player.release();
      player = null;
    }
    prepared = false;
  }

  /**
   * Nothing plays and nobody is bound or waiting for a playlist: the service is not needed.
   */
  private void stopIfIdle() {
    // autoPlay counts as in use, so a PLAY still waiting for its playlist is never stopped here.
    if (!bound && !autoPlay && state == PlaybackState.Stopped) {
      stopSelf();
    }
  }

  //------------------
  //Broadcasts to the UI
  //------------------
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // Keeps the playlist's copy of the state in step with the service.
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    // Screens use the player type to tell whether a state change concerns them.
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
  }

  private void broadcastNowPlayingText(String text) {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
    broadcast(intent);
  }

  private void broadcastPosition(int position) {
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, position);
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcaster.sendBroadcast(intent);
  }

  //------------
  //Notification
  //------------
  @TargetApi(Build.VERSION_CODES.O)
  private void createNotificationChannel() {
    // Low importance: the playing track is shown without sound or vibration.
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
        getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
    channel.setShowBadge(false);
    channel.enableLights(false);
    channel.enableVibration(false);
    notificationManager.createNotificationChannel(channel);
  }

  /**
   * Tapping it opens the screen that owns the playlist, or the radio screen, with the
   * fromNotification extra.
   */
  private Notification buildNotification() {
    Intent intent = new Intent();
    String owner = playlist != null ? playlist.ownerClassName : null;
    intent.setClassName(this, owner != null && owner.length() > 0 ? owner : getPackageName() + ".Radio53766");
    intent.putExtra("fromNotification", true);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its target
    // and extras each time the notification is built.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    // An ongoing notification cannot be swiped away while playing. After a pause,
    // stopForeground(false) keeps it shown.
    return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
        .setContentTitle(getCurrentTitle())
        .setContentText(getString(R.string.playback_notification_playing))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentIntent(contentIntent)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }
}
