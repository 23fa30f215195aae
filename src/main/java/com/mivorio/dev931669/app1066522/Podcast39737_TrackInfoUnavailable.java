/*
 * Closes the progress dialog and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev931669.app1066522;

import android.widget.Toast;

final class Podcast39737_TrackInfoUnavailable implements Runnable
{
	final Podcast39737 podcast;

	Podcast39737_TrackInfoUnavailable(Podcast39737 theActivity)
	{
		podcast = theActivity;
	}

	@Override
	public void run()
	{
		podcast.removeDialog(Podcast39737.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
