package com.mivorio.dev931669.app1066522;

// Read-only view of the audio cache that the episode lists use for their rows.
public interface AudioCacheControl {
	// Saved playback position in ms, -1 if unknown.
	int getProgress(String remoteName);

	CacheItem.CacheItemState getState(String remoteName);

	/**
	 * AudioCacheMap calls this outside its lock, on the thread that set the state.
	 */
	interface CacheStatusListener {
		void onStatusChanged(String remoteName, CacheItem.CacheItemState newState);
	}
}
