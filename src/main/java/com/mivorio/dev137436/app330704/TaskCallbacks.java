/*
 * Receives on the main thread how a track info fetch ended: its tags, an error for a null result,
 * or a cancel.
 */
package com.mivorio.dev137436.app330704;

/**
 * Told how a {@link LocalTrackInfoTask} or {@link RemoteTrackInfoTask} ended.
 */
public interface TaskCallbacks {

  void onCancelled();

  void onError();

  void onFinished(TrackInfoObject trackInfoObject);
}
