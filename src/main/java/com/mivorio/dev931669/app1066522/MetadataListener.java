package com.mivorio.dev931669.app1066522;

// Receives the result of a MetadataTask on the UI thread.
public interface MetadataListener {
	/**
	 * Receives only non-null results. Errors go to onFetchError, which does nothing unless it is
	 * overridden.
	 */
	void onMetadataRetrieved(StreamMetadata metadata);

	// The source at uri could not be read (code: see StreamMetadataTask).
	default void onFetchError(String uri, int code) {
	}
}
