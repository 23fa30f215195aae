package com.mivorio.dev931669.app1066522;

// What a metadata task read: a file's tags, or a SHOUTcast stream's statistics and current song.
public class StreamMetadata {
	/**
	 * Shared by every caller, so it must never be modified.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int online;				// stream status: 1 when the source is connected
	public int currentListeners;
	public int listenerLimit;		// unique listeners
	public int peakListeners;
	public int maxListeners;
	public int bitRate;				// kbps

	/**
	 * The title is never null, while the artist, album and year stay null when unknown.
	 */
	String title = "";
	String artist;
	String album;
	String year;

	// Nothing known; compared by identity.
	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}
}
