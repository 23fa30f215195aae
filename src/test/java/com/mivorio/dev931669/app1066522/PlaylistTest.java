package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Podcast playlists built from the feed (PlaylistExpander), saved and loaded by the PlaylistManager.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Shared with PodcastScreenTest, which registers media info for these same URLs, so changing
     * this base breaks both test classes.
     */
    static final String AUDIO = "http://feeds.example.com/audio/";
    // Three audio episodes (the third with a date that can't be read); a video enclosure and an item without enclosure are not tracks
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Test Cast</title><link>http://example.com/</link><description>All about tests</description>"
            + "<itunes:author>Ann Host</itunes:author><image><url>http://example.com/logo.png</url><title>Logo</title></image>"
            + "<item><title>Episode One</title><description>&lt;p&gt;The &lt;b&gt;first&lt;/b&gt; show&lt;/p&gt;</description>"
            + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"" + AUDIO + "ep1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Trailer</title><enclosure url=\"http://feeds.example.com/trailer.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Episode Two</title><itunes:author>Guest</itunes:author><enclosure url=\"" + AUDIO + "ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes</title><description>No audio</description></item>"
            + "<item><title>Episode Three</title><pubDate>sometime next week</pubDate><enclosure url=\"" + AUDIO + "ep3.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    /**
     * The manager's actions, broadcasts and extras all start with this package prefix.
     */
    private static final String PREFIX = "com.mivorio.dev931669.app1066522.";
    /**
     * Actions take "action." and broadcasts take "broadcast." after this prefix, as built in setUp
     * and run.
     */
    private static final String MANAGER_PREFIX = PREFIX + "Podcast39731.PlaylistManager.";
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * The file is looked for under getFilesDir: it must exist after a saving expand and must be
     * absent after a failed one.
     */
    private static final String FILE = "Podcast39731_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver and cleared by run, so index 0 is always the first broadcast of the
     * latest job.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private LocalServer server;

    @Before
    public void setUp() throws IOException {
        server = LocalServer.start();
        IntentFilter filter = new IntentFilter();
        // These five broadcasts are the ways a job can end; run fails if none of them arrives.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER_PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach the receiver only when the main looper is idled, which run does
        // after the job.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs one PlaylistManager job and returns the broadcast it ended with
    private Intent run(String action, String... extras) {
        // The action and the explicit component together pick the manager and the job it runs.
        Intent intent = new Intent(MANAGER_PREFIX + "action." + action, null, app, Podcast39731_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        if (action.equals("EXPAND")) {
            // EXPAND needs a current playlist; its id is kept by the expansion, which is why the
            // expanded playlist reads "Podcast39731/test".
            Playlist.PlaylistBuilder placeholder = new Playlist.PlaylistBuilder(app);
            placeholder.id = "Podcast39731/test";
            Podcast39731_PlaylistManager.setCurrentPlaylist(placeholder.build());
            // These arrays list the entries to expand and their types; the "podcast" entry is
            // fetched from the local server.
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39731_track_files);
            intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39731_track_titles);
            intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39731_track_descriptions);
            intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39731_track_types);
            // Without this flag the expansion would not write the file or leave the status at
            // SAVED.
            intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        if (action.equals("LOAD")) {
            // One day: a saved playlist older than this loads as STALE instead of LOADED.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        }
        broadcasts.clear();
        // handleIntent runs the job on the test thread, so the job has finished before the looper
        // is idled.
        Robolectric.buildIntentService(Podcast39731_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if the job ended without any of the registered
        // broadcasts.
        return broadcasts.get(0);
    }

    @Test
    public void expandTurnsTheFeedsAudioEnclosuresIntoThePlaylistAndSavesIt() {
        // The path must be served before expanding; an unserved feed makes the expansion fail, as
        // anUnreachableFeedIsAnExpansionError shows.
        server.serve("/podcast39731.xml", "application/rss+xml", FEED);

        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED", run("EXPAND").getAction());

        Playlist playlist = Podcast39731_PlaylistManager.getCurrentPlaylist();
        assertEquals("Podcast39731/test", playlist.id);
        // Five items give three tracks: the video enclosure and the item without an enclosure are
        // dropped.
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals(AUDIO + "ep1.mp3", first.uri);
        assertEquals("Episode One", first.title);
        // The escaped HTML "<p>The <b>first</b> show</p>" loses its tags and becomes "The first
        // show".
        assertEquals("The first show", first.description);
        // The date is kept as the raw pubDate text, not reformatted.
        assertEquals("Tue, 02 Jan 2024 10:00:00 GMT", first.date);
        // The channel's itunes:author applies to items that have no author of their own; item
        // two's "Guest" overrides it.
        assertEquals("Ann Host", first.artist);
        assertEquals("Test Cast", first.album);
        assertFalse(first.streamInfo.isLive());
        assertEquals("Guest", playlist.getItem(1).artist);
        // Episode Three stays in the playlist even though its date can't be read.
        assertEquals(AUDIO + "ep3.mp3", playlist.getUri(2));
        assertEquals("http://example.com/logo.png", playlist.image);
        assertEquals("All about tests", playlist.annotation);
        assertEquals(PlaylistStatus.SAVED, Podcast39731_PlaylistManager.getStatus(app));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadGivesTheSavedTracksWhenFreshAndNothingWhenStaleOrMissing() {
        // No file has been saved yet, so the load reports NOT_FOUND.
        Intent missing = run("LOAD");
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        server.serve("/podcast39731.xml", "application/rss+xml", FEED);
        run("EXPAND");
        Playlist expanded = Podcast39731_PlaylistManager.getCurrentPlaylist();

        // Loaded within a day of the expansion, so the playlist is fresh.
        Intent fresh = run("LOAD");
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED", fresh.getAction());
        assertEquals("Podcast39731/test", fresh.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Podcast39731_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getUri(i), loaded.getUri(i));
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).date, loaded.getItem(i).date);
        }

        // Saving keeps the time of the expansion, so a playlist expanded two days ago stays stale
        loaded.timestamp = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        // SAVE writes the current playlist, which is the loaded object whose timestamp was just
        // moved back.
        run("SAVE");
        Intent stale = run("LOAD");
        // Two days is older than the one-day MAX_AGE set by run, so the load is refused as STALE.
        assertEquals(MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anUnreachableFeedIsAnExpansionError() {
        // Nothing is served at the feed path, so the fetch fails.
        Intent error = run("EXPAND");
        assertEquals(MANAGER_PREFIX + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void expanderReadsRssAndAtomAndKeepsOtherEntries() {
        server.serve("/rss.xml", "application/rss+xml", FEED);
        server.serve("/atom.xml", "application/atom+xml", "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Atom Cast</title>"
                + "<author><name>Bo</name></author><entry><title>Atom One</title><updated>2024-01-03T10:00:00Z</updated>"
                + "<summary>Short</summary><link rel=\"enclosure\" type=\"audio/mpeg\" href=\"" + AUDIO + "a1.mp3\"/></entry></feed>");
        // The five entries give 3 + 0 + 1 + 1 + 1 = 6 tracks: three RSS episodes, none from the
        // missing feed, one Atom entry, one stream and one plain file.
        String[] files = {"http://feeds.example.com/rss.xml", "http://feeds.example.com/missing.xml",
                "http://feeds.example.com/atom.xml", "http://radio.example.com/live", AUDIO + "single.mp3"};
        String[] types = {"podcast", "podcast", "podcast", "stream", "audio"};

        Playlist playlist = new Playlist.PlaylistExpander("id", null)
                .expand(files, new String[] {"R", "M", "A", "Live", "Single"}, new String[5], types).build();

        assertEquals(6, playlist.size());
        // Index 3 is the Atom entry, because the RSS feed fills indexes 0 to 2 and the missing
        // feed adds nothing.
        AudioItem atom = playlist.getItem(3);
        assertEquals(AUDIO + "a1.mp3", atom.uri);
        assertEquals("Atom One", atom.title);
        assertEquals("Short", atom.description);
        assertEquals("2024-01-03T10:00:00Z", atom.date);
        assertEquals("Bo", atom.artist);
        assertEquals("Atom Cast", atom.album);
        // An entry of type "stream" becomes a live track.
        assertTrue(playlist.getItem(4).streamInfo.isLive());
        // An "audio" entry keeps the title passed in for it.
        assertEquals("Single", playlist.getItem(5).title);
        // The playlist title comes from the first fetched feed's channel, not from the "R" title
        // passed in.
        assertEquals("Test Cast", playlist.title);

        // Nothing fetched: no playlist, though expand itself always gives a builder
        assertNull(new Playlist.PlaylistExpander("id", null)
                .expand(new String[] {files[1]}, new String[1], new String[1], new String[] {"podcast"}).build());
    }

    @Test
    public void onlyPodcastFeedEntriesNeedExpansion() {
        // The arguments are the types array and then the files array; the types array holds a
        // "podcast" token.
        assertTrue(Playlist.needsExpansion(app, R.array.Podcast39731_track_types, R.array.Podcast39731_track_files));
        // The types of a playlist of plain files: no "podcast" token
        assertFalse(Playlist.needsExpansion(app, R.array.Podcast39731_track_files, R.array.Podcast39731_track_files));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        for (String name : new String[] {"a", "b", "c"}) {
            builder.addEntry(AUDIO + name, name, null, "audio");
        }
        Playlist playlist = builder.build();
        // Start on the last of the three tracks, so the repeat mode decides what comes next.
        playlist.setCurrentIndex(2);

        // With repeat off, a track ending on the last track goes nowhere, and the index stays at
        // 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to the first, and previous wraps from the first
        // back to index 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same track when it ends.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // A manual advance still moves on under ONE_TRACK, here from 0 to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous moves from 1 to 0, then fails at 0 instead of wrapping.
        assertTrue(playlist.previous());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
