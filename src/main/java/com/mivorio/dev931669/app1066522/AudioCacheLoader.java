/*
 * Runs on the IntentService worker thread and reports through a local broadcast whose action ends
 * in LOADED, FILE_NOT_FOUND or ERROR, carrying FILENAME back so the receiver can tell which load
 * finished.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file of the app's files and registers its map with AudioCacheService before saying LOADED.
public class AudioCacheLoader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev931669.app1066522.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		String result = "LOADED";
		try {
			// registerMap is reached only when read succeeds, so a failed load registers nothing.
			AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		final Intent done = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", fileName);
		// MERGE_AND_DELETE is passed through unchanged, false when the start intent lacks it.
		done.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
