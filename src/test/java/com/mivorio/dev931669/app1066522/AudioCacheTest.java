/*
 * Runs the podcast screens' download, stream, cancel, delete and rewind menu actions end to end
 * under Robolectric. Each test opens a screen, picks a context-menu entry on a row, then runs the
 * services the screen started, either through runStartedServices or by calling onStartCommand
 * directly. It then checks the row's status text, the files under audio_cache and the bound
 * player's state. The server, the host and the registered cache map are shared through setUp and
 * tearDown. Clearing the map and building a new host is how the restart tests stand in for a new
 * process, and the last test checks AudioCacheMap's eviction on its own.
 */
package com.mivorio.dev931669.app1066522;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

// The download jobs of the podcast screens' context menu (AudioCacheService and its helper services),
// with the feed and its audio served by LocalServer.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Remote URIs that the player and cache key their items by; tests compare getCurrentItem().uri
	 * and getProgress against them, even when the local copy is what plays.
	 */
	private static final String EP1 = PlaylistTest.AUDIO + "ep1.mp3";
	private static final String EP2 = PlaylistTest.AUDIO + "ep2.mp3";
	/**
	 * Body served for ep1 and compared byte for byte with the stored file; its length is also the
	 * Content-Length that the resume test announces but never delivers.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Where a finished download of EP1 is expected to land; setUp registers media info for this
	 * path so the shadow player can open the local copy.
	 */
	private final File ep1File = new File(app.getFilesDir(), "audio_cache/ep1.mp3");
	private AppHost host;
	private LocalServer server;

	@Before
	public void setUp() throws IOException {
		server = LocalServer.start();
		server.serve("/podcast39731.xml", "application/rss+xml", PlaylistTest.FEED);
		server.serve("/podcast39737.xml", "application/rss+xml", PlaylistTest.FEED);
		server.serve("/audio/ep1.mp3", "audio/mpeg", AUDIO);
		// ShadowMediaPlayer needs MediaInfo for each data source it is handed; 60000 ms durations
		// are registered for the local ep1 copy and the remote ep2 URI so either can be prepared
		// and played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ep1File.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP2), new ShadowMediaPlayer.MediaInfo(60000, 0));
		startHost();
	}

	@After
	public void tearDown() {
		host.destroy();
		// Registering null under the cache's file name drops the map this test built, so the next
		// test starts with an empty cache; the restart tests do the same mid-test.
		AudioCacheService.registerMap("audio_cache.dat", null);
		// Stopping also puts back the ProxySelector that was in place before setUp.
		server.stop();
	}

	private void startHost() {
		host = new AppHost();
		// Each action string is tied to the service class that should answer a bind or start with
		// that action.
		host.bindable("com.mivorio.dev931669.app1066522.audio.action.START", AudioService.class);
		host.bindable("com.mivorio.dev931669.app1066522.AudioCache.action.START", AudioCacheService.class);
	}

	// Opens the screen as the player's notification does (so nothing starts playing) and lets it expand the feed.
	private <T extends Activity> ActivityController<T> open(Class<T> screen) {
		return open(screen, new Intent().putExtra("fromNotification", true));
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume; running the started services
		// afterwards lets the feed load before any row is read.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		host.runStartedServices();
		return controller;
	}

	private ActivityController<Podcast39731> open() {
		return open(Podcast39731.class);
	}

	// Long press on the episode's row, then a tap on the menu entry.
	private static void contextMenu(ActivityController<? extends Activity> screen, int row, int entry) {
		// ContextMenuBuilder collects whatever entries the row's view adds, as a real long press
		// would.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
		((RecyclerView) screen.get().findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		MenuItem item = null;
		// Matches entries by their displayed title, so a later duplicate wins; if none matches,
		// the assertion fails with the missing title as its message.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(screen.get().getString(entry)))
				item = menu.getItem(i);
		assertNotNull(screen.get().getString(entry), item);
		screen.get().onContextItemSelected(item);
	}

	private static String status(ActivityController<? extends Activity> screen, int row) {
		RecyclerView list = screen.get().findViewById(R.id.recycler);
		// Row is a child index of the RecyclerView, so only rows currently laid out can be read.
		return ((TextView) list.getChildAt(row).findViewById(R.id.status)).getText().toString();
	}

	// Waits for the background work (downloads, file deletion) to show in the row.
	private static void waitForStatus(ActivityController<? extends Activity> screen, int row, String status) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so that
		// posted UI updates land; the final assert then reports the last text seen.
		for (int i = 0; i < 500 && !status.equals(status(screen, row)); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(status, status(screen, row));
	}

	private AudioService player() {
		return (AudioService) host.service(AudioService.class);
	}

	@Test
	public void downloadStoresTheEpisodeAndTheRowShowsIt() throws Exception {
		ActivityController<Podcast39731> screen = open();

		// The menu entry only starts the download service; the row and the file are checked after
		// runStartedServices has carried it out.
		contextMenu(screen, 0, R.string.audio_context_menu_download);
		host.runStartedServices();

		assertEquals("Downloaded", status(screen, 0));
		assertArrayEquals(AUDIO, Files.readAllBytes(ep1File.toPath()));
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedCopy() {
		// ep2 is served only in this test, so the other tests cannot download it.
		server.serve("/audio/ep2.mp3", "audio/mpeg", AUDIO);
		File ep2File = new File(app.getFilesDir(), "audio_cache/ep2.mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ep2File.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Media info for the remote EP1 is needed because this screen opens without
		// fromNotification and starts playing the first episode from its URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Podcast39731> screen = open(Podcast39731.class, new Intent());	// plays the first episode

		contextMenu(screen, 1, R.string.audio_context_menu_download_and_play);
		host.runStartedServices();			// the download, then the player started by the PendingIntent
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(ep2File.exists());
		// The current item is still keyed by the remote URI, while isStreaming false shows that
		// the downloaded copy is the one playing.
		assertEquals(EP2, player().getCurrentItem().uri);
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
	}

	@Test
	public void streamPlaysTheRemoteFile() {
		ActivityController<Podcast39731> screen = open();

		contextMenu(screen, 1, R.string.audio_context_menu_stream);
		host.runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(EP2, player().getCurrentItem().uri);
		assertTrue(player().isPlaying() && player().isStreaming());
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// Announces 1,000,000 bytes and sends 1000 chunks of 1000 bytes, 20 ms apart, so the
		// download stays running well past the cancel; a failed write or an interrupt just ends
		// the handler.
		server.serve("/audio/ep1.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 1000 * 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {	// 20 s in all
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		ActivityController<Podcast39731> screen = open();
		contextMenu(screen, 0, R.string.audio_context_menu_download);
		// Calling onStartCommand by hand, instead of runStartedServices, leaves the test free to
		// act while the download is still under way.
		Intent download = shadowOf(app).getNextStartedService();
		host.service(FileDownloader.class).onStartCommand(download, 0, 100);	// runs on its own thread
		waitForStatus(screen, 0, "Downloading");

		// Times the cancel: it must finish within 5000 ms, far short of the 20 s the response
		// would take to complete.
		long start = System.currentTimeMillis();
		contextMenu(screen, 0, R.string.audio_context_menu_cancel_download);
		host.runStartedServices();

		assertEquals("Cancelled", status(screen, 0));
		assertTrue(System.currentTimeMillis() - start < 5000);
		// The partial file must be gone as well as the status changed.
		assertFalse(ep1File.exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		ActivityController<Podcast39731> screen = open();
		contextMenu(screen, 0, R.string.audio_context_menu_download);
		host.runStartedServices();

		contextMenu(screen, 0, R.string.audio_context_menu_delete);
		// Deletion shows in the row as "Ready", so the test waits for that text before checking
		// the file and the toast.
		waitForStatus(screen, 0, "Ready");

		assertFalse(ep1File.exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rewindForgetsTheSavedPosition() {
		ActivityController<Podcast39731> screen = open();
		AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class);
		// 65000 ms is past the 60000 ms duration registered for EP2.
		cache.setProgress(EP2, 65000);			// as left by the player

		contextMenu(screen, 1, R.string.audio_context_menu_rewind);

		// No service is run after the rewind entry, yet the progress reads 0 and the row's status
		// is empty.
		assertEquals(0, cache.getProgress(EP2));
		assertEquals("", status(screen, 1));
	}

	@Test
	public void aFailingDownloadShowsItsError() {
		// The audio path answers with an HTML page; the expected toast names the file and the
		// rejected content type.
		server.serve("/audio/ep1.mp3", "text/html", "<html><body>Moved</body></html>");
		ActivityController<Podcast39731> screen = open();

		contextMenu(screen, 0, R.string.audio_context_menu_download);
		host.runStartedServices();

		assertEquals("Error", status(screen, 0));
		assertEquals("Unable to download ep1.mp3: unacceptable content type text/html", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsSurviveARestart() throws Exception {
		// Podcast39737 reads its own feed path, which setUp serves with the same feed.
		ActivityController<Podcast39737> screen = open(Podcast39737.class);
		contextMenu(screen, 0, R.string.audio_context_menu_download);
		host.runStartedServices();
		// The steps run in this order: the screen is destroyed, the started services run, the host
		// is destroyed, the map is cleared and a new host is built.
		screen.pause().stop().destroy();		// saves the cache
		host.runStartedServices();
		host.destroy();
		AudioCacheService.registerMap("audio_cache.dat", null);	// as in a new process
		startHost();

		screen = open(Podcast39737.class);		// loads the cache

		// The downloaded state must come back from what was saved; it is polled for rather than
		// read at once.
		waitForStatus(screen, 0, "Downloaded");
		assertTrue(ep1File.exists());
	}

	@Test
	public void aDownloadCutShortByTheAppEndingResumesAfterARestart() throws Exception {
		// Holds the response open until the test simulates the app ending.
		CountDownLatch appEnded = new CountDownLatch(1);
		server.serve("/audio/ep1.mp3", exchange -> {
			// Declares the full AUDIO length but sends only 1000 bytes, so closing the exchange
			// later leaves the body short.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(new byte[1000]);
			exchange.getResponseBody().flush();
			try {
				appEnded.await();
			} catch (InterruptedException e) {
				// the test is over
			}
			exchange.close();				// short of its length
		});
		ActivityController<Podcast39731> screen = open();
		contextMenu(screen, 0, R.string.audio_context_menu_download);
		// Kept so that its looper thread can be joined after the host is gone.
		Service downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 100);	// runs on its own thread
		waitForStatus(screen, 0, "Downloading");
		screen.pause().stop().destroy();		// saves the cache
		host.runStartedServices();
		host.destroy();
		AudioCacheService.registerMap("audio_cache.dat", null);	// as in a new process
		// Releasing the latch ends the short response; joining the downloader's looper thread, for
		// up to 5 s, lets the old download finish before the new host starts.
		appEnded.countDown();
		((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).getThread().join(5000);	// gone with the app
		// Now the whole body is served, so the resumed download can complete.
		server.serve("/audio/ep1.mp3", "audio/mpeg", AUDIO);
		startHost();

		screen = open();						// loads the cache, whose sync starts the download again
		// Up to 500 rounds of 10 ms, running started services each time, because the new host
		// starts the download again as a service.
		for (int i = 0; i < 500 && !"Downloaded".equals(status(screen, 0)); i++) {
			Thread.sleep(10);
			host.runStartedServices();
		}

		assertEquals("Downloaded", status(screen, 0));
		// The path comes from the cache service rather than ep1File, and its contents must be the
		// full AUDIO.
		String path = ((AudioCacheService) host.service(AudioCacheService.class)).getFilePath(EP1);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void aFullMapDropsTheLeastRecentlyUsedItemNotKept() throws IOException {
		List<String> deleted = new ArrayList<>();
		// A map holding 3 items, whose removal listener records each dropped name with its result.
		AudioCacheMap map = new AudioCacheMap(3, (remoteName, localFile, result) -> deleted.add(remoteName + " " + result));
		File older = File.createTempFile("older", ".mp3");
		File recent = File.createTempFile("recent", ".mp3");
		map.setFilePath("older", older.getPath());
		map.setKeep("kept", true);
		map.setFilePath("recent", recent.getPath());
		// Use order is now kept, recent, older: kept is the oldest but is marked to keep, so
		// recent becomes the one to drop.
		map.getState("older");						// now the most recently used

		// A fourth item goes over the capacity of 3.
		map.setState("new", CacheItem.CacheItemState.QUEUED);

		// Exactly one removal, and it is recent's; its file is deleted while older and kept stay.
		assertEquals("[recent true]", deleted.toString());
		assertFalse(recent.exists() || map.isCached("recent"));
		assertTrue(older.exists() && map.isCached("older") && map.isCached("kept"));
	}
}
