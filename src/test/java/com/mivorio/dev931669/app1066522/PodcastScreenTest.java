package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

// The podcast screens list their feed's episodes and drive AudioService (feed and audio from LocalServer).
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    private static final String PREFIX = "com.mivorio.dev931669.app1066522.";
    /**
     * The same enclosure URLs as in PlaylistTest.FEED, so they match the tracks the expansion
     * builds.
     */
    private static final String EP1 = PlaylistTest.AUDIO + "ep1.mp3";
    private static final String EP2 = PlaylistTest.AUDIO + "ep2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private LocalServer server;
    private AudioService audio;

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start();
        server.serve("/podcast39731.xml", "application/rss+xml", PlaylistTest.FEED);
        // Both screens expand the same feed content, each from its own path.
        server.serve("/podcast39737.xml", "application/rss+xml", PlaylistTest.FEED);
        for (String episode : new String[] {"ep1", "ep2", "ep3"}) {
            // Each episode lasts 1000 ms and prepares with no delay, so idling for 1100 ms lets a
            // playing track end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlaylistTest.AUDIO + episode + ".mp3"),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        host.bindable(PREFIX + "audio.action.START", AudioService.class);
        host.bindable(PREFIX + "AudioCache.action.START", AudioCacheService.class);
        // The test inspects this instance, the same service the screens drive through the host.
        audio = (AudioService) host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop();
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idle the looper first so the services it posts are started, then run them.
        host.runStartedServices();
    }

    private <T extends Activity> T open(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        settle();
        return screen;
    }

    private static String rowText(Activity screen, int row, int view) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row is a child index of the laid-out list, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    private void click(Activity screen, int button) {
        screen.findViewById(button).performClick();
        settle();
    }

    private void menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        settle();
    }

    // Long-presses a row and picks an entry of the context menu it shows
    private void contextMenu(Activity screen, int row, int entry) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Entries are found by their label, so a missing string resource fails in the
            // comparison.
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().equals(app.getString(entry))) {
                entries.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(entry));
    }

    private Intent nextScreen(Activity screen, Class<?> expected) {
        // getNextStartedActivity consumes the intent, so each call checks the next screen started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void theScreenExpandsItsFeedListsTheEpisodesAndPlaysTheFirst() {
        Podcast39731 screen = open(Podcast39731.class);

        // Three rows come from the five feed items, the same three tracks the expansion keeps.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Episode One", rowText(screen, 0, R.id.title));
        assertEquals("Episode Three", rowText(screen, 2, R.id.title));
        assertTrue(new File(app.getFilesDir(), "Podcast39731_playlist.json").exists());
        // Opening the screen starts playing the first episode without any click.
        assertTrue(audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
        assertEquals("Streaming", rowText(screen, 0, R.id.status));
        assertEquals("Episode One", shadowOf(audio).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void theSecondScreenOpensListsAndPlays() {
        Podcast39737 screen = open(Podcast39737.class);

        assertEquals("Episode Two", rowText(screen, 1, R.id.title));
        assertTrue(audio.isPlaying());
        assertEquals("Podcast39737/podcast_playlist_1066522_931669_39737", audio.getPlaylist().id);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsThatPlaylistFirst() throws Exception {
        open(Podcast39731.class);
        click(open(Podcast39737.class), R.id.play);
        assertEquals("Podcast39737/podcast_playlist_1066522_931669_39737", audio.getPlaylist().id);

        // As after a "Download & play": the saved Podcast39731 playlist is loaded, then its track plays
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(app);
        other.id = "Podcast39731/podcast_playlist_1066522_931669_39731";
        // Index 2 of the playlist is Episode Three, so ep3 must play once that playlist is loaded.
        Podcast39731.createPlayPendingIntent(app, other.build(), 2, "Episode Three", 1).send();
        settle();

        assertEquals(other.id, audio.getPlaylist().id);
        assertEquals(PlaylistTest.AUDIO + "ep3.mp3", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void buttonsPauseResumeSkipAndStop() {
        Podcast39731 screen = open(Podcast39731.class);

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals("Paused", rowText(screen, 0, R.id.status));
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(screen, R.id.next);
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        // After next, the row of the track that was left shows Stopped, and the new current row
        // shows Streaming.
        assertEquals("Stopped", rowText(screen, 0, R.id.status));
        assertEquals("Streaming", rowText(screen, 1, R.id.status));
        click(screen, R.id.prev);
        assertEquals(EP1, audio.getCurrentItem().uri);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());
        assertTrue(shadowOf(audio).isForegroundStopped());
        assertEquals(app.getString(R.string.no_track), audio.getNowPlayingText());
        assertEquals("Stopped", rowText(screen, 0, R.id.status));

        // The stopped episode's menu offers to play it again
        contextMenu(screen, 0, R.string.audio_context_menu_download_and_play);
        contextMenu(screen, 0, R.string.audio_context_menu_stream);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void optionsMenuGoesToTheTrackOpensPreferencesSharesAndStops() {
        Podcast39731 screen = open(Podcast39731.class);

        menu(screen, R.id.goto_current_track);
        // The first track is the current one, so the episode screen opens at index 0.
        assertEquals(0, nextScreen(screen, Podcast39731_Episode.class).getIntExtra("TRACK_INDEX", -1));
        menu(screen, R.id.preferences);
        nextScreen(screen, PodcastPreferences.class);
        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One " + EP1, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshExpandsTheFeedAgainWithTheSpinner() {
        Podcast39731 screen = open(Podcast39731.class);
        // The item is looked up before refreshing; its action view holds the spinner while the
        // refresh runs.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The services have not run yet, so the spinner is still shown.
        assertNotNull(refresh.getActionView());
        settle();

        assertNull(refresh.getActionView());
        // Two fetches: one when the screen opened and one for the refresh.
        assertEquals(2, server.requests("/podcast39731.xml"));
    }

    @Test
    public void refreshKeepsThePlayingEpisodeWhenANewOneComesOnTop() {
        Podcast39731 screen = open(Podcast39731.class);
        click(screen, R.id.next);
        // The new episode goes in front, so Episode Two moves from row 1 to row 2.
        server.serve("/podcast39731.xml", "application/rss+xml", PlaylistTest.FEED.replace("<item><title>Episode One",
                "<item><title>Episode Zero</title><enclosure url=\"" + PlaylistTest.AUDIO + "ep0.mp3\" type=\"audio/mpeg\"/></item><item><title>Episode One"));

        menu(screen, R.id.refresh);

        assertEquals("Episode Two", rowText(screen, 2, R.id.title));
        assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).isActivated());
        click(screen, R.id.next);
        // Next gives ep3 only if the current index followed Episode Two to 2; a kept index of 1
        // would lead to Episode Two instead.
        assertEquals(PlaylistTest.AUDIO + "ep3.mp3", audio.getCurrentItem().uri);
    }

    @Test
    public void repeatModesAndAFinishedTrackAdvancingOrRepeating() {
        Podcast39731 screen = open(Podcast39731.class);

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(screen, R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        // 1100 ms is past the 1000 ms duration, so ep1 ends and repeat off moves on to ep2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(EP2, audio.getCurrentItem().uri);

        // The indicator cycles from the playlist's mode: off, then one track, then all
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        // Under ONE_TRACK the ended ep2 plays again instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void tappingARowOpensItsEpisodeScreen() {
        Podcast39731 screen = open(Podcast39731.class);

        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent intent = nextScreen(screen, Podcast39731_Episode.class);
        Activity episode = Robolectric.buildActivity(Podcast39731_Episode.class, intent).setup().get();

        assertEquals("Episode Two", ((TextView) episode.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsAndSharesItsRow() {
        Podcast39731 screen = open(Podcast39731.class);

        contextMenu(screen, 1, R.string.audio_context_menu_stream);
        assertEquals(EP2, audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        // Playing for 300 ms gives a position above zero when paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        contextMenu(screen, 1, R.string.audio_context_menu_pause);
        assertTrue(audio.isPaused());
        assertTrue(audio.getPosition() > 0);
        contextMenu(screen, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, audio.getPosition());
        contextMenu(screen, 1, R.string.audio_context_menu_stop);
        assertTrue(audio.isStopped());
        contextMenu(screen, 2, R.string.audio_context_menu_share);
        // Its date can't be read: the text goes without it
        assertEquals("Listening to Episode Three (Ann Host, Test Cast) " + PlaylistTest.AUDIO + "ep3.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
