/*
 * Shows one episode from the current playlist of a podcast screen's manager, picked by the index
 * in the starting intent. getPlaylist is the only source of tracks, so a subclass that overrides
 * it and the title serves another screen with the same layout and logic. The other overrides give
 * the base activity its toolbar and analytics title, parent screens and layout.
 */
package com.mivorio.dev931669.app1066522;

import android.os.Bundle;
import android.widget.TextView;

// One episode of the Podcast39731 screen: the title, date and description of TRACK_INDEX in the screen's playlist
public class Podcast39731_Episode extends MivorioActivity {

    /**
     * Static, so one policy object is shared by every instance and subclass.
     */
    private static MivorioActivity.ActivityPolicy parentChecker = new ActivityPolicy();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(getActivityTitleForAnalytics());

        Playlist playlist = getPlaylist();
        // No playlist, a missing TRACK_INDEX (defaulting to -1) or an out-of-range index each give
        // null, and the views then keep their layout defaults.
        AudioItem item = playlist != null ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item != null) {
            ((TextView) findViewById(R.id.title)).setText(item.title);
            ((TextView) findViewById(R.id.date)).setText(PodcastListAdapter.formatDate(this, item.date));
            ((TextView) findViewById(R.id.description)).setText(item.description);
        }
    }

    // The playlist the list screen handed over before starting this one
    protected Playlist getPlaylist() {
        return Podcast39731_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39731_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }
}
