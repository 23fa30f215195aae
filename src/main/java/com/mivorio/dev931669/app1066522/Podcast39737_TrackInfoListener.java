/*
 * Receives the metadata lookup result and shows the track-info dialog, taking title and
 * description from the item and artist, album and year from the metadata, or empty strings when
 * the result is null.
 */
package com.mivorio.dev931669.app1066522;

final class Podcast39737_TrackInfoListener implements MetadataListener
{
	final Podcast39737 podcast;
	final AudioItem item;

	Podcast39737_TrackInfoListener(Podcast39737 theActivity, AudioItem trackItem)
	{
		podcast = theActivity;
		item = trackItem;
	}

	@Override
	public final void onMetadataRetrieved(StreamMetadata updatedInfo)
	{
		podcast.removeDialog(Podcast39737.DIALOG_GETTING_TRACK_INFO);

		podcast.trackInfoTask = null;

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

		// The shoutcast field is always blanked here, and the scroll resets to the top each time
		// the dialog opens.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		podcast.showDialog(Podcast39737.DIALOG_TRACK_INFO);
	}
}
