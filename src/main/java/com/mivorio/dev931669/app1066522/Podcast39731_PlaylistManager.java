/*
 * Runs as an IntentService that loads, expands and saves a playlist one intent at a time on its
 * worker thread, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can read
 * progress from any ContextWrapper without binding. The loaded or expanded playlist lives in a
 * static field, and expand works on whatever that field holds, so a load or setCurrentPlaylist
 * must come first. Cancel is caught in onStartCommand on the main thread, before the intent
 * reaches the queue, so it can flag a loader or expander that is still running.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39731_PlaylistManager extends IntentService
{
	// IntentService

	public Podcast39731_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast39731_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this manager, so all results stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field is also used by savePlaylist, so a running save is left alone while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no action, so there is nothing to do.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			updateStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the default is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day);
			// createLoadIntent always sends 0, which turns the age check off in loadPlaylist.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

			// broadcastError leaves out a null filename, so a receiver gets only the ERROR_LOADING
			// status.
			if (filename == null || "".equals(filename))
			{
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// loadPlaylist runs synchronously, so a cancel that arrived meanwhile is only seen
			// here, after it returns.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// A null result without cancellation leaves a status of STALE, NOT_FOUND or
			// ERROR_LOADING, or LOADING if the loader was cancelled or stopped; receivers read the
			// status extra to tell which.
			if (loadedPlaylist == null)
			{
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(notLoadedIntent);

				return;
			}

			if (loadedPlaylist != null)
			{
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before sending, so a receiver that calls
				// getCurrentPlaylist sees the new playlist.
				currentPlaylist = loadedPlaylist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

				broadcastManager.sendBroadcast(loadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			updateStatus(PlaylistStatus.EXPANDING);

			Playlist playlistToExpand = currentPlaylist;
			Playlist expandedPlaylist = null;
			int filesResourceId = 0;
			int titlesResourceId = 0;
			int descriptionsResourceId = 0;
			int trackTypesResourceId = 0;
			String filename = "";
			boolean saveAfterExpanding = false;

			if (playlistToExpand == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The caller must supply all four ids; a missing one stays 0, and getStringArray
			// throws Resources.NotFoundException for an id that does not exist.
			filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);

			// An empty filename means the expanded playlist is not saved
			if (!"".equals(filename))
			{
				// getStringExtra can return null, and "".equals(null) is false, so a null filename
				// still reads the flag; savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			if (cancelled)
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}
			else if (playlistToExpand != null)
			{
				Resources resources = getResources();

				if (resources != null)
				{
					// The expander starts from the id and title, and the lines below copy the
					// other metadata so the expanded playlist keeps it.
					playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesResourceId);
						String[] titles = resources.getStringArray(titlesResourceId);
						String[] descriptions = resources.getStringArray(descriptionsResourceId);
						String[] trackTypes = resources.getStringArray(trackTypesResourceId);

						playlistExpander.creator = playlistToExpand.creator;
						playlistExpander.image = playlistToExpand.image;
						playlistExpander.annotation = playlistToExpand.annotation;
						playlistExpander.info = playlistToExpand.info;

						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancelling during expand only shows up once expand returns, so the result is thrown
			// away here.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}

			if (expandedPlaylist == null)
			{
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			}

			updateStatus(PlaylistStatus.EXPANDED);

			// AudioService receives the playlist as it was before expansion, not the built result.
			AudioService.onPlaylistExpanded(playlistToExpand);

			if (expandedPlaylist != null)
			{
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast so receivers read the expanded
				// version.
				currentPlaylist = expandedPlaylist;
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

				broadcastManager.sendBroadcast(expandedIntent);
			}

			// The save runs after the expanded broadcast, and moves the status on to SAVING, then
			// SAVED or ERROR_SAVING.
			if (saveAfterExpanding)
			{
				savePlaylist(expandedPlaylist, filename);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			updateStatus(PlaylistStatus.SAVING);

			// The save always writes the shared current playlist, whatever loaded or expanded it.
			Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlistToSave, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// onStartCommand runs on the main thread while onHandleIntent may still be busy on the
			// worker, which is why the flags it touches are volatile; the intent is still passed
			// to super and reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	// Other

	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field supplies the status extra of broadcasts, and the preference copy serves
		// readers outside the service.
		status = newStatus;

		writeStatus(PREFS_STATUS_KEY, newStatus);
	}

	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		// Returns UNKNOWN when nothing has been stored; valueOf would throw for a string that is
		// not a constant name, but only writeStatus writes this key and it stores status.name().
		PlaylistStatus value = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(PREFS_STATUS_KEY))
		{
			String status = preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			value = PlaylistStatus.valueOf(status);
		}

		return value;
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit blocks until the value is written; every updateStatus call comes from
				// onHandleIntent on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always the current field value, so receivers learn which step
		// failed.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Returns null on every path except a fresh load; a cancelled or stopped loader leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		long now;
		long fileAge;

		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before load, so how long loading takes does not add to the
				// file age.
				now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled())
				{
					// Loading was cancelled
				}
				else
				{
					if (playlistLoader.isStopped())
					{
						// Loading was stopped before it finished
					}
					else
					{
						// Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms
						// before now, fileAge exceeds the limit, so the result is STALE and null;
						// a timestamp later than now gives a negative age and is also STALE, while
						// a limit of 0 or less skips the check.
						fileAge = now - playlistLoader.timestamp;

						if (maxAgeMillisecs > 0)
						{
							if (fileAge < 0 || fileAge > maxAgeMillisecs)
							{
								updateStatus(PlaylistStatus.STALE);
								return loadedPlaylist;
							}
						}

						// createPlaylist is reached only for fresh data.
						loadedPlaylist = playlistLoader.createPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, null filename or empty filename ends at ERROR_SAVING without touching
		// the loader.
		if (playlistToSave == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);

		// The new loader replaces playlistLoader, so cancel and onDestroy now refer to the save
		// loader, which onDestroy skips while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);

		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, filename);

			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Only a thrown IOException reaches this point.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The playlist is static, so it outlives each service instance; IntentService stops itself
	 * whenever its queue is empty.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These checks read preferences, so they show the last stored status even when the service is
	 * not running.
	 */
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Members

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The worker and main threads share this field, and it is used for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * The main thread sets this in onStartCommand and the worker reads it; nothing in the shown
	 * code sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Set by load, expand and setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	// Statics

	private static final String PREFS_NAME = "com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.";

	/**
	 * Other code can use the prefix to build or match this service's action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast actions
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	// Intent and broadcast action extra data
	private static final String EXTRA_PREFIX = "com.mivorio.dev931669.app1066522.PlaylistManager.extra.";

	// Intent-only extra data
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Intent and broadcast extra data
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// Convenience intents

	// LOAD
	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist accept a file of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39731_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
