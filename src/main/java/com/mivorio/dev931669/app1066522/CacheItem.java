package com.mivorio.dev931669.app1066522;

// One entry of an AudioCacheMap: the state of a remote audio file and its local copy.
public class CacheItem {
	public enum CacheItemState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/**
	 * One shared instance with public, mutable fields, so callers must not change it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean keep;			// the local file is a downloaded copy to keep
	public String filePath;			// local file, absolute
	public CacheItemState state = CacheItemState.NONE;
	/**
	 * -1 means no position is saved.
	 */
	int progress = -1;				// saved playback position in ms

	public static CacheItem empty() {
		return EMPTY;
	}
}
