/*
 * Deletes the given paths on a background thread and hands one pass-or-fail result to the listener
 * on the main thread.
 */
package com.mivorio.dev137436.app330704;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files on a background thread and tells the listener, on the main thread, whether all
 * of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

  public interface Listener {
    void onDeleted(boolean deleted);
  }

  private final Listener listener;

  public FileDeleter(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      File file = new File(path);
      // A path that no longer exists counts as deleted; with no paths at all the result stays
      // true.
      if (file.exists() && !file.delete()) {
        deleted = false;
      }
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    // A null listener is allowed; the result is then dropped.
    if (listener != null) {
      listener.onDeleted(deleted);
    }
  }
}
