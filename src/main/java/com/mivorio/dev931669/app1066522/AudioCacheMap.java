package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache of one cache file: remote URI -> CacheItem, least recently used first. Past its capacity the least
// recently used item that is not kept is dropped, and its local file deleted.
public class AudioCacheMap {
	public interface MapDeleteListener {
		void onDeleteResult(String remoteName, String localFile, boolean result);
	}

	/**
	 * Capacity 0: each put drops every earlier item that is not kept. The item just put stays.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	// The app's files directory, set by AudioCacheService; downloads go to its audio_cache folder.
	static File storageRoot;

	public AudioCacheControl.CacheStatusListener statusListener;
	public MapDeleteListener deleteListener;

	private final int capacity;
	/**
	 * Access order: get and put move an entry to the end, so iteration starts at the least
	 * recently used. Reads like getState also reorder.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	// The item at key, added when new (which may evict another).
	private synchronized CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private synchronized void put(String key, CacheItem item) {
		items.put(key, item);
		// Walks from the least recently used end while over capacity, skipping kept items and the
		// key just put. Too many kept items leave the map above capacity. Example: capacity 2
		// holding A (kept), B, C (just put) drops B.
		for (Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator(); items.size() > capacity && it.hasNext(); ) {
			Map.Entry<String, CacheItem> eldest = it.next();
			if (eldest.getValue().keep || eldest.getKey().equals(key))
				continue;
			it.remove();
			final String path = eldest.getValue().filePath;
			// Only an existing file is deleted and reported; an item without a file simply leaves
			// the map.
			if (path != null && new File(path).exists()) {
				boolean deleted = new File(path).delete();
				// Called while this map's lock is held.
				if (deleteListener != null)
					deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
			}
		}
	}

	// Takes in the other map's items; they win over this map's.
	public synchronized void mergeFrom(AudioCacheMap other) {
		// Locks this map, then other. The CacheItem objects are shared with other, not copied, and
		// putting them can evict this map's items.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				put(entry.getKey(), entry.getValue());
		}
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int ms) {
		// Creates the item when missing, which can evict another.
		obtain(key).progress = ms;
	}

	/**
	 * Two steps, each under its own lock; the status listener is told after both.
	 */
	public void setProgressAndState(String key, int ms, CacheItem.CacheItemState state) {
		setProgress(key, ms);
		setState(key, state);
	}

	public String getDirectory() {
		// storageRoot must be set first; with a null root this is the relative path "audio_cache".
		return new File(storageRoot, "audio_cache").getPath();
	}

	public void setState(String key, CacheItem.CacheItemState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		// Called outside the lock, so a listener can call back into this map.
		if (statusListener != null)
			statusListener.onStatusChanged(key, state);
	}

	public synchronized CacheItem.CacheItemState getState(String key) {
		CacheItem item = items.get(key);
		// An unknown key reads NONE, never null.
		return item != null ? item.state : CacheItem.CacheItemState.NONE;
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// Only the item is checked, not whether the file still exists.
		return item != null && item.keep && item.filePath != null && item.filePath.length() > 0;
	}

	// The local file of the item at key; a key that is itself a local path (as the lists' sync passes) is returned as is.
	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		if (item != null)
			return item.filePath;
		// An unknown URI gives "" rather than null; a known item with no file gives null.
		return key != null && key.startsWith("/") ? key : "";
	}

	public synchronized void setKeep(String key, boolean keep) {
		obtain(key).keep = keep;
	}

	// A path in getDirectory() named after the URI's file, that no file and no other item uses.
	public synchronized String createFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		// Characters other than letters, digits, underscore, dot and hyphen become '_'. Example:
		// "ep 1.mp3" gives "ep_1.mp3".
		name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^\\w.-]", "_");
		File file = new File(getDirectory(), name);
		// Tries name, then 1_name, 2_name and so on; the key's own item does not count as a user
		// of the path.
		for (int n = 1; file.exists() || isUsed(file.getPath(), key); n++)
			file = new File(getDirectory(), n + "_" + name);
		return file.getPath();
	}

	/**
	 * The caller holds the lock (createFilePath).
	 */
	private boolean isUsed(String path, String exceptKey) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(exceptKey))
				return true;
		return false;
	}

	public synchronized void setFilePath(String key, String path) {
		obtain(key).filePath = path;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		// containsKey does not change the access order.
		return items.containsKey(key);
	}

	public synchronized String getDisplayName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.filePath != null ? new File(item.filePath).getName() : "";
	}

	// Reads a cache file of the app's files (FileNotFoundException when there is none).
	static AudioCacheMap read(Context context, String fileName) throws IOException {
		// Capacity is the current default, not the one the file was saved with.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			// Format: item count, then per item UTF key, UTF path ("" for none), keep, UTF state
			// name and int progress. It must match write. Reading in saved order rebuilds the
			// access order; past capacity, the oldest items that are not kept are evicted and
			// their files deleted.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.obtain(in.readUTF());
				String path = in.readUTF();
				item.filePath = path.length() > 0 ? path : null;
				item.keep = in.readBoolean();
				// An unknown state name throws IllegalArgumentException, which AudioCacheLoader
				// reports as ERROR.
				item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
				item.progress = in.readInt();
			}
		}
		return map;
	}

	// Writes the items, least recently used first; a download still running is written as queued.
	synchronized void write(Context context, String fileName) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath != null ? item.filePath : "");
				out.writeBoolean(item.keep);
				// A running download is saved as QUEUED, so after a reload it does not look as if
				// it were still under way.
				out.writeUTF((item.state == CacheItem.CacheItemState.DOWNLOADING ? CacheItem.CacheItemState.QUEUED : item.state).name());
				out.writeInt(item.progress);
			}
		}
	}
}
