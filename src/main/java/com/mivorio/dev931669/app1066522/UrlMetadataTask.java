/*
 * Reads an audio file's tags with MediaMetadataRetriever on the task's background thread; tags
 * copies four keys into a new StreamMetadata and is package-visible.
 */
package com.mivorio.dev931669.app1066522;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

// Reads the title, artist, album and year tags of an audio file at a URL; empty fields when none can be read.
public class UrlMetadataTask extends MetadataTask<String> {
	public UrlMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An empty header map is passed; any runtime failure to open or read the source gives
			// a StreamMetadata with an empty title rather than null.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return tags(retriever);
		} catch (RuntimeException e) {
			return new StreamMetadata();
		} finally {
			try {
				// release runs on every path, and its IOException is dropped.
				retriever.release();
			} catch (IOException e) {
			}
		}
	}

	static StreamMetadata tags(MediaMetadataRetriever retriever) {
		final StreamMetadata metadata = new StreamMetadata();
		final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		// The title is never null, unlike artist, album and year, which stay null when the tag is
		// absent.
		metadata.title = title != null ? title : "";
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return metadata;
	}
}
