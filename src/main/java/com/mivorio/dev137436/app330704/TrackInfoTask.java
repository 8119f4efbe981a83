/*
 * Subclasses fetch in doInBackground and implement the three report methods. The final
 * onPostExecute and onCancelled route every outcome to exactly one of them, on the main thread.
 * readTags and release are shared helpers for the retriever: a subclass sets its data source,
 * calls readTags, and then calls release in a finally.
 */
package com.mivorio.dev137436.app330704;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info fetches. The screen keeps whichever one runs in a single field, so that
 * closing the progress dialog or the screen can cancel it. A null result means the fetch failed.
 * The callbacks run on the main thread: the result in onPostExecute, a cancel in onCancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  @Override
  protected final void onPostExecute(Result result) {
    // Subclasses signal failure only by returning null, which becomes reportError.
    if (result == null) {
      reportError();
    } else {
      reportFinished(result);
    }
  }

  @Override
  protected final void onCancelled() {
    // A cancelled task never reaches onPostExecute, so each run gets exactly one report.
    reportCancelled();
  }

  abstract void reportCancelled();

  abstract void reportError();

  abstract void reportFinished(Result result);

  /**
   * Reads the tags of the source already set on the retriever. MediaMetadataRetriever has no
   * comment tag, so the genre stands in as the description. A missing year is taken from the
   * date tag, whose first four characters are the year (as in "20080101T000000.000Z").
   */
  static TrackInfoObject readTags(MediaMetadataRetriever retriever) {
    TrackInfoObject info = new TrackInfoObject();
    info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    // The date is consulted only when the year tag is missing or empty.
    if (info.year == null || info.year.length() == 0) {
      String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
      // Only four leading digits are accepted: "20080101T000000.000Z" gives "2008", while
      // "unknown" and "99" leave the year null.
      if (date != null && date.length() >= 4 && date.substring(0, 4).matches("[0-9]{4}")) {
        info.year = date.substring(0, 4);
      }
    }
    info.description = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    return info;
  }

  static void release(MediaMetadataRetriever retriever) {
    try {
      // release declares IOException; a failed release is only logged, so it cannot replace the
      // result of a finally that calls it.
      retriever.release();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
