/*
 * Holds an ordered list of AudioItem tracks and a cursor, currentIndex, which advance and previous
 * move according to the repeat and shuffle modes; -1 means no track is current. PlaylistBuilder
 * turns parallel string resource arrays into tracks. PlaylistExpander downloads each podcast feed,
 * pull-parses it, appends its episodes and hands back a builder. PlaylistLoader writes a playlist
 * as JSON into the app's private files and rebuilds it on load. Loader and expander publish a
 * volatile state, so another thread can watch them or stop a long run.
 */
package com.mivorio.dev931669.app1066522;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

// The tracks a podcast screen lists and AudioService plays, with the current track and the repeat/shuffle modes
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    // TRACK_ENDED is the player moving on by itself: only then does ONE_TRACK repeat
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final String TAG = "Playlist";
    /**
     * Shared by every playlist. Shuffle keeps no record of earlier picks, so a track can come up
     * again before the others have played.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String folder;       // assets sub-folder of the ASSET tracks
    public String creator;
    public String image;
    public String annotation;
    public String info;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    long timestamp;             // when the playlist was built (expanded from its feeds); kept through save and load
    /**
     * Package-private so that builder, loader and expander append to it directly. List order is
     * play order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Starts at -1. setCurrentIndex does no range check, so readers go through isValid or getItem,
     * which returns null outside 0..size-1.
     */
    private int currentIndex = -1;

    // True when an entry is a podcast feed to be fetched and expanded into its episodes
    public static boolean needsExpansion(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only pairs present in both arrays are checked. With 5 types and 3 files, only the first
        // 3 types count, and the scan stops at the first PODCAST.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public boolean isValid(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getItem(int index) {
        return isValid(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        return isValid(index) ? items.get(index).uri : null;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match only. TextUtils.equals treats two nulls as equal, so a null
            // uri matches a track whose uri is null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // The very item (see indexOf(String) for the same uri)
    public int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    // Same playlist id
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && TextUtils.equals(id, other.id);
    }

    // Same playlist object
    public boolean isSameAs(Playlist other) {
        return this == other;
    }

    // Moves to the next track; false when the end is reached and nothing repeats
    public boolean advance(AdvanceReason reason) {
        // An empty playlist never moves, and currentIndex stays as it was.
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index only when the track ended by itself and the index is valid. A
        // manual skip falls through to the normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValid(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // May pick the current index again. There is no end, so this branch always returns
            // true.
            currentIndex = random.nextInt(items.size());
        } else if (currentIndex + 1 < items.size()) {
            // From -1 this lands on 0, so the first advance on a fresh playlist starts the first
            // track.
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // In a 3-track list, index 2 wraps to 0 under ALL_TRACKS. Under any other mode the
            // index stays at 2 and false is returned.
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    // Moves to the previous track; false at the first one unless repeating all
    public boolean previous() {
        // Ignores shuffle and ONE_TRACK and always steps back in list order.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            // Wrapping back from 0 or from -1 lands on the last track, for example index 2 of 3.
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Fills a single Playlist created up front. build copies id and both modes onto it and stamps
     * the time, so each call returns the same object.
     */
    public static class PlaylistBuilder {
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String trackClassName;

        final Playlist playlist = new Playlist();
        boolean fromFeeds;      // made by PlaylistExpander: no track fetched means no playlist

        /**
         * The context is not kept; PlaylistExpander passes null.
         */
        public PlaylistBuilder(Context context) {
        }

        // One track per entry of the parallel resource arrays
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The other three arrays are indexed by the files array. Each must have at least as
            // many entries as files, or an ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                addEntry(files[i], titles[i], descriptions[i], types[i]);
            }
            return this;
        }

        void addEntry(String file, String title, String description, String type) {
            AudioItem item = new AudioItem(file, title);
            item.description = description;
            item.streamInfo = AudioItem.TrackType.fromToken(type);
            playlist.items.add(item);
        }

        public Playlist build() {
            // An expansion that gathered no tracks at all, for example because every feed failed,
            // yields null instead of an empty playlist. Resource-built playlists may be empty.
            if (fromFeeds && playlist.items.isEmpty()) {
                return null;
            }
            playlist.id = id;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }
    }

    // Reads and writes a playlist as a JSPF-like JSON file in the app's files
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Public and volatile, so another thread can move it off RUNNING and make load stop
         * between reads.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        /**
         * Null after the no-argument constructor until load succeeds. save needs it non-null.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        // Stopped before it finished
        public boolean isStopped() {
            // True for PENDING, RUNNING and CANCELLED alike.
            return state != LoaderState.FINISHED;
        }

        // Throws FileNotFoundException when there is no such file
        public void load(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                // Reads 8 KB chunks until read returns -1 at the end of the stream, or until the
                // state is no longer RUNNING.
                for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // An interrupted read parses nothing, so playlist and timestamp keep their earlier
            // values and the state stays as the other thread set it.
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                // Decodes as UTF-8, matching save. A missing playlist or meta object, track array
                // or meta.timestamp throws a JSONException.
                JSONObject json = new JSONObject(bytes.toString("UTF-8")).getJSONObject("playlist");
                JSONObject meta = json.getJSONObject("meta");
                playlist = new Playlist();
                // Absent keys fall back to null. save never writes null fields, because
                // JSONObject.put with a null value removes the key, so nulls round-trip.
                playlist.id = json.optString("identifier", null);
                playlist.title = json.optString("title", null);
                playlist.creator = json.optString("creator", null);
                playlist.annotation = json.optString("annotation", null);
                playlist.info = json.optString("info", null);
                playlist.image = json.optString("image", null);
                playlist.folder = meta.optString("folder", null);
                playlist.timestamp = meta.getLong("timestamp");
                playlist.currentIndex = meta.optInt("currentIndex", -1);
                JSONArray tracks = json.getJSONArray("track");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Each track needs a meta object and a location array; the first location
                    // becomes the uri.
                    JSONObject trackMeta = track.getJSONObject("meta");
                    AudioItem item = new AudioItem(track.getJSONArray("location").getString(0), track.optString("title", null));
                    item.description = track.optString("annotation", null);
                    // Without a fallback, optString gives an empty string when type is absent, and
                    // that empty string is what fromToken receives.
                    item.streamInfo = AudioItem.TrackType.fromToken(trackMeta.optString("type"));
                    item.artist = track.optString("creator", null);
                    item.album = track.optString("album", null);
                    item.date = trackMeta.optString("date", null);
                    playlist.items.add(item);
                }
            } catch (JSONException e) {
                // Callers see a single IOException type, with the JSONException as its cause. The
                // state is still RUNNING at this point.
                throw new IOException(e);
            }
            // Set only after every track has parsed, so any failure leaves the loader's earlier
            // timestamp.
            timestamp = playlist.timestamp;
            state = LoaderState.FINISHED;
        }

        /**
         * The context is ignored. Returns the constructor's playlist or the one load built, or
         * null when neither exists.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // The uri is written as a one-element location array and the type as its
                    // lowercase enum name under meta, the layout load reads back. Each item needs
                    // a non-null streamInfo.
                    tracks.put(new JSONObject()
                            .put("location", new JSONArray().put(item.uri))
                            .put("title", item.title)
                            .put("annotation", item.description)
                            .put("creator", item.artist)
                            .put("album", item.album)
                            .put("meta", new JSONObject()
                                    .put("date", item.date)
                                    .put("type", item.streamInfo.name().toLowerCase(Locale.US))));
                }
                // Playlist fields go at the top level, while timestamp, folder and currentIndex go
                // under meta, as load expects.
                JSONObject json = new JSONObject()
                        .put("identifier", playlist.id)
                        .put("title", playlist.title)
                        .put("creator", playlist.creator)
                        .put("annotation", playlist.annotation)
                        .put("info", playlist.info)
                        .put("image", playlist.image)
                        .put("meta", new JSONObject()
                                .put("timestamp", playlist.timestamp)
                                .put("folder", playlist.folder)
                                .put("currentIndex", playlist.currentIndex))
                        .put("track", tracks);
                // MODE_PRIVATE replaces any existing file of that name in the app's own files
                // directory.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(new JSONObject().put("playlist", json).toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only after the write completes. Any exception leaves the state at RUNNING.
            state = LoaderState.FINISHED;
        }
    }

    // Builds a playlist from the resource entries, fetching each podcast feed and listing its audio enclosures
    public static class PlaylistExpander {
        /**
         * Filled from feeds only while null, in readFeed or at its end, so values set before
         * expand take priority over feed values.
         */
        public String creator;
        public String image;
        public String annotation;
        public String info;

        private final String id;
        /**
         * Not final: when null, it takes the first channel title any feed provides.
         */
        private String title;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // Feeds that cannot be read are skipped; other entries are kept as they are
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoaderState.RUNNING;
            // fromFeeds makes build return null when nothing was gathered.
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.fromFeeds = true;
            // titles, descriptions and trackTypes are indexed by files, so each must be at least
            // as long.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A podcast entry is replaced by its episodes. The entry's description is not
                // used, and its title serves only as album when the feed has no channel title.
                if (AudioItem.TrackType.fromToken(trackTypes[i]) == AudioItem.TrackType.PODCAST) {
                    try {
                        readFeed(builder.playlist, files[i], titles[i]);
                    } catch (IOException | XmlPullParserException e) {
                        // Tracks added before the failure stay in the playlist.
                        Log.w(TAG, "Feed not read: " + files[i], e);
                    }
                } else {
                    builder.addEntry(files[i], titles[i], descriptions[i], trackTypes[i]);
                }
            }
            // id, modes and timestamp are set only later, when the caller runs build.
            Playlist playlist = builder.playlist;
            playlist.title = title;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            // A cancelled run keeps the CANCELLED state but still returns the partial builder.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return builder;
        }

        // RSS 2.0 (with iTunes tags) or Atom: one track per audio enclosure, in feed order;
        // the channel's title, author, image, description and link fill the playlist's empty ones
        private void readFeed(Playlist playlist, String url, String entryTitle) throws IOException, XmlPullParserException {
            // Timeouts are 15 s to connect and 30 s per read. A stall raises
            // SocketTimeoutException, an IOException that expand catches.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, getName returns local names, so itunes:author, itunes:image
                // and content:encoded match the bare names below.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                boolean inImage = false;
                // Cleared at every start and end tag, so a parent's value holds only the text
                // after its last child.
                StringBuilder text = new StringBuilder();
                // Cancellation is checked at each event. Leaving mid-item drops that unfinished
                // item.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        text.setLength(0);
                        String href = parser.getAttributeValue(null, "href");
                        String type = parser.getAttributeValue(null, "type");
                        if ("item".equals(name) || "entry".equals(name)) {
                            item = new AudioItem(null, null);
                        } else if ("image".equals(name)) {
                            // An RSS image has no href, so inImage routes its children. An
                            // itunes:image href sets the image only at channel level and only when
                            // none is set yet.
                            inImage = href == null;
                            if (href != null && image == null && item == null) {
                                image = href;
                            }
                        } else if (item != null && ("enclosure".equals(name)
                                || ("link".equals(name) && "enclosure".equals(parser.getAttributeValue(null, "rel"))))
                                && (type == null || type.startsWith("audio/"))) {
                            // RSS enclosures carry url and Atom rel=enclosure links carry href. A
                            // later audio enclosure in the same item replaces the earlier uri.
                            item.uri = href != null ? href : parser.getAttributeValue(null, "url");
                        } else if (item == null && "link".equals(name) && href != null && info == null) {
                            info = href;
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text.append(parser.getText());
                    } else if (event == XmlPullParser.END_TAG) {
                        String value = text.toString().trim();
                        text.setLength(0);
                        if ("item".equals(name) || "entry".equals(name)) {
                            // Items without an audio enclosure are dropped.
                            if (item != null && item.uri != null) {
                                if (item.artist == null) {
                                    // Uses a channel author only if one has already been seen. An
                                    // author placed after the items never reaches them.
                                    item.artist = channelAuthor;
                                }
                                item.album = channelTitle != null ? channelTitle : entryTitle;
                                playlist.items.add(item);
                            }
                            item = null;
                        } else if ("image".equals(name)) {
                            // Children of an RSS image are routed to the inImage branch, which
                            // takes only the first url. Its title or link therefore never become
                            // the channel title or info.
                            inImage = false;
                        } else if (value.length() == 0) {
                            // nothing to take
                        } else if (inImage) {
                            if ("url".equals(name) && image == null) {
                                image = value;
                            }
                        } else if ("title".equals(name)) {
                            // For an item the last title wins; for the channel the first one wins.
                            if (item != null) {
                                item.title = value;
                            } else if (channelTitle == null) {
                                channelTitle = value;
                            }
                        } else if ("description".equals(name) || "summary".equals(name) || "encoded".equals(name)
                                || "content".equals(name) || "subtitle".equals(name)) {
                            // HTML is rendered to plain text. The first description-like element
                            // wins for each item and for the channel.
                            String plain = Html.fromHtml(value).toString().trim();
                            if (item != null) {
                                if (item.description == null) {
                                    item.description = plain;
                                }
                            } else if (annotation == null) {
                                annotation = plain;
                            }
                        } else if ("pubDate".equals(name) || "published".equals(name) || "updated".equals(name)) {
                            // The raw string is kept only if DateParser reads it, and the first
                            // readable date wins.
                            if (item != null && item.date == null && DateParser.parseDate(value) != null) {
                                item.date = value;
                            }
                        } else if ("author".equals(name) || "name".equals(name)) {
                            // An Atom author's name child arrives here as name. The first value
                            // wins per item and at channel level.
                            if (item != null) {
                                if (item.artist == null) {
                                    item.artist = value;
                                }
                            } else if (channelAuthor == null) {
                                channelAuthor = value;
                            }
                        } else if (item == null && info == null && "link".equals(name)) {
                            info = value;
                        } else if (item == null && image == null && ("logo".equals(name) || "icon".equals(name))) {
                            image = value;
                        }
                    }
                }
                // Only the first feed that has a channel title or author fills these, since later
                // feeds find them already set.
                if (title == null) {
                    title = channelTitle;
                }
                if (creator == null) {
                    creator = channelAuthor;
                }
            } finally {
                // Runs on success, on cancellation and on failure alike.
                connection.disconnect();
            }
        }
    }
}
