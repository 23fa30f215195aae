package com.mivorio.dev931669.app1066522;

// One episode of the Podcast39737 screen (the same screen as Podcast39731_Episode over its own playlist)
public class Podcast39737_Episode extends Podcast39731_Episode {

    @Override
    protected Playlist getPlaylist() {
        // Only the playlist and the title differ; the layout and parent checks come from
        // Podcast39731_Episode.
        return Podcast39737_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39737_activity_title);
    }
}
