/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, folder and
 * type extras, picks the public folder for the type, fills a file there from the app's assets or
 * an HTTP download, registers it in MediaStore with the matching flag and sets it as the system
 * default for that type. Success, and every IOException or RuntimeException along the way, ends in
 * a local broadcast carrying the request's extras. broadcaster is set in onCreate, before any
 * intent is handled.
 */
package com.mivorio.dev137436.app330704;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * An {@link IntentService} that copies a track to the shared folder for its kind of sound, adds it
 * to the media store as that kind and makes it the default ringtone, notification sound or alarm.
 * The result is reported through local broadcasts.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * All actions and extras of the service share this prefix, so they cannot clash with other
	 * apps' names.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app330704.SetRingtoneService.";
	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	/** One of RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
	public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String BROADCAST_ERROR = PREFIX + "ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app330704.extra.ERROR_MESSAGE";

	private LocalBroadcastManager broadcaster;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, once the service has a Context, and reused for every broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type gives 0; getDirectoryType then throws, and the catch turns that into an
		// error broadcast.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
		try {
			// The type is checked here, before anything is written, so an invalid type leaves no
			// file behind.
			File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
			// The result of mkdirs is ignored; a folder that can't be made shows up as an
			// IOException on the write.
			dir.mkdirs();
			// The file takes the URL's last path segment as its name, so a URL ending in
			// tones/bell.mp3 gives bell.mp3; copyAsset overwrites a file of that name. A null item
			// fails here with a RuntimeException.
			File f = new File(dir, Uri.parse(item.url).getLastPathSegment());
			// For example, folder "podcasts" with url "a.mp3" opens the asset "podcasts/a.mp3".
			if (item.isLocalAsset()) {
				// Bundled tracks are read from assets under the playlist folder, or from the url
				// alone when there is no folder.
				copyAsset(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url, f);
			} else {
				// Asks for audio with 30 s and 60 s timeouts, in milliseconds; a null connection
				// becomes an IOException so it reaches the error broadcast.
				HttpURLConnection connection = HttpDownloader.openConnection(item.url, "audio/*", null, 30 * 1000, 60 * 1000);
				if (connection == null)
					throw new IOException(getString(R.string.error_not_downloadable, item.url));
				HttpDownloader.download(connection, f, new HttpDownloader.DownloadCallback() {
					@Override
					public int chunkSize() {
						// Transfers in chunks of 2 MiB (2,097,152 bytes).
						return 1024 * 1024 * 2;
					}

					@Override
					public boolean onProgress(long progressBytes) {
						return false;
					}

					@Override
					public void setTotalBytes(long totalBytes) {
					}
				});
			}
			// The file is registered only after it is complete, so the media store entry points at
			// the whole file.
			Uri uri = addToMediaStore(f, item.title, type);
			// The same type chose the folder and the media store flag, so all three agree.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcastRingtoneSet(intent);
		} catch (IOException | RuntimeException e) {
			// An exception such as a NullPointerException may have a null message, which is then
			// sent as is.
			e.printStackTrace();
			broadcastError(e.getMessage(), intent);
		}
	}

	/**
	 * Only 1, 2 and 4 are valid. Any other value throws IllegalArgumentException.
	 */
	private static String getDirectoryType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void copyAsset(String path, File f) throws IOException {
		// A missing asset path throws IOException here, before any output file is opened.
		InputStream in = getAssets().open(path);
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				// out is closed before in; each close sits in its own finally, so both run even
				// when the copy fails.
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private Uri addToMediaStore(File f, String title, int type) throws IOException {
		String path = f.getAbsolutePath();
		ContentValues values = new ContentValues();
		// DATA holds the absolute path, which ties the entry to the file just written.
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		// The type is guessed from the file name's extension; a name with no known extension gives
		// a null MIME type.
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(f.getName())));
		// For a valid type exactly one of the three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		// insert returns null when the row isn't added; that is turned into an IOException so the
		// caller broadcasts an error.
		if (uri == null)
			throw new IOException(getString(R.string.error_media_store_insert, f.getName()));
		return uri;
	}

	private void broadcastRingtoneSet(Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_RINGTONE_SET);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's item, folder and type travel back with the result, so a receiver can match
		// it to its request.
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		// The message is added after the copied extras.
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcaster.sendBroadcast(intent);
	}
}
