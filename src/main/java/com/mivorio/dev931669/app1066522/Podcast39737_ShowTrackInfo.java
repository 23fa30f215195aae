/*
 * Runs as a Runnable that replaces the progress dialog with the track-info dialog, filling the
 * activity's fields from the item's title and description and blanking artist, album, year and
 * shoutcast.
 */
package com.mivorio.dev931669.app1066522;

final class Podcast39737_ShowTrackInfo implements Runnable
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737_ShowTrackInfo(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public void run()
	{
		podcast.removeDialog(Podcast39737.DIALOG_GETTING_TRACK_INFO);
		// Clearing the task and item marks the lookup as finished.
		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast39737.DIALOG_TRACK_INFO);
	}
}
