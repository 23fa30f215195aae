/*
 * Runs each queued download on the service's worker thread: it opens the HTTP connection, checks
 * the status and content type, streams the body to the file, and reports progress and outcome as
 * local broadcasts. CANCEL intents are handled on the main thread in onStartCommand, which records
 * a cancel time per URI and disconnects the running connection. The worker checks for a cancel
 * before the transfer, between buffers and after it ends.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH, one request after the other. A CANCEL is taken at once (not queued behind the
// running download): it stops the download of its URI that is running or queued before it.
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.mivorio.dev931669.app1066522.";

	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();	// URI -> time of its last CANCEL
	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent sets
	 * them on the worker.
	 */
	private volatile String currentUri;
	private volatile HttpURLConnection connection;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
			final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
			if (uri != null) {
				// A CANCEL without its own timestamp counts as now, so it covers every request of
				// that URI made up to this moment.
				cancelTimes.put(uri, intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
				final HttpURLConnection running = connection;
				// Disconnecting makes the worker's blocked read throw, so the copy loop ends
				// without waiting for more data.
				if (running != null && uri.equals(currentUri))
					running.disconnect();
			}
		}
		// The CANCEL is queued as well, only so that the service stops after the work in hand.
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long timestamp) {
		final Long cancelTime = cancelTimes.get(uri);
		// A CANCEL stamped at or after the request cancels it: a request at 1000 and a CANCEL at
		// 1200 cancel the download, while a request made at 1500 still runs. A request with no
		// timestamp (0) is cancelled by any CANCEL of its URI.
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		// Only intents without an action are downloads, so the queued CANCEL ends here.
		if (intent.getAction() != null || uri == null)
			return;
		final String path = intent.getStringExtra(PREFIX + "extra.TO_PATH");
		final long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		final File file = new File(path);
		String error = null;
		HttpURLConnection c = null;
		currentUri = uri;
		try {
			c = (HttpURLConnection) new URL(uri).openConnection();
			connection = c;
			final String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null)
				c.setRequestProperty("Accept", accept);
			if (!isCancelled(uri, timestamp)) {
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
				final String type = c.getContentType();
				final ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type is compared, lower-cased, so "Audio/MPEG; charset=x" is
				// checked as "audio/mpeg".
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
					throw new IOException("unacceptable content type " + type);
				broadcast(reply(intent), "DOWNLOADING");
				download(intent, c, file, timestamp);
			}
		} catch (IOException e) {
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			connection = null;
			currentUri = null;
			if (c != null)
				c.disconnect();
		}
		// Checked before the error, because a disconnect from CANCEL shows up as an IOException
		// but is still reported as CANCELLED. The partial file is deleted and the URI's cancel
		// time is forgotten.
		if (isCancelled(uri, timestamp)) {
			file.delete();
			cancelTimes.remove(uri);
			broadcast(reply(intent), "CANCELLED");
		} else if (error != null) {
			file.delete();
			broadcast(reply(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.download_failed, file.getName(), error)), "ERROR");
		} else {
			// Success passes back every extra of the request, not just the three that reply
			// copies.
			broadcast(new Intent().putExtras(intent), "DOWNLOADED");
		}
	}

	private void download(Intent intent, HttpURLConnection c, File file, long timestamp) throws IOException {
		final String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		// This is -1 when the server sends no length, and it is passed on unchanged as
		// TOTAL_BYTES.
		final long total = c.getContentLengthLong();
		long done = 0, reported = 0;
		try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			final byte[] buffer = new byte[16384];
			for (int n; !isCancelled(uri, timestamp) && (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
				done += n;
				// Progress goes out at most every 500 ms, and because reported starts at 0 the
				// first chunk is always reported.
				if (System.currentTimeMillis() - reported >= 500) {
					reported = System.currentTimeMillis();
					broadcast(reply(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", done).putExtra(PREFIX + "extra.TOTAL_BYTES", total), "PROGRESS");
				}
			}
		}
	}

	// A broadcast's extras: the URI, the local path and the cache file.
	private Intent reply(Intent input) {
		final Intent intent = new Intent();
		intent.putExtra(PREFIX + "extra.FROM_URI", input.getStringExtra(PREFIX + "extra.FROM_URI"));
		intent.putExtra(PREFIX + "extra.TO_PATH", input.getStringExtra(PREFIX + "extra.TO_PATH"));
		intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", input.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
		return intent;
	}

	private void broadcast(Intent intent, String what) {
		intent.setAction(PREFIX + "FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
