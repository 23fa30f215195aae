/*
 * Fetches the statistics page from the stream's host and turns it into a StreamMetadata, or
 * returns null with errorCode set to one of the three codes below. doInBackground builds the page
 * URL from the stream's scheme and authority and reads at most about 64 KB. parse then splits the
 * text into its seven fields.
 */
package com.mivorio.dev931669.app1066522;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Reads a SHOUTcast stream's statistics page (/7.html on the stream's server):
// CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
public class StreamMetadataTask extends MetadataTask<String> {
	static final int NOT_STATISTICS = -1;	// the page is not a statistics page
	static final int NETWORK_ERROR = -2;
	static final int HTTP_ERROR = -3;		// the server has no such page

	public StreamMetadataTask(MetadataListener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		errorUri = uris[0];
		final Uri stream = Uri.parse(uris[0]);
		try {
			final HttpURLConnection c = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html").openConnection();
			c.setRequestProperty("User-Agent", "Mozilla/5.0");	// the server sends the stream itself to players
			try {
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = HTTP_ERROR;
					return null;
				}
				final ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = c.getInputStream()) {
					final byte[] buffer = new byte[4096];
					// Reading stops once 65536 bytes are held; since the size is checked before
					// each read, the last read can add up to 4096 more.
					for (int n; page.size() < 65536 && (n = in.read(buffer)) != -1; )
						page.write(buffer, 0, n);
				}
				return parse(page.toString("UTF-8"));
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			errorCode = NETWORK_ERROR;
			return null;
		}
	}

	private StreamMetadata parse(String page) {
		// Tags are stripped first, then the text is split into at most seven parts so commas in
		// the song title stay in the last one. Example: "<body>5,1,9,100,7,128,A, B</body>" gives
		// 5 current listeners, online 1, bit rate 128 and title "A, B".
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			if (fields.length == 7) {
				final StreamMetadata metadata = new StreamMetadata();
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.online = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				metadata.listenerLimit = Integer.parseInt(fields[4].trim());
				metadata.bitRate = Integer.parseInt(fields[5].trim());
				metadata.title = fields[6].trim();
				return metadata;
			}
		} catch (NumberFormatException e) {
		}
		// Reached when there are fewer than seven fields or when any of the first six is not a
		// number.
		errorCode = NOT_STATISTICS;
		return null;
	}
}
