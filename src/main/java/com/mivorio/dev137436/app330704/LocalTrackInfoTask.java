/*
 * doInBackground hands the asset's descriptor to a MediaMetadataRetriever and returns what
 * readTags makes of it, or null when the source cannot be read. It always releases the retriever
 * and closes the descriptor. The report methods pass each outcome on to the TaskCallbacks given at
 * construction.
 */
package com.mivorio.dev137436.app330704;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset's file descriptor, which it closes when done.
 */
public class LocalTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfoObject> {

  private final TaskCallbacks callbacks;

  public LocalTrackInfoTask(TaskCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected TrackInfoObject doInBackground(AssetFileDescriptor... fds) {
    // At least one descriptor must be passed; only the first is read and any further arguments are
    // ignored.
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The offset and length pick out this asset's bytes inside the shared file that the
      // descriptor points into.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return readTags(retriever);
    } catch (RuntimeException e) {
      // setDataSource throws IllegalArgumentException or RuntimeException for a file it can't read.
      e.printStackTrace();
      return null;
    } finally {
      // Runs on success and failure alike, after the return value is computed.
      release(retriever);
      try {
        fd.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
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
