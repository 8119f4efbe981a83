/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage as a local broadcast carrying the request's extras. onHandleIntent reads the source,
 * target and options. downloadFile resolves the target file, holds a Wi-Fi lock and hands the
 * connection to HttpDownloader, and ProgressListener turns its callbacks into progress broadcasts.
 * Cancel intents are handled on the main thread in onStartCommand, which matches them against the
 * running job's volatile sourceUri and timestamp and signals it through the shared cancelled
 * flags.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written by the worker thread for the running download and read by onStartCommand on the main
	 * thread to match cancel requests, hence volatile.
	 */
	private volatile String sourceUri;
	private volatile long timestamp;
	/**
	 * Service-wide cancel flag; onHandleIntent checks it after downloadFile returns to choose a
	 * cancelled broadcast over a downloaded one.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the latest download; its own cancelled flag is raised alongside the service's so
	 * the running transfer learns of it at its next progress callback.
	 */
	ProgressListener progressListener;
	LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Bridges HttpDownloader callbacks to progress broadcasts; totalBytes stays 0 until
	 * setTotalBytes is called.
	 */
	private final class ProgressListener implements HttpDownloader.DownloadCallback {
		private String sourceUri;
		private long totalBytes;
		private Intent originalIntent;
		boolean cancelled;

		ProgressListener(String sourceUri, Intent originalIntent) {
			this.sourceUri = sourceUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int chunkSize() {
			// Five percent of the total, but never below 2 MiB: 100 MiB gives 5 MiB chunks, while
			// 10 MiB gives 0.5 MiB, so the 2,097,152-byte floor applies.
			int chunkSize = Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
			return chunkSize;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Broadcasts stop once cancelled, and the flag is returned so HttpDownloader is told
			// of the cancel.
			if (!cancelled)
				FileDownloader.this.broadcastProgress(sourceUri, progressBytes, totalBytes, originalIntent);
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Raising both flags lets a download still running on the worker thread see that the
		// service is going away.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancels are acted on here, because onHandleIntent would only see them after the
			// running download ends.
			if (action != null && action.equals("com.mivorio.dev137436.app330704.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.mivorio.dev137436.app330704.extra.TIMESTAMP", 0);
				// a cancel request older than the current download does not apply to it
				final boolean current = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
				// A cancel without FROM_URI stops whatever is running; otherwise it must name the
				// current non-empty source and, when both carry timestamps, not predate it. For
				// example, a cancel stamped 100 is ignored while a download stamped 200 runs.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && current)) {
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel still reaches the queue through super.onStartCommand, which keeps the service's
		// start ids in order, but it was already acted on there.
		if ("com.mivorio.dev137436.app330704.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// Kept in the volatile fields so onStartCommand can match later cancels against this job;
		// OVERWRITE defaults to true when absent.
		sourceUri = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev137436.app330704.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app330704.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app330704.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app330704.extra.OVERWRITE", true);
		if (!(sourceUri == null || toPath == null)) {
			final File f = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result, so a download cut short by a cancel reports CANCELLED
			// rather than DOWNLOADED.
			if (cancelled) {
				broadcastCancelled(sourceUri, intent);
				return;
			}
			// A null result means an error broadcast was already sent.
			if (f != null)
				broadcastDownloaded(sourceUri, f.getAbsolutePath(), intent);
		} else
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
	}

	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null)
			return null;
		WifiManager.WifiLock wifiLock = null;
		File f;
		f = new File(toPath);
		if (f.isDirectory()) {
			// The file name is guessed from the source URI.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null)
				f = new File(f, filename);
			else {
				// Thrown before the try block, so it leaves onHandleIntent without an error
				// broadcast.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}
		// With overwrite false and the file already present, nothing is fetched and the existing
		// file is returned, which onHandleIntent then reports as downloaded.
		if (overwrite || !f.exists()) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference-counted, so the single release in the finally block frees it
					// however the download ends.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						// A failed acquire is only logged; the download goes on without the lock.
						e.printStackTrace();
					}
				}
				broadcastDownloading(fromUri, f.getAbsolutePath(), originalIntent);
				progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
				if (fromUri == null)
					throw new IllegalArgumentException("spec cannot be null");
				HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
				if (connection != null) {
					if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes))
						throw new FileNotFoundException("Unacceptable content-type.");
					HttpDownloader.download(connection, f, progressListener);
				}
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			} finally {
				if (wifiLock != null && wifiLock.isHeld())
					wifiLock.release();
			}
		}
		return f;
	}

	private void broadcastDownloading(String fromUri, String toPath,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastProgress(String fromUri, long progressBytes,
			long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.TOTAL_BYTES", totalBytes);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastDownloaded(String fromUri, String toPath,
			Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app330704.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies the request's extras, like the Bundle form used above, before FROM_URI and the
		// message override them.
		if (originalIntent != null)
			intent.putExtras(originalIntent);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE", errorMessage);
		broadcaster.sendBroadcast(intent);
	}
}
