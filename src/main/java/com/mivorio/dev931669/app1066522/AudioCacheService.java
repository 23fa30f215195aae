/*
 * Keeps an in-memory cache map of remote audio items for one current cache file name, and
 * coordinates the background services that load, save, update and download cache data. Callers
 * reach it through onStartCommand actions or through the binder's public methods. Results come
 * back as local broadcasts to four inner receivers. Those receivers update the current map, the
 * set of in-flight download names and a foreground counter, then re-broadcast AudioCache events to
 * the rest of the app. A static registry keyed by cache file name keeps maps findable by name.
 * onCreate must run first, because it sets broadcastManager and registers the receivers; the
 * pendingSaveName and loadingFileName guards stop the same save or load from being started twice.
 */
package com.mivorio.dev931669.app1066522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each query method delegates to currentMap and returns a neutral default (-1, NONE, empty string,
 * false or an empty item) when currentMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Static, so registered maps outlive any single service instance within the process.
	 * registerMap creates it lazily. Entries are removed by registerMap with a null map, or by the
	 * merge-and-delete load path.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private String currentFileName = ""; // always non-null (but may be empty)
	/**
	 * Set by every status change and by each successful load; hasPendingChanges compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Only the SAVED result for the pending save name advances this. Saves that are cancelled or
	 * that fail leave it unchanged, so hasPendingChanges stays true for them.
	 */
	private long lastSaveTime;
	/**
	 * URLs with a download in flight. The set is created lazily and reset to null whenever it
	 * empties, so null means no download is tracked.
	 */
	private Set<String> downloadingNames;
	/**
	 * Number of foreground starts still waiting for a terminal download result. Each
	 * startForegroundNotification call adds one; each terminal result decrements it, and when it
	 * reaches zero or below it is clamped to 0, the cache is saved and the foreground notification
	 * is removed.
	 */
	private int activeDownloadCount;
	/**
	 * Cache file name whose plain load is running, or empty when idle. startLoader refuses a
	 * second start for the same name. It is null until onCreate sets it to empty.
	 */
	private String loadingFileName;
	/**
	 * Cache file name whose save is running, or empty when idle. startSaver refuses to start
	 * another save under the same name until a saver result for that name clears it.
	 */
	private String pendingSaveName;
	/**
	 * A load to start after the running save finishes. Each saver result starts it and then clears
	 * it, and startLoader also clears it when it starts that name directly.
	 */
	private String pendingLoadName = "";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The size argument passed to every AudioCacheMap this service constructs.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * The counter is incremented before startForeground. Every call reuses the same notification
	 * id, so only one notification is shown, while the counter records how many downloads must
	 * finish before stopForeground runs.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloadCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * When an instance is at hand, it saves directly, and only if changes are pending. Otherwise
	 * it sends SAVE_CACHE with ONLY_IF_CHANGED set and no FILENAME, so onStartCommand falls back
	 * to currentFileName and skips the save when nothing has changed.
	 */
	static void requestSave(Context c, AudioCacheService acs) {
		if (acs != null) {
			acs.saveCurrentCache();
			return;
		}
		final Intent intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.SAVE_CACHE", null, c.getApplicationContext(), AudioCacheService.class);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.ONLY_IF_CHANGED", true);
		c.startService(intent);
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, and a map for a name already
	 * present replaces the old one.
	 */
	public static void registerMap(final String audioCacheFileName, AudioCacheMap map) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0)
			return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null) {
			if (map != null)
				cacheMaps.put(audioCacheFileName, map);
			else
				cacheMaps.remove(audioCacheFileName);
		}
	}

	/**
	 * Persists a "notfound_" flag for the name in private preferences. preload reads this flag so
	 * it never asks the loader for that file again. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String audioCacheFileName) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0)
			return;
		final SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + audioCacheFileName, true);
				editor.apply();
			}
		}
	}

	/**
	 * The map is registered under the name before the saver starts, so it can be found by name
	 * through findMap. pendingSaveName is recorded so that a second request for the same name
	 * returns at the equals check. Example: two back-to-back saves of "a" start the saver once;
	 * after the saver's SAVED, CANCELLED or ERROR result for "a", a new save can start.
	 */
	private void startSaver(String audioCacheFileName, AudioCacheMap map) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0 || map == null)
			return;
		if (audioCacheFileName.equals(pendingSaveName))
			return;
		final Intent intent = new Intent(this, AudioCacheSaver.class);
		registerMap(audioCacheFileName, map);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", audioCacheFileName);
		pendingSaveName = audioCacheFileName;
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * With no map registered for the name, it builds a fresh map, optionally merges the previous
	 * one in, registers it and starts a loader to fill it from the file. With a registered map, it
	 * attaches this service's listeners and optionally merges the current map in. In both cases
	 * currentFileName changes last.
	 */
	private void switchToFile(String audioCacheFileName, boolean loadPrevious) {
		final AudioCacheMap map = findMap(audioCacheFileName);
		if (map == null) {
			final AudioCacheMap previous = currentMap;
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
			// setCurrentFile passes true only when no file was current yet, so items gathered
			// before any file was chosen carry over into the new map.
			if (loadPrevious && previous != null)
				currentMap.mergeFrom(previous);
			currentMap.statusListener = statusCallback;
			registerMap(audioCacheFileName, currentMap);
			startLoader(audioCacheFileName);
		} else {
			// A registered map may have been built elsewhere without this instance's listeners, so
			// both listeners are set before the map becomes current.
			map.deleteListener = mapDeleteListener;
			map.statusListener = statusCallback;
			// The identity check stops a map from being merged into itself.
			if (loadPrevious && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentFileName = audioCacheFileName;
	}

	/**
	 * Returns null for a null or empty name, and before any map has been registered.
	 */
	public static AudioCacheMap findMap(String audioCacheFileName) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0)
			return null;
		return cacheMaps != null ? cacheMaps.get(audioCacheFileName) : null;
	}

	/**
	 * Saves only when a status change is newer than the last confirmed save; startSaver then
	 * applies its own guards.
	 */
	private void saveCurrentCache() {
		if (hasPendingChanges()) {
			System.currentTimeMillis();
			startSaver(currentFileName, currentMap);
		}
	}

	/**
	 * Tells listeners that a requested URL is already on disk and gives its local path, so they do
	 * not wait for a download.
	 */
	private void broadcastAlreadyInCache(String remoteName, String localFile) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", remoteName);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH", localFile);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so this is false until the first status change. Example: change at
	 * 5000 and last save at 4000 gives true; a SAVED result at 6000 makes it false.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Builds the builder once, on the "audio_cache" channel that onCreate creates. Progress
	 * updates reuse it, so the text and progress set in one update remain until they are changed.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			final String contentTitle = getString(R.string.status_downloading);
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(contentTitle)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves currentMap under the given name, which may differ from currentFileName. There is no
	 * pending-change check here, unlike saveCurrentCache.
	 */
	private void saveFile(String audioCacheFileName) {
		startSaver(audioCacheFileName, currentMap);
	}

	/**
	 * Backed by an ArraySet, so adding a URL twice leaves a single entry.
	 */
	private void trackDownloading(String remoteName) {
		if (downloadingNames == null)
			downloadingNames = new ArraySet<>();
		downloadingNames.add(remoteName);
	}

	/**
	 * Turns a map's file-deletion result into a DELETED broadcast on success, or a file ERROR
	 * broadcast with a message naming the path on failure.
	 */
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
		@Override
		public final void onDeleteResult(String remoteName, String localFile, boolean result) {
			if (result)		// ok
				broadcastDeleted(remoteName, localFile);
			else	// error
				broadcastFileError(remoteName, getString(R.string.unable_to_delete_file, localFile));
		}
	};
	/**
	 * Field initializers run in textual order, so mapDeleteListener is already assigned when this
	 * map is built. statusCallback is not yet assigned at that point, which is why onCreate
	 * attaches it.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
	/**
	 * Each state change marks the cache as changed, which drives later saves. It broadcasts
	 * STATUS_CHANGE with the state's enum name and the URL, then forwards the change to
	 * statusListener if one is set.
	 */
	private AudioCacheControl.CacheStatusListener statusCallback = new AudioCacheControl.CacheStatusListener() {
		@Override
		public final void onStatusChanged(String remoteName, CacheItem.CacheItemState newState) {
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.STATUS", newState.name());
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILE", remoteName);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(remoteName, newState);
		}
	};
	private AudioCacheControl.CacheStatusListener statusListener;

	@Override
	public IBinder onBind(Intent intent) {
		// The binder wraps this instance, which is how bound clients call the public methods
		// directly.
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public final int getProgress(final String remoteName) {
		return currentMap != null ? currentMap.getProgress(remoteName) : -1;
	}

	public final void setProgress(final String remoteName, final int position) {
		if (currentMap != null)
			currentMap.setProgress(remoteName, position);
	}

	public final void setProgressAndState(final String remoteName, final int position, final CacheItem.CacheItemState state) {
		if (currentMap != null)
			currentMap.setProgressAndState(remoteName, position, state);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any receiver is registered or any broadcast is sent; every broadcast
		// helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Sets the static storage root shared by all AudioCacheMap instances to the app's private
		// files directory.
		AudioCacheMap.storageRoot = getFilesDir();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only on API 26 and later. The id matches the one the builder
		// uses, and the settings keep download progress quiet: low importance, hidden on the lock
		// screen, no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a null map or the shared EMPTY map, so the status callback is never attached to
		// that shared instance.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
		currentMap.statusListener = statusCallback;
		// Each receiver is registered only when its field is null, so no receiver is registered
		// twice on the same instance.
		if (downloadReceiver == null) {
			final IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, downloaderIntentFilter);
		}
		if (saveReceiver == null) {
			final IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				broadcastManager.registerReceiver(saveReceiver, saverIntentFilter);
				// No save can be pending for a receiver that was just registered, so the guard
				// starts cleared.
				pendingSaveName = "";
			}
		}
		if (loadReceiver == null) {
			final IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				broadcastManager.registerReceiver(loadReceiver, loaderIntentFilter);
				// Likewise, the load guard starts cleared once the loader receiver is listening.
				loadingFileName = "";
			}
		}
		if (updateReceiver == null) {
			final IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updateReceiver = new AudioCacheUpdaterReceiver();
			if (updateReceiver != null)
				broadcastManager.registerReceiver(updateReceiver, updaterIntentFilter);
		}
	}

	/**
	 * Receivers are unregistered before currentMap is set to null, so no receiver callback can see
	 * a null map.
	 */
	@Override
	public void onDestroy() {
		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (saveReceiver != null) {
			broadcastManager.unregisterReceiver(saveReceiver);
			saveReceiver = null;
			pendingSaveName = "";
		}
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loadingFileName = "";
		}
		if (updateReceiver != null) {
			broadcastManager.unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		// Must run before currentMap is cleared, because it reads the current map and file name.
		saveCurrentCache();
		if (currentMap != null) {
			// The map stays in the static registry and may outlive this service, so its listeners
			// are detached from this instance.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system
	 * does not recreate the service after killing it unless new start requests arrive.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.SAVE_CACHE")) {
			String audioFileName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
			// An empty FILENAME falls back to currentFileName. If both are empty, startSaver
			// ignores the request.
			if ((audioFileName == null || audioFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				audioFileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED, which requestSave sets, skips the save when no change is newer than
			// the last save.
			if (!onlyIfChanged || hasPendingChanges())
				saveFile(audioFileName);
		} else if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.LOAD_CACHE")) {
			String audioFileName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
			if ((audioFileName == null || audioFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				audioFileName = currentFileName;
			// startLoader drops an empty name, or one that is already loading.
			startLoader(audioFileName);
		} else if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.DOWNLOAD")) {
			// The AUTOPLAY_INTENT extra is forwarded as-is and may be null.
			startDownload(intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.mivorio.dev931669.app1066522.AudioCache.action.DELETE")) {
			deleteDownload(intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	@Override
	public final CacheItem.CacheItemState getState(final String remoteName) {
		return (currentMap != null) ? currentMap.getState(remoteName) : CacheItem.CacheItemState.NONE;
	}

	public final String getDirectory() {
		return (currentMap != null) ? currentMap.getDirectory() : "";
	}

	public final void setState(final String remoteName, final CacheItem.CacheItemState newState) {
		if (currentMap != null)
			currentMap.setState(remoteName, newState);
	}

	/**
	 * Sends the name it is given, which is not necessarily the currentFileName field.
	 */
	final void broadcastLoaded(final String currentFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", currentFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String currentFileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", currentFileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String removedRemoteName, final String removedPath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", removedRemoteName);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH", removedPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String remoteName, final String localFile) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", remoteName);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH", localFile);
		broadcastManager.sendBroadcast(intent);
	}

	// Sends an error with an empty file name to clear any message.
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, it carries both a message and the affected URL.
	 */
	final void broadcastFileError(final String remoteName, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILE", remoteName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The loader is started as a plain service. loadingFileName is recorded first so a repeat
	 * request is dropped. If the name was queued in pendingLoadName, it is cleared so the saver
	 * receivers do not start it again.
	 */
	final void startLoader(String audioCacheFileName) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0)
			return;
		else if (audioCacheFileName.equals(loadingFileName))
			return;
		final Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", audioCacheFileName);
		loadingFileName = audioCacheFileName;
		startService(intent);
		if (audioCacheFileName.equals(pendingLoadName))
			pendingLoadName = "";
	}

	/**
	 * The name must be non-null. Unless the file is flagged as not found or is already current, it
	 * asks the loader to load it in MERGE_AND_DELETE mode. The LOADED handler then merges that
	 * file's contents into the current state and deletes the file.
	 */
	public final void preload(final String audioCacheFileName) {
		if (audioCacheFileName.length() <= 0)
			return;
		boolean recorded = false;
		if (audioCacheFileName.length() > 0) {
			final SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp != null)
				recorded = sp.getBoolean("notfound_" + audioCacheFileName, false);
		}
		if (!recorded && !audioCacheFileName.equals(currentFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", audioCacheFileName);
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Example: with "a" current, a call with "b" registers and saves the map under "a", then
	 * switches to "b" without merging. With no file current, it adopts "b" and merges the existing
	 * entries in. With currentMap null, it goes straight to the switch without merging.
	 */
	public final void setCurrentFile(final String audioCacheFileName) {
		if (audioCacheFileName.length() <= 0)
			return;
		if (currentMap != null) {
			if (audioCacheFileName.equals(currentFileName)) {
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0) {
				switchToFile(audioCacheFileName, true);
				return;
			}
			// Save the current map before switching.
			registerMap(currentFileName, currentMap);
			saveFile(currentFileName);
		}
		switchToFile(audioCacheFileName, false);
	}

	/**
	 * Returns true once the item is found downloaded, even if the path is empty or the
	 * asynchronous delete later fails. On success, or when the file is already gone, the item is
	 * unmarked as kept and set back to READY.
	 */
	public final boolean deleteDownload(final String remoteName) {
		if (currentMap != null && remoteName != null && remoteName.length() > 0 && CachePreferences.isCachingEnabled() && currentMap.isDownloaded(remoteName)) {
			final String path = currentMap.getFilePath(remoteName);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					//noinspection SimplifiableIfStatement,SimpleAnonymousClass
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						@Override
						public final void onDeleteComplete(final boolean success) {
							if (success) {
								currentMap.setKeep(remoteName, false);
								currentMap.setState(remoteName, CacheItem.CacheItemState.READY);
								broadcastDeleted(remoteName, path);
							} else {
								broadcastFileError(remoteName, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					currentMap.setKeep(remoteName, false);
					currentMap.setState(remoteName, CacheItem.CacheItemState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The state change arrives later through the
	 * downloader's CANCELLED broadcast, not here.
	 */
	public final void cancelDownload(String url) {
		if (currentMap != null && url != null && url.length() > 0) {
			final CacheItem.CacheItemState state = currentMap.getState(url);
			if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev931669.app1066522.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev931669.app1066522.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Never overwrites, and passes no autoplay intent.
	 */
	public final boolean downloadIfNeeded(String url, boolean autoPlay) {
		return startDownload(url, false, autoPlay, null);
	}

	/**
	 * Returns true if the URL is already tracked, if it is already on disk (it is marked READY and
	 * ALREADY_IN_CACHE is broadcast), or if a download was started. Returns false for a null map,
	 * an empty URL, or caching turned off. An item flagged downloaded whose file is missing falls
	 * through to a new download.
	 */
	public final boolean startDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
		if (isDownloading(url))
			return true;

		if (currentMap != null && url != null && url.length() > 0) {
			if (!overwrite && currentMap.isDownloaded(url)) {
				final String path = currentMap.getFilePath(url);
				if (new File(path).exists()) {
					currentMap.setState(url, CacheItem.CacheItemState.READY);
					broadcastAlreadyInCache(url, path);
					return true;
				}
			}
			if (CachePreferences.isCachingEnabled()) {
				currentMap.setState(url, CacheItem.CacheItemState.QUEUED);
				// The cache directory is created before the downloader writes into it; mkdirs
				// returns false when it already exists, and that result is not needed.
				new File(currentMap.getDirectory()).mkdirs();
				{
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", url);
					// The new path is stored in the map first and then read back for the extra, so
					// the map and the downloader agree on the target file.
					String path = currentMap.createFilePath(url);
					currentMap.setFilePath(url, path);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH", currentMap.getFilePath(url));
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoPlayIntent != null)
						intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT", autoPlayIntent);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.OVERWRITE", false);
					// Tells the downloader that text/html is not acceptable as content for this
					// request.
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev931669.app1066522.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					// Each started download adds one to activeDownloadCount; the matching terminal
					// broadcast removes it.
					startForegroundNotification(getNotificationBuilder().setContentText("").build());
					startService(intent);
					// Tracking after the start lets a repeat startDownload for the same URL return
					// early.
					trackDownloading(url);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False for a null URL, and whenever no download is tracked.
	 */
	public final boolean isDownloading(final String url) {
		return downloadingNames != null && url != null && downloadingNames.contains(url);
	}

	public final CacheItem getItem(final String remoteName) {
		return (currentMap != null) ? currentMap.getItem(remoteName) : CacheItem.empty();
	}

	public final boolean isCached(final String remoteName) {
		return (currentMap != null) && currentMap.isCached(remoteName);
	}

	public final boolean isDownloaded(final String remoteName) {
		return (currentMap != null) && currentMap.isDownloaded(remoteName);
	}

	public final String getFilePath(final String remoteName) {
		return (currentMap != null) ? currentMap.getFilePath(remoteName) : "";
	}

	public final String getDisplayName(final String remoteName) {
		return (currentMap != null) ? currentMap.getDisplayName(remoteName) : "";
	}

	public final void setKeep(final String remoteName, boolean val) {
		if (currentMap != null)
			currentMap.setKeep(remoteName, val);
	}

	/**
	 * A downloader broadcast applies to the current map when its AUDIO_CACHE_FILENAME equals
	 * currentFileName, or when the URL is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String afn = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.AUDIO_CACHE_FILENAME");
			final boolean myFile = afn != null && afn.equals(currentFileName);
			// This test stands apart from the else-if chain below, but the actions are distinct,
			// so at most one branch handles any broadcast.
			if ("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String url = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
				// currentMap is non-null here because onDestroy unregisters this receiver before
				// clearing the map.
				if (url != null && url.length() > 0 && (myFile || currentMap.isCached(url))) {
					final String localPath = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH");
					currentMap.setState(url, CacheItem.CacheItemState.DOWNLOADING);
					// Also tracks downloads reported for this cache that this instance did not
					// start; the set ignores a URL already present.
					trackDownloading(url);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH", localPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
				if (url != null && url.length() > 0 && (myFile || currentMap.isCached(url))) {
					final String path = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH");
					// A finished download is kept and marked DOWNLOADED before any autoplay or
					// listener broadcast.
					currentMap.setKeep(url, true);
					currentMap.setState(url, CacheItem.CacheItemState.DOWNLOADED);
					// A cancelled pending intent is ignored, so autoplay simply does not happen.
					if (intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the URL leaves the set, because isDownloading reads that
					// set.
					boolean decrementCount = myFile || isDownloading(url);
					if (downloadingNames != null) {
						downloadingNames.remove(url);
						if (downloadingNames.isEmpty())
							downloadingNames = null;
					}
					broadcastDownloaded(url, path);
					if (decrementCount) {
						--activeDownloadCount;
						// Example: with one active download the count goes 1 to 0, so the cache is
						// saved and the notification is removed. A stray result with the count
						// already 0 goes to -1, is clamped back to 0, and triggers another save
						// and stop.
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
				// This runs independently of the branch above, so a URL cached here but downloaded
				// for another file is both updated here and forwarded.
				if (!myFile) {
					// Downloaded for another cache file: let the updater record it there.
					final String path = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH");
					AudioCacheService acs = AudioCacheService.this;
					if (afn != null && afn.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
						final Intent i = new Intent("com.mivorio.dev931669.app1066522.AudioCacheUpdater.action.SET_DOWNLOADED", null, acs.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							i.putExtras(intent.getExtras());
						i.putExtra("com.mivorio.dev931669.app1066522.extra.AUDIO_CACHE_FILENAME", afn);
						i.putExtra("com.mivorio.dev931669.app1066522.extra.KEY", url);
						i.putExtra("com.mivorio.dev931669.app1066522.extra.PATH", path);
						ContextCompat.startForegroundService(acs, i);
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
				if (url != null && url.length() > 0 && (myFile || currentMap.isCached(url))) {
					// Byte counts are cast to int for the progress bar.
					final long progress = intent.getLongExtra("com.mivorio.dev931669.app1066522.extra.PROGRESS_BYTES", 0);
					final long max = intent.getLongExtra("com.mivorio.dev931669.app1066522.extra.TOTAL_BYTES", 0);
					final String localPath = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.TO_PATH");
					String message = "";
					// The notification text is the name after the last slash, or after the last
					// backslash if there is no slash. Example: "dir/abc.mp3" shows "abc.mp3".
					if (localPath != null) {
						int ichSlash = localPath.lastIndexOf('/');
						if (ichSlash < 0)
							ichSlash = localPath.lastIndexOf('\\');
						message = ichSlash >= 0 ? localPath.substring(ichSlash + 1) : localPath;
					}
					final Notification notification =
							getNotificationBuilder()
									.setContentText(message)
									.setProgress((int) max, (int) progress, false)
									.build();
					// Reusing the foreground notification id updates the existing notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
				if (url != null && url.length() > 0 && (myFile || currentMap.isCached(url))) {
					// Marks the item CANCELLED; the counter and set are adjusted only for
					// downloads of this cache or ones still tracked.
					currentMap.setState(url, CacheItem.CacheItemState.CANCELLED);

					if (myFile || isDownloading(url)) {
						if (downloadingNames != null) {
							downloadingNames.remove(url);
							if (downloadingNames.isEmpty())
								downloadingNames = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
				if (url != null && url.length() > 0 && (myFile || currentMap.isCached(url))) {
					// A non-empty message is re-broadcast without a FILE extra; otherwise
					// broadcastError sends an error with an empty FILE.
					currentMap.setState(url, CacheItem.CacheItemState.ERROR);
					final String errorMessage = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE", errorMessage);
						broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();

					if (myFile || isDownloading(url)) {
						if (downloadingNames != null) {
							downloadingNames.remove(url);
							if (downloadingNames.isEmpty())
								downloadingNames = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the save named in pendingSaveName count. All three results clear that guard
	 * and start any queued load, but only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					lastSaveTime = System.currentTimeMillis();
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev931669.app1066522.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					pendingSaveName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastCancelled(filename);
					pendingSaveName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveName)) {
					broadcastError();
					pendingSaveName = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}

	}

	/**
	 * Handles results of the SET_DOWNLOADED requests forwarded by the downloader receiver. A
	 * tracked URL also releases its share of the foreground counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String remoteName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.KEY");
				if (remoteName != null && remoteName.length() > 0) {
					final String localPath = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.PATH");
					// Autoplay is sent here because the original download broadcast was for
					// another cache file.
					if (intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", false)) {
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(remoteName)) {
						if (downloadingNames != null) {
							downloadingNames.remove(remoteName);
							if (downloadingNames.isEmpty())
								downloadingNames = null;
						}
						broadcastDownloaded(remoteName, localPath);
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						// An untracked URL is still announced as downloaded, but the counter is
						// left unchanged.
						broadcastDownloaded(remoteName, localPath);
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates only release tracking and the counter; no broadcast
				// goes out.
				final String remoteName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.KEY");
				if (remoteName != null && remoteName.length() > 0) {
					if (isDownloading(remoteName)) {
						if (downloadingNames != null) {
							downloadingNames.remove(remoteName);
							if (downloadingNames.isEmpty())
								downloadingNames = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String remoteName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.KEY");
				if (remoteName != null && remoteName.length() > 0) {
					if (isDownloading(remoteName)) {
						if (downloadingNames != null) {
							downloadingNames.remove(remoteName);
							if (downloadingNames.isEmpty())
								downloadingNames = null;
						}
						--activeDownloadCount;
						if (activeDownloadCount <= 0) {
							activeDownloadCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Distinguishes plain loads of the current file from merge-and-delete loads requested by
	 * preload, using the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Example: with "a" current, preload("b") loads "b". The map registered under
					// "b" receives the entries of "a"'s map, becomes current and is registered
					// under "a". The file "b" is deleted, flagged not found and dropped from the
					// registry, so preload never loads it again.
					if (intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.MERGE_AND_DELETE", false)) {
						// Merge the current map into the loaded one, then delete the loaded file.
						boolean loaded = false;
						AudioCacheMap loadedCacheMap = null;
						// Nothing happens unless the file differs from the current one and a map
						// is registered under its name.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
							final AudioCacheMap map = findMap(filename);
							if (map != null) {
								loadedCacheMap = map;
								if (loadedCacheMap != null) {
									loadedCacheMap.deleteListener = mapDeleteListener;
									loadedCacheMap.statusListener = statusCallback;
									if (loadedCacheMap != currentMap && currentMap != null)
										loadedCacheMap.mergeFrom(currentMap);
									currentMap = loadedCacheMap;
									registerMap(currentFileName, currentMap);
								}
								// Resolves the cache file by name inside the app's private files
								// directory.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									//noinspection SimpleAnonymousClass,SimplifiableIfStatement
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public final void onDeleteComplete(final boolean success) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								loaded = true;
							}
						}
						if (loaded) {
							// Marks a change so the next save writes the merged map under the
							// current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// Applied only if the file is still current; a result for a file switched
						// away from is ignored. switchToFile finds the map registered under the
						// name and merges the current map into it before making it current.
						if (filename != null && filename.equals(currentFileName)) {
							switchToFile(filename, true);
							if (filename.equals(pendingLoadName))
								pendingLoadName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				// Only the load that is running is reported as cancelled.
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				// In merge mode a missing file is flagged, so preload skips it from then on; for
				// the running plain load it is reported as an error instead.
				if (intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivorio.dev931669.app1066522.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored, since no caller waits on them.
				if (!intent.getBooleanExtra("com.mivorio.dev931669.app1066522.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each receiver field is non-null from onCreate until onDestroy, which is what the
	 * registration guards test.
	 */
	private AudioCacheLoaderReceiver loadReceiver;
	/**
	 * Package-visible and set in onCreate; every broadcast helper and receiver registration goes
	 * through it.
	 */
	LocalBroadcastManager broadcastManager;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheUpdaterReceiver updateReceiver;
}
