/*
 * Handles one ringtone request per intent on the worker thread. onHandleIntent picks the shared
 * folder from the type and builds the MediaStore columns. From Android 10 on, the media store
 * creates the file and the bytes are copied into it; on older versions the service writes the file
 * itself and registers its path. The new entry then becomes the default sound. open chooses where
 * the bytes come from and copy streams them. Any IOException or runtime error turns the result
 * into ERROR, and the outcome goes out as a local broadcast named PREFIX plus RINGTONE_SET or
 * ERROR.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Copies a track (asset, downloaded copy, local file or remote file) to the shared Ringtones, Notifications or Alarms
// folder, registers it in the MediaStore and makes it the default sound of RINGTONE_TYPE.
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.mivorio.dev931669.app1066522.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means ringtone; any value other than alarm or notification also goes to
		// the Ringtones folder.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			final String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			// Only the last path segment is kept, e.g. "sounds/bell.mp3" gives "bell.mp3", used as
			// the file name and the display name.
			final String name = new File(Uri.parse(item.uri).getPath()).getName();
			// Guessed from the extension; when nothing matches, the MIME type falls back to
			// audio/mpeg below.
			final String mimeType = URLConnection.guessContentTypeFromName(name);
			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// For an alarm, notification or ringtone type, exactly one of these three flags is
			// true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the shared folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null uri skips the copy and is reported as ERROR by the check below.
				if (uri != null)
					try (InputStream in = open(item, folder)) {
						copy(in, getContentResolver().openOutputStream(uri));
					}
			} else {
				// Before Android 10 the file goes straight into the public folder; mkdirs creates
				// the folder when it is missing, and if that fails FileOutputStream throws.
				final File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
				file.getParentFile().mkdirs();
				try (InputStream in = open(item, folder)) {
					copy(in, new FileOutputStream(file));
				}
				// DATA carries the absolute path, so the media store row points at the file just
				// written.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri == null)
				throw new IOException("not added to the media store");
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		// Sent on every path, after the catch has set ERROR when something failed.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Closes both streams when done, even when the caller also holds them; copies in 16 KB chunks.
	 */
	private static void copy(InputStream from, OutputStream to) throws IOException {
		try (InputStream in = from; OutputStream out = to) {
			final byte[] buffer = new byte[16384];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
	}

	/**
	 * Sources are tried in order: an asset (under folder when folder is non-empty), a finished
	 * download in the audio cache, a local file path, then a network stream. Example: asset
	 * "bell.mp3" with folder "tones" opens "tones/bell.mp3".
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		final AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
		// findMap may give null, and then the cache is skipped.
		if (cache != null && cache.isDownloaded(item.uri))
			return new FileInputStream(cache.getFilePath(item.uri));
		if (item.isLocalFile())
			return new FileInputStream(Uri.parse(item.uri).getPath());
		return new URL(item.uri).openStream();
	}
}
