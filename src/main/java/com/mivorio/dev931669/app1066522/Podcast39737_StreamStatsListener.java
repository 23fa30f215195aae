/*
 * Relays metadata results for one track to its Podcast39737 screen. HTTP_ERROR or NOT_STATISTICS
 * failures record the uri in lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev931669.app1066522;

final class Podcast39737_StreamStatsListener implements MetadataListener
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737_StreamStatsListener(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public final void onMetadataRetrieved(StreamMetadata trackInfo)
	{
		podcast.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onFetchError(String uri, int errorCode)
	{
		if (errorCode == StreamMetadataTask.HTTP_ERROR || errorCode == StreamMetadataTask.NOT_STATISTICS)
		{
			podcast.lastBadHtml = uri;
		}
	}
}
