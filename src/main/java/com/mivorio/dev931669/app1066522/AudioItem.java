package com.mivorio.dev931669.app1066522;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

// One track of a playlist: a podcast episode, an audio file, an asset or a live stream
public class AudioItem implements Parcelable {

    // The track types of the Podcast397xx_track_types arrays
    public enum TrackType {
        PODCAST,    // "podcast": a podcast feed, expanded into its episodes
        AUDIO,      // "audio": an audio file (http(s) url or local file)
        ASSET,      // "asset": an audio file in the app's assets (under the playlist's folder)
        STREAM;     // "stream": a live (Shoutcast/Icecast) stream

        public boolean isLive() {
            return this == STREAM;
        }

        // Unknown or missing tokens are plain audio
        static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                // Only an exact lowercase name matches: "Podcast" or null give AUDIO.
                if (type.name().toLowerCase(Locale.US).equals(token)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    /**
     * One shared instance with public fields; it must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String date;     // raw date of the feed (e.g. RFC 822 pubDate)
    public TrackType streamInfo = TrackType.AUDIO;

    public AudioItem(String uri, String title) {
        this.uri = uri;
        this.title = title;
    }

    // Matches no real track
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        // Only these case-sensitive prefixes count; local files and assets are not downloadable.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isAsset() {
        return streamInfo == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // Only the URI is compared, and two null URIs match.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls are the same track; a null and a non-null are not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        // The order must match createFromParcel. streamInfo goes by name, so it must not be null.
        out.writeString(streamInfo.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString());
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.streamInfo = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
