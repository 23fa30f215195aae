package com.mivorio.dev931669.app1066522;

import android.os.AsyncTask;

// Reads metadata in the background and hands it to the listener; a task that returns null reports errorUri/errorCode.
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
	private final MetadataListener listener;
	/**
	 * The subclass sets these in the background before returning null, and onPostExecute reads
	 * them on the UI thread.
	 */
	String errorUri;
	int errorCode;

	MetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null)
			listener.onMetadataRetrieved(metadata);
		else
			listener.onFetchError(errorUri, errorCode);
	}
}
