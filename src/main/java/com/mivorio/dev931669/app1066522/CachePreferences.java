package com.mivorio.dev931669.app1066522;

// Settings of the download cache. The app has no screen for them, so they hold the app's fixed choice.
public class CachePreferences {
	/**
	 * Each setting returns a constant true, so callers' checks for it always pass.
	 */
	public static boolean isCachingEnabled() {
		return true;
	}

	// Checks that downloads are still on disk and forgets those that are gone.
	public static boolean isCleanupEnabled() {
		return true;
	}

	// Downloads items left QUEUED when the list is synced.
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
