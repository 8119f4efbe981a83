/*
 * Works on a background thread. It derives the statistics URL from the stream URL, opens it with a
 * browser-like user agent, reads at most 64 KiB of text and parses it. Any failure gives null,
 * which TrackInfoTask reports as onError; the outcome goes to ShoutcastTaskCallbacks. parse is
 * static and needs no network, so it also works on a page string alone.
 */
package com.mivorio.dev137436.app330704;

import android.os.Build;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the statistics page 7.html from a live stream's server (the stream URL's host and
 * port) and parses it into {@link StreamStats}. The page's body is one comma-separated line:
 * current listeners, status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate and the song title, which may itself hold commas.
 */
public class ShoutcastMetadataTask extends TrackInfoTask<String, StreamStats> {

  private static final int CONNECT_TIMEOUT = 15 * 1000;
  private static final int READ_TIMEOUT = 15 * 1000;
  /** The page is one short line; anything longer is not a statistics page. */
  private static final int MAX_PAGE_BYTES = 64 * 1024;

  private final ShoutcastTaskCallbacks callbacks;

  public ShoutcastMetadataTask(ShoutcastTaskCallbacks callbacks) {
    this.callbacks = callbacks;
  }

  @Override
  protected StreamStats doInBackground(String... urls) {
    HttpURLConnection connection = null;
    try {
      URL stream = new URL(urls[0]);
      URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
      // The server answers a player with the stream itself; it sends the page to a browser.
      connection = HttpDownloader.openConnection(page.toString(), null,
          "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ")", CONNECT_TIMEOUT, READ_TIMEOUT);
      // A missing connection or any status other than 200 gives null without reading the body.
      if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        return null;
      }
      InputStream in = connection.getInputStream();
      try {
        // The stream is closed here, before the outer finally disconnects the connection.
        return parse(read(in));
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // A malformed stream URL also lands here, since MalformedURLException is an IOException.
      e.printStackTrace();
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  private String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    // The cancel flag is checked before each read, so a cancelled task stops early; a cancelled
    // AsyncTask gets onCancelled instead of onPostExecute.
    while (!isCancelled() && (n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
      // The check runs after each write, so up to 64 KiB plus one 4096-byte buffer can be held
      // before the read gives up.
      if (out.size() > MAX_PAGE_BYTES) {
        throw new IOException("Statistics page too long");
      }
    }
    return out.toString("UTF-8");
  }

  /**
   * Null when the page has fewer than six fields or a field that should be a number isn't one.
   */
  static StreamStats parse(String page) {
    // Without a body tag the whole page is parsed.
    String body = page;
    String lower = page.toLowerCase(Locale.US);
    int start = lower.indexOf("<body");
    if (start >= 0) {
      // Moves start past the tag's '>'; if there is none, indexOf gives -1 and start becomes 0, so
      // the text is taken from the page's beginning.
      start = lower.indexOf('>', start) + 1;
      int end = lower.indexOf("</body", start);
      // The lower-case copy is only searched, and its indices cut the original page, so the title
      // keeps its case.
      body = end >= 0 ? page.substring(start, end) : page.substring(start);
    }
    // Drops any tags and decodes entities such as &amp; in the song title.
    String line = Html.fromHtml(body).toString().trim();
    // A limit of 7 keeps commas in the title; for example, "12,1,40,100,30,128,Artist, Song" gives
    // the title "Artist, Song".
    String[] fields = line.split(",", 7);
    // Exactly six fields are accepted, with "" as the title.
    if (fields.length < 6) {
      return null;
    }
    try {
      // The page's field order matches the constructor's parameter order: current, status, peak,
      // max, unique, bitrate.
      return new StreamStats(number(fields[0]), number(fields[1]), number(fields[2]), number(fields[3]), number(fields[4]), number(fields[5]),
          fields.length > 6 ? fields[6].trim() : "");
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static int number(String field) {
    // Surrounding spaces are allowed, so " 12 " gives 12; any other non-digit throws
    // NumberFormatException, which parse turns into null.
    return Integer.parseInt(field.trim());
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
  void reportFinished(StreamStats streamStats) {
    callbacks.onFinished(streamStats);
  }
}
