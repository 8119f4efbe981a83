/*
 * Loading, expanding and saving each have an in-progress state and end states; a renamed constant
 * no longer matches a status already stored.
 */
package com.mivorio.dev137436.app330704;

/**
 * The status of Radio53766_PlaylistManager's latest task, kept in its shared preferences by name.
 */
public enum LoadStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
