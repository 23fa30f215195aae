package com.mivorio.dev931669.app1066522;

final class Podcast39737Closure17 implements Runnable
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737Closure17(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Podcast39737.access$4700(podcast);
		Podcast39737.access$4900(podcast);

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		Podcast39737.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
