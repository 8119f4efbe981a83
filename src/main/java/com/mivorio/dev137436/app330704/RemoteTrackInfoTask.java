/*
 * Reads a remote file's tags on the background thread with a MediaMetadataRetriever and returns
 * them, or null on failure; TrackInfoTask turns that result into a TaskCallbacks call on the main
 * thread.
 */
package com.mivorio.dev137436.app330704;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfoObject> {

  private final TaskCallbacks callbacks;

  public RemoteTrackInfoTask(TaskCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected TrackInfoObject doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first URL is read, and the empty header map adds no request headers.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws IllegalArgumentException or RuntimeException for a URL it can't read.
      e.printStackTrace();
      return null;
    } finally {
      // Runs on every path, after readTags has finished or after the failure, so the retriever is
      // always released.
      release(retriever);
    }
  }

  @Override
  void reportCancelled() {
    callbacks.onCancelled();
  }

  @Override
  void reportError() {
    callbacks.onError();
  }

  @Override
  void reportFinished(TrackInfoObject trackInfoObject) {
    callbacks.onFinished(trackInfoObject);
  }
}
