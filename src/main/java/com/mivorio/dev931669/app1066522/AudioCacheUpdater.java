/*
 * Takes the map registered for AUDIO_CACHE_FILENAME, or else reads that file, or else starts an
 * empty map, records KEY as a kept DOWNLOADED item at PATH and writes the file at once. The result
 * broadcast carries every extra of the start intent.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED: records a finished download (KEY at PATH) in another cache file than the current one, and saves it.
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.mivorio.dev931669.app1066522.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Same foreground step as AudioCacheSaver, needed on each start.
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(PREFIX + "extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (map == null) {
				try {
					// A map read here is not registered with AudioCacheService; it lives only for
					// this one write.
					map = AudioCacheMap.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A missing file starts an empty map of the default size, which the write then
					// creates.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
			// keep shields the item from eviction and, together with a non-empty path, makes
			// isDownloaded true.
			map.setKeep(key, true);
			// setState also notifies the map's statusListener, which a map read or created here
			// does not have.
			map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			map.write(this, fileName);
		} catch (IOException | RuntimeException e) {
			// Any failure, including a state name in the file that valueOf rejects, reports ERROR.
			result = "ERROR";
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the result
		final Intent done = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
