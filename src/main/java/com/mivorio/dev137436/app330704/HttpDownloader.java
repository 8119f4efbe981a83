/*
 * Opens HTTP connections, screens answers by content type and streams a body into a file. A caller
 * opens a connection with openConnection, may check it with hasUnacceptableContentType, then hands
 * it to download. download reads the body, reports progress through DownloadCallback, and always
 * closes the stream and disconnects before it puts the file in place.
 */
package com.mivorio.dev137436.app330704;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Plain HttpURLConnection helpers for fetching a URL into a file.
 */
public class HttpDownloader {

  /**
   * Told the total size before the transfer starts, then the bytes received so far each time
   * another chunkSize bytes have arrived and once more at the end. Returning true from onProgress
   * cancels the download.
   */
  public interface DownloadCallback {
    int chunkSize();

    boolean onProgress(long progressBytes);

    void setTotalBytes(long totalBytes);
  }

  /**
   * Returns null when the URL is not an http(s) one. acceptHeader and userAgent are sent only when
   * not null. The connection is not yet connected.
   */
  public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
      int connectTimeout, int readTimeout) throws IOException {
    URLConnection connection = new URL(url).openConnection();
    // A non-http URL, such as a file: one, opens another URLConnection type and yields null rather
    // than a failed cast; text that is not a URL makes new URL throw MalformedURLException, an
    // IOException.
    if (!(connection instanceof HttpURLConnection)) {
      return null;
    }
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    if (acceptHeader != null) {
      connection.setRequestProperty("Accept", acceptHeader);
    }
    if (userAgent != null) {
      connection.setRequestProperty("User-Agent", userAgent);
    }
    return (HttpURLConnection) connection;
  }

  /**
   * True when the answer's content type, without its parameters, is one of the given types
   * (compared ignoring case). An answer without a content type is acceptable.
   */
  public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
    String contentType = connection.getContentType();
    if (contentType == null) {
      return false;
    }
    // Example: "text/html; charset=UTF-8" is cut to "text/html" before the comparison.
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0) {
      contentType = contentType.substring(0, semicolon);
    }
    contentType = contentType.trim();
    for (String type : unacceptableTypes) {
      if (contentType.equalsIgnoreCase(type)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the answer's body to a ".part" file beside the target and renames it to the target
   * when complete, so a failed or cancelled transfer never leaves a partial file under the
   * target's name (nor replaces an existing one). A cancelled download returns without the file.
   */
  public static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
    // Example: a target song.mp3 is written first as song.mp3.part.
    File partFile = new File(file.getPath() + ".part");
    boolean complete = false;
    try {
      InputStream in = connection.getInputStream();
      try {
        // An unknown length is reported as 0.
        callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
        // A chunk size of 0 or less is raised to 1, so progress is then reported after every read.
        long chunkSize = Math.max(callback.chunkSize(), 1);
        long nextReport = chunkSize;
        long progressBytes = 0;
        OutputStream out = new FileOutputStream(partFile);
        try {
          byte[] buffer = new byte[16 * 1024];
          int count;
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            progressBytes += count;
            // Worked example: with chunkSize 100000 and full 16384-byte reads, the first report
            // comes at 114688 bytes after seven reads, and the next is due at 214688, so reports
            // are at least chunkSize apart but do not fall on exact multiples.
            if (progressBytes >= nextReport) {
              nextReport = progressBytes + chunkSize;
              if (callback.onProgress(progressBytes)) {
                // Returning here runs the finally blocks: the output and input close, the
                // connection disconnects and, because complete is still false, the part file is
                // deleted.
                return;
              }
            }
          }
        } finally {
          out.close();
        }
        // This last report always follows the loop, even when the final chunk was just reported,
        // so the callback sees the full count and can still cancel before the rename.
        if (callback.onProgress(progressBytes)) {
          return;
        }
      } finally {
        in.close();
        // Disconnect follows close on every path, including an exception from the stream or the
        // callback.
        connection.disconnect();
      }
      // && binds tighter than ||: a target that exists but cannot be deleted throws without trying
      // the rename; otherwise a failed rename throws.
      if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
        throw new IOException("Unable to write " + file.getPath());
      }
      complete = true;
    } finally {
      // Any exit before this point, whether an exception, a cancel or a failed rename, removes the
      // partial file.
      if (!complete) {
        partFile.delete();
      }
    }
  }
}
