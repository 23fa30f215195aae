/*
 * Tests for the metadata tasks and for SetRingtoneService. Each task reports to a shared listener
 * that appends a StreamMetadata on success, or "uri code" on error, to `results`. `run` starts a
 * task, waits for its background work, then idles the main looper so the callback is delivered. It
 * checks there was exactly one callback and returns it. The last test calls SetRingtoneService
 * directly and reads the default ringtone back through the content resolver.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The track info tasks and the ringtone service.
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The statistics tests serve /7.html on the local server for this stream.
	 */
	private static final String STREAM = "http://radio.example.com:8000/live";

	private final List<Object> results = new ArrayList<>();
	private final MetadataListener listener = new MetadataListener() {
		@Override
		public void onMetadataRetrieved(StreamMetadata metadata) {
			results.add(metadata);
		}

		@Override
		public void onFetchError(String uri, int code) {
			// Errors are stored as strings, so a test can tell them from StreamMetadata by value.
			results.add(uri + " " + code);
		}
	};
	private LocalServer server;

	@Before
	public void setUp() throws IOException {
		server = LocalServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@SafeVarargs
	private final <P> Object run(MetadataTask<P> task, P... params) throws Exception {
		// get() waits for the background work only; the listener runs when the main looper is
		// idled.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one callback must arrive: never none, never both.
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void streamStatisticsAreRead() throws Exception {
		// The first six numbers fill the fields in order: listeners 12, online 1, peak 40, max
		// 100, limit 30, bitrate 128. Everything after the sixth comma, including its own comma,
		// is the title.
		server.serve("/7.html", "text/html", "<html><body>12,1,40,100,30,128,Band - Song, live</body></html>");

		StreamMetadata metadata = (StreamMetadata) run(new StreamMetadataTask(listener), STREAM);

		assertEquals("12 1 40 100 30 128", metadata.currentListeners + " " + metadata.online + " " + metadata.peakListeners
				+ " " + metadata.maxListeners + " " + metadata.listenerLimit + " " + metadata.bitRate);
		assertEquals("Band - Song, live", metadata.getTitle());
	}

	@Test
	public void aPageThatIsNotAStatisticsPageIsAnError() throws Exception {
		server.serve("/7.html", "text/html", "<html><body>Welcome to our radio</body></html>");

		// A page without the numbers comes back as an error with code -1.
		assertEquals(STREAM + " -1", run(new StreamMetadataTask(listener), STREAM));
	}

	@Test
	public void fileTagsAreRead() throws Exception {
		String url = "http://feeds.example.com/audio/episode1.mp3";
		// The shadow retriever returns these tags only for a data source equal to this URL with no
		// headers.
		DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Show");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		StreamMetadata metadata = (StreamMetadata) run(new UrlMetadataTask(listener), url);

		assertEquals("Episode 1 Host Show 2019", metadata.getTitle() + " " + metadata.getArtist() + " " + metadata.getAlbum() + " " + metadata.getYear());
	}

	@Test
	public void anAssetWithoutTagsGivesEmptyMetadata() throws Exception {
		File file = File.createTempFile("untagged", ".mp3");
		// An empty temp file, with offset 0 and length 0.
		AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);

		StreamMetadata metadata = (StreamMetadata) run(new AssetMetadataTask(listener), asset);

		assertEquals("", metadata.getTitle());
		// The title comes back as "" but the artist as null.
		assertNull(metadata.getArtist());
	}

	@Test
	public void aLocalFileBecomesTheDefaultRingtone() throws Exception {
		File tone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tone.mp3");
		Files.write(tone.toPath(), new byte[] {1, 2, 3});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.AUDIO_ITEM", new AudioItem(tone.getPath(), "Tone"));
		intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Called directly, so the copy and the setting happen before the asserts.
		Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);

		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_RINGTONE);
		// The URI is used as the failure message, and the assert expects it to point into the
		// media provider.
		assertTrue(String.valueOf(ringtone), ringtone != null && ringtone.toString().startsWith("content://media/"));
		try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(ringtone)) {
			// The ringtone's content must be the file's three bytes.
			assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
		}
	}
}
