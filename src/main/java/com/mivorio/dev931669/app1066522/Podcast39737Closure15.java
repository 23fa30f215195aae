package com.mivorio.dev931669.app1066522;

final class Podcast39737Closure15 implements MetadataListener
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737Closure15(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public final void onMetadataRetrieved(StreamMetadata trackInfo)
	{
		Podcast39737.access$2700(podcast, item, trackInfo);
	}

	@Override
	public final void onFetchError(String html, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
			podcast.lastBadHtml = html;
		}
	}
}
