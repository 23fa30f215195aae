package com.mivorio.dev931669.app1066522;

import android.widget.Toast;

final class Podcast39737Closure18 implements Runnable
{
	final Podcast39737 podcast;

	Podcast39737Closure18(Podcast39737 theActivity)
	{
		podcast = theActivity;
	}

	@Override
	public void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
