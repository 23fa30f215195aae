package com.mivorio.dev931669.app1066522;

final class Podcast39737Closure16 implements MetadataListener
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737Closure16(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public final void onMetadataRetrieved(StreamMetadata updatedInfo)
	{
		podcast.removeDialog(3);

		Podcast39737.access$4700(podcast);

		podcast.trackInfoTitle = item.title;

		if (updatedInfo != null)
		{
			podcast.trackInfoArtist = updatedInfo.getArtist();
			podcast.trackInfoAlbum = updatedInfo.getAlbum();
			podcast.trackInfoYear = updatedInfo.getYear();
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast39737.access$4500(podcast);
		podcast.showingTrackInfo = true;
		Podcast39737.access$4900(podcast);
		podcast.showDialog(2);
	}
}
