/*
 * Runs in the background on the byte range an asset descriptor covers, reads the tags through
 * UrlMetadataTask.tags and hands back a StreamMetadata.
 */
package com.mivorio.dev931669.app1066522;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

// Reads the tags of an asset (as UrlMetadataTask does for a URL), then closes its descriptor.
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length matter because an asset descriptor can point into a larger file
			// rather than a whole file.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return UrlMetadataTask.tags(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot read yields an empty StreamMetadata instead of an
			// exception.
			return new StreamMetadata();
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
			}
		}
	}
}
