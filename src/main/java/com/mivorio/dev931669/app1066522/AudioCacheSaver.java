/*
 * Runs on the IntentService worker thread in the foreground and broadcasts SAVED, CANCELLED when
 * no map is registered under the name, or ERROR when writing fails.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map AudioCacheService registered for FILENAME to that file of the app's files.
public class AudioCacheSaver extends IntentService {
	private static final String PREFIX = "com.mivorio.dev931669.app1066522.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	// Started with startForegroundService: each start must put the service in the foreground.
	static void enterForeground(Service service) {
		// Uses the audio_cache channel and a system sync icon; AudioCacheUpdater calls this too.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Done before the superclass queues the intent, so every start enters the foreground, even
		// one arriving while an earlier intent is still handled.
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(fileName);
		String result = "SAVED";
		// With no registered map nothing is written and the file stays as it was.
		if (map == null) {
			result = "CANCELLED";
		} else {
			try {
				// write is synchronized on the map, so synchronized changes from other threads
				// wait until the file is written.
				map.write(this, fileName);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		final Intent done = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(PREFIX + "extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
