/*
 * Shows the episode list of one podcast playlist in a RecyclerView and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. In onCreate the playlist is
 * either built at once from resource arrays or requested from Podcast39731_PlaylistManager, which
 * answers later through local broadcasts. onStart binds both services and registers four
 * receivers, and onStop saves state, cancels the cache sync, unbinds and unregisters in the
 * reverse direction. The fields playlist, audioService and cacheService are shared by the menu
 * handlers, the receivers and CacheSyncTask, and each can be null between onStop and the next
 * service connection. Per-episode context menus are built from the cache and player state and
 * dispatched by menu group, with the menu item id carrying the track index.
 */
package com.mivorio.dev931669.app1066522;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39731 extends MivorioActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeSelectListener, PodcastListAdapter.ContextMenuListener
{
	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the local
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Menu group ids double as switch keys in onContextItemSelected; each entry's item id is the
	 * track index it acts on.
	 */
	private static final int MENU_GROUP_SHARE = 4;

	/**
	 * Handled in onContextItemSelected by storing the chosen item as pendingTrack and opening the
	 * progress dialog that starts the metadata fetch.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * These three groups are also the request codes passed to requestPermissions, and
	 * onRequestPermissionsResult maps them back to RingtoneManager types, so they must not clash
	 * with request codes the base class handles.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATIONS = 2;
	private static final int MENU_GROUP_ALARM = 3;

	// Cache-related menus
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Each cache group is added in onCreateEpisodeContextMenu only for states where its action
	 * makes sense, then handled by the matching case in onContextItemSelected.
	 */
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY_TRACK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Ids for the managed dialogs: onCreateDialog builds each once, onPrepareDialog refills it on
	 * every showDialog call.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the ringtone
	 * flow when it sees this code.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Passed to parentChecker by isParentReachable.
	 */
	private static final String SuperClassName = "material";

	/**
	 * Gates the download and download-and-play entries in the episode context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * -1 means not yet computed; onCreate fills it from ColorUtils, and the share actions use its
	 * colour name as fallback text.
	 */
	int accentColor = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is created, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean refreshEnabled;
	private boolean shareContextEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkVisible = false;
	/**
	 * True when the playlist comes from the manager's load or expand path instead of being built
	 * directly; onStop and onRestart consult it.
	 */
	private boolean playlistExpandable;

	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlaybackType playerType = PlaybackType.STREAM;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Display rotation captured in onCreate; stays -1 when no default display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by refreshList or onServiceConnected, which reset it to -1.
	 */
	private int autoPlayIndex = -1;
	/**
	 * True only for a fresh launch (no saved state) that did not come from a notification;
	 * requests playing track 0 once both playlist and service are ready.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Null until the matching ServiceConnection fires; onDestroy clears audioService and onStop
	 * clears cacheService.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Current playlist; replaced by load and expand broadcasts, or by the service's own instance
	 * when that one matches.
	 */
	private Playlist playlist;
	private AudioCacheControl adapterItem;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * audioConnected follows the connection callbacks and audioBindRequested stops onStart and
	 * playTrack from binding twice; onStop unbinds when either is set and resets both.
	 */
	private boolean audioConnected = false;
	private boolean audioBindRequested = false;

	/**
	 * View references looked up lazily; onStop drops trackTitleView and seekBar, so the next use
	 * finds the views again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Last text passed to setStatusText, kept so onCreate can restore it after recreation.
	 */
	private String statusText;

	/**
	 * True while the track info dialog should be visible; saved in the instance state and cleared
	 * by the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;

	/**
	 * Remember which menu group and track index await a permission result across the asynchronous
	 * permission and settings flows; -1 means nothing pending, and every outcome resets both.
	 */
	private int pendingPermissionGroup = -1;
	private int pendingPermissionItem = -1;

	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;

	/**
	 * A single static policy object shared by all instances of this screen.
	 */
	private static MivorioActivity.ActivityPolicy parentChecker = new ActivityPolicy();

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared ActivityPolicy with this activity and the SuperClassName key.
		return parentChecker.isParentReachable(this, SuperClassName);
	}

	/**
	 * Builds the share text for an item: title, then an optional parenthesised artist, album and
	 * date, then the uri, all wrapped in the listening_to string. Example: title "Ep 5", artist
	 * "Ann", no album, a date set gives "Ep 5 (Ann, <abbreviated date>) " plus the uri, passed to
	 * listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text;

		// A null item still yields the listening_to string with an empty argument, so callers
		// never get an empty result from here.
		if (item == null)
		{
			text = "";
		}
		else
		{
			text = item.title;

			// Without a title the uri alone is used and artist, album and date are ignored, even
			// when present.
			if (text == null || text.length() <= 0)
			{
				text = item.uri;
				if (text == null || text.length() <= 0)
					text = "";
				else
					text = item.uri;
			}
			else
			{
				String artist = item.artist;
				String album = item.album;
				String rawDate = item.date;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = rawDate != null && rawDate.length() > 0;

				// The parenthesised part appears only if at least one of artist, album or date is
				// non-empty; commas are inserted only between parts that exist.
				if (hasArtist || hasAlbum || hasDate)
				{
					text += " (";

					if (hasArtist)
					{
						text += artist;

						if (hasAlbum)
							text += ", " + album;

						if (hasDate)
						{
							// The raw date string is parsed by DateParser and shown as an
							// abbreviated date in the device's locale.
							Date date = DateParser.parseDate(rawDate);
							text += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						text += album;

						if (hasDate)
						{
							Date date = DateParser.parseDate(rawDate);
							text += ", "
									+ DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						Date date = DateParser.parseDate(rawDate);
						text += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}

					text += ")";
				}

				// Separates the title block from the uri with a single space.
				if (text.length() > 0)
					text += " ";

				text += item.uri;
			}
		}

		// Wraps the assembled text in the listening_to format string.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Builds a PLAY intent for AudioService carrying the track index, player type 2, the playlist
	 * id when known, the manager's action prefix and an optional title, plus a PendingIntent that
	 * starts the manager's load of the playlist file when sent.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	{
		Intent intent =
				new Intent("com.mivorio.dev931669.app1066522.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			// Omitted for a null playlist, so the service then receives only the track index.
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast39731_PlaylistManager.getActionPrefix());

		if (trackTitle != null && !trackTitle.isEmpty())
		{
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.TITLE", trackTitle);
		}

		// The load intent is wrapped in its own PendingIntent with a fresh request code from
		// IdGenerator, so it does not match a PendingIntent created by an earlier call.
		Intent playlistIntent = Podcast39731_PlaylistManager.createLoadIntent(context, "Podcast39731_playlist.json");

		PendingIntent playlistPendingIntent = PendingIntent
				.getService(context, IdGenerator.nextRequestCode(), playlistIntent, 0);

		intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

		return intent;
	}

	/**
	 * Wraps createPlayIntent in a service PendingIntent under the caller's request code; the
	 * download-and-play action hands it to the cache service as the callback that starts playback.
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	{
		Intent playIntent = createPlayIntent(context, playlist, trackIndex, trackTitle);

		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, playIntent, 0);

		return pendingIntent;
	}

	/**
	 * Final step before setRingtone: storage permission. When already granted it sets the ringtone
	 * at once; otherwise it asks, showing a rationale dialog first when Android says one is due,
	 * and the answer arrives in onRequestPermissionsResult.
	 */
	private void ensureStoragePermission(int ringtoneGroup, final int ringtoneItem)
	{
		// Stored first because the permission answer arrives later, and onRequestPermissionsResult
		// reads pendingPermissionItem to know which track to use.
		pendingPermissionGroup = ringtoneGroup;
		pendingPermissionItem = ringtoneItem;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The menu group is used as the request code, so
								// onRequestPermissionsResult can tell ringtone, notification and
								// alarm apart.
								ActivityCompat.requestPermissions(
										Podcast39731.this,
										new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionGroup);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any button other than the positive one, and a cancel, abandon
								// the pending request.
								pendingPermissionGroup = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
					}
				};

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener
				);
			}
			else
			{
				ActivityCompat.requestPermissions(
						this,
						new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneGroup);
			}

		}
		else
		{
			// Groups other than the three ringtone groups fall through without action; the pending
			// values are still cleared below.
			switch (ringtoneGroup)
			{
				case MENU_GROUP_RINGTONE:
					setRingtone(ringtoneItem, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_GROUP_NOTIFICATIONS:
					setRingtone(ringtoneItem, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_GROUP_ALARM:
					setRingtone(ringtoneItem, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionGroup = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the persisted playlist file; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver. onCreate passes
	 * 0 when track info is being fetched or shown and one day otherwise, and onRestart passes one
	 * day.
	 */
	private void refreshPlaylist(long maxAge)
	{
		// Set up the intent for loading the playlist
		Intent intent = new Intent(
				"com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.action.LOAD",
				null, this, Podcast39731_PlaylistManager.class
		);

		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME",
				"Podcast39731_playlist.json");

		// Set the maximum age for a persisted playlist
		intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		// Runs asynchronously; playlist stays as it was until the answer broadcast arrives.
		startService(intent);
	}

	/**
	 * Item whose info is being fetched; parcelled in onSaveInstanceState so a recreated activity
	 * can fetch it again, and cleared when the fetch ends or is cancelled.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	MetadataTask infoLoadTask;

	/**
	 * Content of the track info dialog, filled before showDialog, read by onPrepareDialog and
	 * saved across recreation; trackInfoScrollY restores the dialog's scroll offset.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * Saved and restored under "LastBad7Html"; a live stream whose uri equals it skips the
	 * metadata request and shows the info without stream data.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives the result of a stream metadata request, possibly off the main thread, and posts
	 * the dialog update through handler so dialog calls run on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Cleared first so a cancel of the progress dialog after this point finds no task left to
		// cancel.
		infoLoadTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;

					// Null, or the object StreamMetadata.empty() returns (compared by reference),
					// means no stream data: only the item title is shown and the stream block
					// stays empty, which hides its row in onPrepareDialog.
					if (metadata == null || metadata == StreamMetadata.empty())
					{
						shoutcast = "";
						trackTitle = item.title;
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");

						// Example: item title "Radio" and stream title "Song" give "Radio", two
						// line separators, then "Song"; an empty stream title leaves just "Radio".
						trackTitle = metadata.getTitle().length() > 0 ?
								item.title + lineSeparator + lineSeparator + metadata.getTitle() : item.title;

						// Show current and peak listeners, limits and stream type (online, etc.)
						shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit) + lineSeparator +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, metadata.bitRate);
					}

					trackShoutcast = shoutcast;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					// Artist, album and year are set empty above, so onPrepareDialog hides those
					// three rows for streams.
					showingTrackInfo = true; // So we'll re-show if rotated
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml, including when lastBadHtml is still
	 * null; a null uri gives false.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Keeps the text for onSaveInstanceState and shows it in the track title view when the layout
	 * has one.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		// Cached after the first lookup; playTrack and onStop reset the cache to null.
		if (trackTitleView == null)
			trackTitleView = (TextView)(findViewById(R.id.track_title));

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Starts playback of one track: moves the playlist cursor, checks the adapter has that item,
	 * hands the playlist to the service, and sends a PLAY intent that resumes from the cached
	 * progress. Nothing is sent when the adapter, the item or the audio service is missing.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			// Moves the cursor before the service gets the playlist, so the service sees the
			// requested track as current.
			playlist.setCurrentIndex(trackIndex);
		}

		// recyclerView must already exist, so this can only run after onCreate.
		PodcastListAdapter adapter = (PodcastListAdapter)(recyclerView.getAdapter());
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setUseCache(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", trackIndex);

			if (cacheService != null)
			{
				// Resume point kept by the cache service; any value of 0 or more is sent as
				// SEEK_TO. Example: 0 after a rewind restarts the track, while a negative value
				// adds no seek at all.
				int progress = cacheService.getProgress(item.uri);

				if (progress >= 0)
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.SEEK_TO", progress);
			}

			startService(intent);

			// Invalidate any cached title view
			trackTitleView = null;

			// The same PLAY intent is used to bind when no connection exists yet;
			// onServiceConnected then fills audioService.
			if (!audioConnected)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Each run flips timeCurrentView between visible and invisible using blinkVisible; it does
	 * nothing until that view has been looked up.
	 */
	private BlinkingRunnable blinkRunnable = new BlinkingRunnable(new Runnable()
	{
		@Override
		public void run()
		{
		    if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones only, that the device has a phone; the
	 * first failing check shows a toast. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type, and reports back through broadcasts.
	 */
	private void setRingtone(final int trackIndex, int ringtoneType)
	{
		// Checked before the playlist, so the missing-storage message wins even with no playlist
		// loaded.
		if (!isExternalStorageMounted())
		{
			Toast
				.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
				.show();
			
			return;
		}
		
		if (playlist != null)
		{
			AudioItem item = playlist.isValid(trackIndex) ? playlist.getItem(trackIndex) : null;
			
			if (item != null)
			{
				// Live streams have no file to set, so they are refused for all three types.
				if (item.streamInfo.isLive())
				{
					// Can't set a ringtone from a live stream
					Toast
						.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG)
						.show();
				}
				else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					// phone not available on wifi only devices
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service does the work off this screen; its RINGTONE_SET or ERROR
					// broadcast reaches SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					
					intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its display name for toast messages.
	 */
	private String ringtoneTypeName(int type)
	{
		String name;
		
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
				
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
				
			// Any type other than ringtone, notification or alarm throws, so callers must pass one
			// of the three constants, as all calls in this class do.
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return name;
	}
	
	/**
	 * Applies a repeat mode to the service and the local playlist, stores its enum name under
	 * "REPEAT_MODE" in a named preferences file, and shows the message when one is given; the
	 * options menu passes null, so only the repeat indicator button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Either target may be missing; each is updated independently.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev931669.app1066522.SoundBoardActivity", Activity.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// One Toast is reused, so quick repeated taps replace its text instead of queueing
				// several toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Returns "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39731_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	/**
	 * Class names read from the activity_000_classes resource array for the base activity.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The audio_main layout must contain the recycler and contentAdLayout views that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Shows an OK/Cancel dialog; the same click listener serves both buttons and tells them apart
	 * by its which argument, while the cancel listener covers back presses and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * First step of the ringtone flow on devices that need the write-settings permission: records
	 * the pending request and offers to open the system screen for this package; onActivityResult
	 * continues with ensureStoragePermission.
	 */
	private void requestWriteSettingsPermission(int ringtoneGroup, final int ringtoneItem)
	{
		pendingPermissionGroup = ringtoneGroup;
		pendingPermissionItem = ringtoneItem;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the per-app write-settings screen; its outcome is checked in
						// onActivityResult under WRITE_SETTINGS_REQUEST.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev931669.app1066522"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionGroup = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionGroup = -1;
				pendingPermissionItem = -1;
			}
		};

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener
		);
	}

	/**
	 * For WRITE_SETTINGS_REQUEST the permission itself is checked instead of resultCode; if
	 * granted and a request is pending, the flow moves on to the storage permission, otherwise the
	 * pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:
				// Dropping the pending values here keeps a later storage result from setting a
				// ringtone the user abandoned.
				if (!canWriteSettings())
				{
					pendingPermissionGroup = -1;
					pendingPermissionItem = -1;
				}
				else if (pendingPermissionGroup != -1 && pendingPermissionItem != -1)
					ensureStoragePermission(pendingPermissionGroup, pendingPermissionItem);

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the ringtone menu groups. A grant of the first permission sets the
	 * ringtone for the stored track; an empty grantResults array, as for an interrupted request,
	 * counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
				// pendingPermissionItem must still hold the track index from
				// ensureStoragePermission; it is cleared only after the switch.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				break;

			case MENU_GROUP_NOTIFICATIONS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case MENU_GROUP_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset for every request code, including the ones passed to the base class.
		pendingPermissionGroup = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Restores saved state first, because a pending or visible track info dialog changes how the
	 * playlist is loaded. Then it reads the autoplay request, picks the playlist path and sets up
	 * volume control, banner and rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39731_activity_title);

		recyclerView = (RecyclerView)(findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the -1 sentinel triggers the lookup, so a value already set is kept.
		if (accentColor == -1)
			accentColor = ColorUtils.accentColor(this);

        boolean gettingTrackInfo = false;

		// Keys here pair with those written in onSaveInstanceState; a pendingTrack restored here
		// makes the next showing of the progress dialog fetch the track info again.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)(savedInstanceState.getParcelable("GettingTrackInfo"));
			gettingTrackInfo = pendingTrack != null;

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

        boolean fromNotification = false;

		if (intent != null)
		{
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

		// Example: rotation gives saved state, so no autoplay; a launch from a notification also
		// gives none; a plain first launch plays track 0, or the "AutoPlayTrack" index, once the
		// service connects.
		pendingAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is not busy this screen starts the work itself; otherwise it waits for
		// the manager's broadcast and leaves playlist null for now.
		if (!Podcast39731_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.needsExpansion(this,
				R.array.Podcast39731_track_types, R.array.Podcast39731_track_files);

			if (playlistExpandable)
			{
				refreshEnabled = true;
				// Passes 0 while track info is pending or shown, and one day otherwise.
				refreshPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id string as expandPlaylist uses, so playlists built on either path carry
				// one identity.
				builder.id = "Podcast39731/podcast_playlist_1066522_931669_39731";

				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast39731_track_files,
					R.array.Podcast39731_track_titles, R.array.Podcast39731_track_descriptions,
					R.array.Podcast39731_track_types);

				// Resource-built playlists get fixed settings: manual source, shuffle from
				// getShuffleMode and repeat off.
				resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.trackClassName = "com.mivorio.dev931669.app1066522.Podcast39731_Episode";

				playlist = resourceBuilder.build();

				// audioService is normally still null here, so refreshList only builds the adapter
				// and autoplay waits for onServiceConnected.
				refreshList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; only a fresh start recomputes whether
			// expansion is needed.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.needsExpansion(this,
					R.array.Podcast39731_track_types, R.array.Podcast39731_track_files);

				refreshEnabled = playlistExpandable;
			}

			// Usually runs before the options menu exists, so startRefreshIndicator just marks the
			// spinner as pending.
			if (Podcast39731_PlaylistManager.isExpanding(this))
				startRefreshIndicator();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adOnLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.showBannerAd(this, adOnLayout);

		// Stored for later comparison; stays -1 when no display is returned.
		Display display = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();

		if (display != null)
			rotation = display.getRotation();
	}
	
	/**
	 * Shows share as an always-visible action when enabled, and keeps the refresh item only when
	 * refreshEnabled, remembering it for the spinner helpers. A spinner requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When share is disabled the item is removed, so the share case in onOptionsItemSelected
		// cannot be reached.
		if (shareMenuEnabled)
		{
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is null whenever refresh is disabled, which makes startRefreshIndicator
		// only set the pending flag.
		if (refreshEnabled)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshProgressPending)
				startRefreshIndicator();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class overload that takes the inflater and a flag set to true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shows "go to current track" only while the service is playing this playlist and the playlist
	 * has a current index; supportInvalidateOptionsMenu after connect and load re-runs this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem goto_menu_item = menu.findItem(R.id.goto_current_track);

		if (goto_menu_item != null)
		{
			boolean enable;

			// Before the service connects the item stays hidden.
			if (playlist == null || audioService == null)
			{
				enable = false;
			}
			else
			{
				boolean playingThis = playlist.matches(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				enable = playingThis && currentTrack != -1;
			}

			goto_menu_item.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items; anything unhandled, including repeat items with no playlist,
	 * goes on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (playingThis && currentTrack != -1)
					{
						// CLEAR_TOP reuses an episode screen already on the back stack instead of
						// stacking another.
						Intent intent = new Intent(this, Podcast39731_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// Only the index travels in the intent, so the playlist is published
						// through the manager before the episode screen starts.
						Podcast39731_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);

						handled = true;
						break;
					}
				}

				// Reached whenever the checks above fail: no playlist, no service, a different
				// playlist playing, or no current index.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position and player state before the expand replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				Analytics.track("Podcast", "Refresh", "Podcast39731");
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					// Unhandled so the base class can still respond.
					handled = false;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.share:
			{
				// Text priority: the service's now-playing text plus the current item's uri, then
				// the local playlist's current item, then the accent colour name as a last resort.
				String text = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();

					// Example: now-playing text "Ep 5" and current uri u give listening_to("Ep 5")
					// + " " + u; if the text equals the no_track string only the uri is shared.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service is missing or has no current track but the local
					// playlist has one.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// Fallback when both sources above produced nothing.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// The base class is asked only when this switch left handled false.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Creates or refreshes the adapter, restores the saved scroll position and, when playlist and
	 * service are both present, consumes any pending autoplay request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		// The first call builds the adapter with the current playlist and whatever cache service
		// is bound, possibly null; later calls only swap the playlist and attach the cache
		// service.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast39731));
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter)(recyclerView.getAdapter());

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);

				if (cacheService != null)
					adapter.setCacheService(cacheService);
			}
		}

		// Restored on every call, so a refresh jumps back to the position saved by
		// savePlaybackState.
		restoreScrollPosition();

		// An explicit autoplay index beats the plain first-launch request, and both flags are
		// cleared whether or not playback started.
		if (playlist != null && audioService != null)
		{
            if (autoPlayIndex >= 0)
            {
                boolean playingThis = playlist.matches(audioService.getPlaylist());

                // Starts only when the service is stopped, or paused on another playlist. Example:
                // with another playlist playing (not paused), index 3 is not played but is still
                // reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
                pendingAutoPlay = false;
            }
			else if (pendingAutoPlay)
			{
				boolean playingThis = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
				{
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applied to every playlist that arrives through a load or expand broadcast.
	 */
	private static Playlist.RepeatMode getRepeatModeDefault()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Asks the manager to write the playlist to the JSON file; the answer is a PLAYLIST_SAVED
	 * broadcast, which needs no handling here.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.action.SAVE",
				null, this, Podcast39731_PlaylistManager.class
		);

		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME",
				"Podcast39731_playlist.json");

		// The intent carries only the file name, so the playlist to save is handed over through
		// the manager first.
		Podcast39731_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hand a freshly loaded playlist to the audio service, keeping the current track where possible
	private void setPlaylistFromLoad(Playlist newPlaylist)
	{
		// Nothing happens before the service connects; onServiceConnected later reconciles the
		// playlist itself.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();

				// If the service holds another object, it is replaced only when it matches the new
				// playlist; a different playlist in the service is left alone and this method
				// returns early.
				if (!servicePlaylist.isSameAs(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();

					// Keeps the service's current index when the new list has the same track
					// there; otherwise finds the playing item, first as an item, then by its uri.
					// Example: an episode added at the top moves the playing one from 4 to 5, so
					// the check at 4 fails and the search finds 5.
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOfItem(currentItem);

							if (index == -1)
								index = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's own cursor
					// unchanged.
					if (newPlaylist.isValid(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the player state so list rows reflect what the service is doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back: track info fields, flags for refresh and expansion, and
	 * the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only written while a fetch is pending, so onCreate sees null otherwise.
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's live scroll offset is read only while it is shown; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Receives the two SetRingtoneService outcomes registered in onStart; neither branch changes
	 * any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev931669.app1066522.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the manager's answers: a loaded or expanded playlist replaces the current one and is
	 * handed to the service, a missing file starts an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String action = intent.getAction();

			// A loaded playlist gets repeat off and the current shuffle mode, is passed to the
			// service, shown, and saved back to the file.
			if ("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean playlistInPlayer;

				// Evaluated against the old playlist before it is replaced: true when the service
				// exists and either has no playlist or plays one matching ours; false when the
				// service is missing.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
				{
					playlistInPlayer = false;
				}
				else
				{
					playlistInPlayer = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands the result over through its static current playlist; a null
				// result leaves everything unchanged.
				Playlist loadedPlaylist = Podcast39731_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					// Modes set here overwrite whatever the loaded file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromLoad(playlist);

					refreshList();

					// Writes the playlist back so the file holds the modes just applied.
					savePlaylist();

					// If this playlist was already in the player, the service gets the new object
					// directly, even when setPlaylistFromLoad returned early.
					if (playlistInPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand the playlist
				expandPlaylist();
			}
			else if ("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same as the loaded case but without saving, since expandPlaylist asked the
				// manager to save after expanding.
				boolean playlistInPlayer;

				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
				{
					playlistInPlayer = false;
				}
				else
				{
					playlistInPlayer = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast39731_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistFromLoad(playlist);

					refreshList();

					if (playlistInPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// Runs even when no playlist was delivered, so the spinner never stays on after an
				// expansion ends.
				stopRefreshIndicator();
			}
			else if ("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// No further action required
			}
			else if ("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Get the extra data
				String statusString = intent.getStringExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING gets a reaction.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
					}
				}
			}
		}
	}

	// Scroll to the top position identified in the saved shared preference value
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

		if (prefs != null)
		{
            // Defaults to 0 before savePlaybackState has written anything.
            int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	/**
	 * Saves the first fully visible list row, plus the playlist's player state name and current
	 * index, into this activity's preferences; runs in onPause and before a refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible or the list is empty, is stored as 0.
			int initialIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (initialIndex == RecyclerView.NO_POSITION)
				initialIndex = 0;

			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", initialIndex);

					if (playlist != null)
					{
						// Written only when a playlist exists; the saved list index does not
						// depend on it.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a playlist exists and the service's playlist matches
	 * it; the audio receiver and prev/next buttons depend on this.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	/**
	 * Below API 23 write-settings is granted at install time, so the check always passes there.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	private boolean isPhoneAvailable()
	{
		boolean phoneAvailable;
		
		// A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE marks a
		// device without one.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		// phone cannot be available when there is no phone type
		phoneAvailable = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		
		return phoneAvailable;
	}
	
	/**
	 * True only in the MEDIA_MOUNTED state; read-only and other states fail.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Replaces the refresh item's view with the refresh_progress layout, or, while the item does
	 * not exist yet, records the request for onCreateOptionsMenu.
	 */
	private void startRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			// The pending flag is cleared once the spinner is really shown, so onCreateOptionsMenu
			// does not start it twice.
			refreshProgressPending = false;
		}
		else
		{
			refreshProgressPending = true;
		}
	}

	/**
	 * Restores the plain refresh icon and clears any pending request, so a menu created later does
	 * not show a stale spinner.
	 */
	private void stopRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		refreshProgressPending = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
	 * JSON file; the answer is PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		// Uses the application context so the service intent does not refer to this activity.
		Intent intent = new Intent(
				"com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast39731_PlaylistManager.class
		);

		// Set the current playlist; it doesn't have any tracks in it but it identifies the playlist, shuffle and repeat mode
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id and modes as the resource-built playlist in onCreate, so the expanded result
		// matches it.
		builder.id = "Podcast39731/podcast_playlist_1066522_931669_39731";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.trackClassName = "com.mivorio.dev931669.app1066522.Podcast39731_Episode";

		// The empty placeholder goes to the manager before the service starts.
		Podcast39731_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast39731_track_files
		);
		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast39731_track_titles
		);
		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast39731_track_descriptions
		);
		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast39731_track_types
		);
		intent.putExtra(
				"com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME",
				"Podcast39731_playlist.json"
		);
		// Makes the manager save after expanding, which is why the EXPANDED branch of the receiver
		// does not save.
		intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh indicator in the Action Bar
		startRefreshIndicator();
	}

	/**
	 * Shows the banner again once the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

        LinearLayout adOnLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showBannerAd(this, adOnLayout);
	}

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so
     * runnables posted from metadata callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Reacts to cache service broadcasts: redraws the list on status changes, warns when a deleted
	 * file belonged to this playlist, starts a fresh cache sync when a cache file finishes
	 * loading, and shows error messages.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Any cache state change redraws all rows, since the adapter shows per-track download
			// state.
			if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// Update adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev931669.app1066522.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					playlist.indexOf(fromUri);
				}
			}
			else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");

				// The toast appears only for uris found in this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null)
				{
					if (playlist.indexOf(fromUri) != -1)
					{
						Toast.makeText(Podcast39731.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");

				// These are the two file names chosen when the cache service connects or on the
				// next onStart; other files are ignored.
				if (fileName != null && (fileName.equals("audio_cache.dat") ||
						fileName.equals("Podcast39731_cache.dat")))
				{
					cacheSyncTask = new CacheSyncTask();

					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR".equals(action))
			{
				// Empty or missing messages show nothing.
				String message = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE");

				if (message != null && message.length() > 0)
				{
					Toast.makeText(Podcast39731.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts, but only while the service plays this playlist; state changes
	 * redraw the list, position changes move the seek bar and time label, and errors go to the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so the list never shows that
			// playlist's state.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev931669.app1066522.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.STATE");
				intent.getIntExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 0);

				// Update adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev931669.app1066522.broadcast.POSITION_CHANGED".equals(action))
			{
				// Skipped while seekBar is null, for example after onStop dropped it.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev931669.app1066522.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					if (timeCurrentView == null)
						timeCurrentView = (TextView)(findViewById(R.id.time_current));

					if (timeCurrentView != null)
						timeCurrentView.setText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev931669.app1066522.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev931669.app1066522.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev931669.app1066522.broadcast.ERROR".equals(action))
			{
				// A null message keeps the current status text.
				String message = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE");

				if (message != null)
					setStatusText(message);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons. Play, pause and stop go through the service intents; prev and
	 * next use the service only while it plays this playlist and otherwise move the local cursor;
	 * the repeat button cycles modes.
	 */
	@Override
	public void onClick(View v)
	{
		int item_id;

		if (v != null)
		{
			item_id = v.getId();

			if (item_id == R.id.play)
			{
				if (audioService != null)
				{
					// Hands the playlist over before PLAY so the service plays this list; with no
					// playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();

					Analytics.track("Podcast", "Play", "Podcast39731");
				}
			}
			else if (item_id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (item_id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (item_id == R.id.prev)
			{
				// When another playlist is playing, only the local cursor moves and the list
				// redraws, so that playback is not disturbed.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();								

					// Update adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (item_id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					// Update adapter
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (item_id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (item_id == R.id.indicator_repeat)
			{
				// A missing playlist counts as OFF. The cycle is OFF to ONE_TRACK to ALL_TRACKS to
				// OFF. Example: ONE_TRACK becomes ALL_TRACKS and the repeating_all_songs message
				// is shown.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String message;

				switch (repeat)
				{
					case OFF:
						repeat = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(repeat, message);
						break;

					case ONE_TRACK:
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(repeat, message);
						break;

					case ALL_TRACKS:
						repeat = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(repeat, message);
						break;
				}
			}
		}
	}

	/**
	 * Opens the episode screen for a tapped row; a negative index, such as
	 * RecyclerView.NO_POSITION, is ignored.
	 */
	@Override
	public final void onEpisodeSelected(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		Intent intent = new Intent(this, Podcast39731_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		// The episode screen receives only the index, so the playlist is published through the
		// manager first.
		Podcast39731_PlaylistManager.setCurrentPlaylist(playlist);

		// The start is wrapped in an ActivityStarter handed to AdHelper.showInterstitial.
		AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
	}

	/**
	 * Builds an episode's context menu: the item id of each entry is the track index, and the
	 * group picks the action. A remote, downloadable item not yet downloaded gets download and
	 * stream choices; any other item gets play and delete choices. Without a bound cache service
	 * only the header and share are added.
	 */
	@Override
	public final void onCreateEpisodeContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValid(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Everything except the header and share depends on the cache service, so a menu
			// opened before it binds is short.
			if (cacheService != null)
			{
				if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isDownloaded(item.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheItemState state = cacheService.getState(item.uri);

						// Download entries are offered only when the item is not queued,
						// downloading, downloaded or playing; download-and-play is also hidden
						// while it streams.
						boolean canDownload = state != CacheItem.CacheItemState.QUEUED
								&& state != CacheItem.CacheItemState.DOWNLOADING
								&& state != CacheItem.CacheItemState.DOWNLOADED
								&& state != CacheItem.CacheItemState.PLAYING;

						if (canDownload)
						{
							if (cacheService.getState(item.uri) != CacheItem.CacheItemState.STREAMING)
								menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);

							menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if (cacheService.getState(item.uri) == CacheItem.CacheItemState.DOWNLOADING)
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheItemState streamState = cacheService.getState(item.uri);

					// Stream is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = streamState != CacheItem.CacheItemState.STREAMING
							&& streamState != CacheItem.CacheItemState.DOWNLOADING
							&& streamState != CacheItem.CacheItemState.DOWNLOADED
							&& streamState != CacheItem.CacheItemState.PLAYING;

					if (canStream)
						menu.add(MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);

					// Pause, stop and rewind relate to the service's current track, so they need
					// the service to play this playlist with this row current.
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);

					if (isCurrent && audioService.isPlaying())
						menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

					// For a track that is not current, rewind appears only when cached progress is
					// above 0, meaning a saved resume point exists.
					if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					boolean isCurrent = audioService != null && playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrent(trackIndex);

					// This branch reads the player state stored in the playlist. Example: current
					// track Paused gives Play, Stop, Rewind when the position is above 0, and
					// Delete when it is downloaded; Playing hides Play and adds Pause.
					AudioService.PlayerState state = playlist.playerState;

					if (!isCurrent || state != AudioService.PlayerState.Playing)
						menu.add(MENU_GROUP_PLAY_TRACK, trackIndex, 0, R.string.audio_context_menu_play);

					if (isCurrent)
					{
						if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
							menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);

						if (state != AudioService.PlayerState.Stopped)
							menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if (cacheService.getProgress(item.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items with a downloaded file.
					if (item != null && cacheService.isDownloaded(item.uri))
						menu.add(MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
				}
			}

			// Share is added last, independent of the cache service.
			if (shareContextEnabled)
				menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context menu choice by group, with the item id as the track index; an item id
	 * of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		boolean result;
		int item_id = menuItem.getItemId();

		// Known groups always report the choice as handled, even when their checks fail and
		// nothing happens.
		if (item_id != -1)
		{
			result = true;

			int group_id = menuItem.getGroupId();

			switch (group_id)
			{
				// Each ringtone group proceeds only when its pending flag is true, then asks for
				// write-settings before storage permission, as each step is needed.
				case MENU_GROUP_RINGTONE:
					if (ringtonePermissionPending)
					{
						if (canWriteSettings())
							ensureStoragePermission(MENU_GROUP_RINGTONE, item_id);
						else
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE, item_id);
					}
					break;

				case MENU_GROUP_NOTIFICATIONS:
					if (notificationPermissionPending)
					{
						if (canWriteSettings())
							ensureStoragePermission(MENU_GROUP_NOTIFICATIONS, item_id);
						else
							requestWriteSettingsPermission(MENU_GROUP_NOTIFICATIONS, item_id);
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmPermissionPending)
					{
						if (canWriteSettings())
							ensureStoragePermission(MENU_GROUP_ALARM, item_id);
						else
							requestWriteSettingsPermission(MENU_GROUP_ALARM, item_id);
					}
					break;

				// Stores the item and shows the progress dialog; onPrepareDialog starts the actual
				// metadata request.
				case MENU_GROUP_TRACK_INFO:
				{
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(item_id);

						if (item != null)
						{
							pendingTrack = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
				break;

				// Shares the same text that buildNowPlayingText produces for the chosen item.
				case MENU_GROUP_SHARE:
                    if (shareContextEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(item_id);

                            if (item != null)
                            {
                                String text = buildNowPlayingText(item);

                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Downloads the item and plays it when done, through a play PendingIntent given to
                // the cache service, or to a DOWNLOAD intent with AUTOPLAY when the service is not
                // bound.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(item_id);

                        // Items that cannot be downloaded and live streams are skipped silently.
                        if (item == null || !item.isDownloadable() || item.streamInfo.isLive())
                            break;

                        Intent intent;
                        // A fresh request code keeps this PendingIntent separate from earlier ones
                        // for other tracks.
                        int requestCode = IdGenerator.nextRequestCode();

                        PendingIntent pendingIntent =
                                createPlayPendingIntent(this, playlist, item_id, item.title, requestCode);

                        if (pendingIntent != null)
                        {
                            // With no bound service the same request goes out as a DOWNLOAD intent
                            // carrying the PendingIntent as AUTOPLAY_INTENT.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.mivorio.dev931669.app1066522.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );

                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                            Analytics.track("Podcast", "Play", "Podcast39731");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

					// Same checks as download-and-play, but no playback follows.
					case MENU_GROUP_DOWNLOAD:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(item_id);

							if (item == null || !item.isDownloadable() || item.streamInfo.isLive())
								break;

							if (cacheService != null)
							{
								// downloadIfNeeded is called with the uri and false.
								cacheService.downloadIfNeeded(item.uri, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

					// Needs a bound cache service; otherwise the choice is ignored.
					case MENU_GROUP_CANCEL_DOWNLOAD:
					{
						if (playlist != null && cacheService != null)
						{
							AudioItem item = playlist.getItem(item_id);

							if (item != null)
								cacheService.cancelDownload(item.uri);
						}
					}
					break;

					// Stream and play share playTrack, which resumes from the cached progress.
					case MENU_GROUP_STREAM:
					case MENU_GROUP_PLAY_TRACK:
						playTrack(item_id);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();

						Analytics.track("Podcast", "Play", "Podcast39731");
						break;

					// Acts only on the service's current track of this playlist, so a menu opened
					// on another row cannot pause unrelated playback.
					case MENU_GROUP_PAUSE:
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(item_id))
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					case MENU_GROUP_STOP:
						if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrent(item_id))
						{
							audioService.playerType = 2;
							audioService.setUseCache(true);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						break;

					// For the current track, seeks the player to 0 and resets stored progress; for
					// any other track, resets only the stored progress, so the next playTrack
					// sends SEEK_TO 0. The list redraws only when something changed.
					case MENU_GROUP_REWIND:
					{
						boolean needUpdate = false;

						if (audioService != null && playlist != null)
						{
							// The service and playlist must both exist, otherwise nothing is
							// reset.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(item_id))
							{
								audioService.playerType = 2;
								audioService.setUseCache(true);
								audioService.seekTo(0);

								if (cacheService != null)
									cacheService.setProgress(playlist.getUri(item_id), 0);

								needUpdate = true;
							}
							else if (cacheService != null)
							{
								// Without a bound cache service a non-current track cannot be
								// rewound.
								cacheService.setProgress(playlist.getUri(item_id), 0);
								needUpdate = true;
							}

							if (needUpdate)
							{
								// Update adapter
								RecyclerView.Adapter adapter = recyclerView.getAdapter();

								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
					}
					break;

					// Deletes through the bound service or a DELETE intent; the resulting DELETED
					// broadcast shows the toast in AudioCacheServiceReceiver.
					case MENU_GROUP_DELETE:
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(item_id);

							if (item != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteDownload(item.uri);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);

									intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", item.uri);
									startService(intent);
								}
							}
						}
					}
					break;

					// Groups not listed here belong to the base class.
					default:
						result = super.onContextItemSelected(menuItem);
						break;
				}
		}
		else
		{
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * For manager-driven playlists, a returning screen re-syncs with the manager's status:
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit, and other
	 * states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// AdHelper.resume is called only for expandable playlists.
		if (playlistExpandable)
		{
			AdHelper.resume();

			// Check to see if we need to expand the playlist
			PlaylistStatus playlistStatus = Podcast39731_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves the scroll position on every pause so restoreScrollPosition can return to it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Marks that the activity is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels any running metadata task with interruption and drops the service reference;
	 * unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}

		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * -1 leaves toolbarColor unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	/**
	 * Binds the audio and cache services unless already bound or requested, then registers each
	 * receiver that is not yet registered; onStop undoes all of this, so each start registers
	 * again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayMode(this);

		// The START intent with player type 2 is used only for binding, and BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!audioConnected && !audioBindRequested)
		{
			audioBindRequested = true;    // so we don't do this again

			// Start the player
			Intent intent =
					new Intent("com.mivorio.dev931669.app1066522.audio.action.START", null, this, AudioService.class);

			// Specify player type
			intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it keeps running after this screen
		// unbinds.
		if (!cacheBound && !cacheBindRequested)
		{
			// Start the cache service
			cacheBindRequested = true;    // so we don't do this again

			Intent intent;

			intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);

			startService(intent);

			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// When already bound, the cache file choice and preload are repeated here instead of
			// in onServiceConnected.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Podcast39731_cache.dat");
		}

		// Each receiver is registered with its list of actions and the default category.
		if (cacheServiceReceiver == null)
		{
			IntentFilter broadcastFilter =
					new IntentFilter("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADED");

			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.STATUS_CHANGE");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ALREADY_IN_CACHE");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DELETED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.LOADED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.CANCELLED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();

			if (cacheServiceReceiver != null)
				broadcastManager.registerReceiver(cacheServiceReceiver, broadcastFilter);
		}

		if (audioReceiver == null)
		{
			IntentFilter broadcastFilter =
					new IntentFilter("com.mivorio.dev931669.app1066522.broadcast.STATE_CHANGED");

			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_SET");

			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter broadcastFilter =
					new IntentFilter("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_LOADED");

			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.mivorio.dev931669.app1066522.Podcast39731.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
		}
	}

	/**
	 * Once bound, fetches the service instance and reconciles playlists: an empty or missing
	 * service playlist gets ours, a matching one replaces ours so the list shows its live state,
	 * and a different one is left playing. Then a cache sync runs and any pending autoplay starts.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to the AudioService, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			// serviceReference.get() is stored as is; a null result skips the reconciliation
			// below.
			audioService = (AudioService)(binder.serviceReference.get());
			audioConnected = true;

			if (playlist != null && audioService != null)
			{
				// Check to see if we had a playlist in progress
				Playlist checkPlaylist = audioService.getPlaylist();

				// Player type 2 and caching are switched on only for playlists this screen
				// controls.
				if (checkPlaylist == null || checkPlaylist.size() == 0)
				{
					// Tell the service the playlist we want to play
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setUseCache(true);
				}
				else if (playlist.matches(checkPlaylist))
				{
					// Remember this playlist
					playlist = checkPlaylist;
					// The service's instance holds its live index and state, so it replaces the
					// local one.
					audioService.playerType = 2;
					audioService.setUseCache(true);

					// Update the adapter
					PodcastListAdapter adapter = (PodcastListAdapter)(recyclerView.getAdapter());

					if (adapter != null)
						adapter.setPlaylist(checkPlaylist);
				}

				// States can be resynced only now that the service is known.
				cacheSyncTask = new CacheSyncTask();

				if (cacheSyncTask != null)
					cacheSyncTask.execute();

				// Unlike refreshList, this plays without checking whether the service is stopped
				// or paused.
				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Get updated menu options
			supportInvalidateOptionsMenu();
		}

		// Only the flag is cleared; onStop still unbinds because audioBindRequested stays set.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioConnected = false;
		}
	};

	/**
	 * Same pattern as the audio pair: bound tracks the connection, requested stops a second bind,
	 * and onStop resets both.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;


    /**
     * Once bound, selects audio_cache.dat as the current file and preloads Podcast39731_cache.dat,
     * then gives the service to the adapter and runs a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// We've bound to the AudioCacheService, cast the IBinder and get the service instance
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)(serviceBinder.serviceReference.get());
			cacheBound = true;

			// The preload ends in a LOADED broadcast for that file name, which triggers another
			// sync in AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preload("Podcast39731_cache.dat");

			// Caching in the player is switched on only when it plays this playlist.
			if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()))
				audioService.setUseCache(true);

			PodcastListAdapter adapter = ((PodcastListAdapter)recyclerView.getAdapter());

			if (adapter != null)
				adapter.setCacheService(cacheService);

			cacheSyncTask = new CacheSyncTask();

			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The adapter's cache control is cleared so rows stop reading a service that went
			// away.
			adapterItem = null;

			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setCacheControl(null);
		}
	};

	/**
	 * Copies the player position into the seek bar and time label, then reposts itself on seekBar
	 * every 1000 ms while playing; it stops once playback stops or the service or seek bar is
	 * gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
				return;

			int position = audioService.getPosition();

			// -1 means no position; the bar receives -1 and the label shows 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);

				if (timeCurrentView == null)
					timeCurrentView = (TextView)(findViewById(R.id.time_current));

				if (timeCurrentView != null)
					timeCurrentView.setText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);

				if (timeCurrentView == null)
					timeCurrentView = (TextView)(findViewById(R.id.time_current));

				if (timeCurrentView != null)
					timeCurrentView.setText("0:00");
			}

			// Not reposted when paused or stopped.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000L);
		}
	};

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Nothing extra on cancellation; onPostExecute does not run for a cancelled task.
		 */
		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Brings each cached track's keep flag and state in line with the files on disk and the
		 * player, auto-downloads queued tracks, and reports whether anything changed. The loop
		 * stops early when the task is cancelled, as onStop does.
		 */
		@Override
		protected Boolean doInBackground(Void... voids)
		{
			// Any change sets this flag, which onPostExecute uses to redraw the list once.
			boolean dataChanged = false;
			// The screen lets these fields go when it stops, maybe while this still runs
			final Playlist playlist = Podcast39731.this.playlist;
			final AudioCacheService cacheService = Podcast39731.this.cacheService;
			final AudioService audioService = Podcast39731.this.audioService;

			if (playlist != null && cacheService != null)
			{
				// With cleanup disabled, files are not checked on disk and downloads always count
				// as present.
				boolean useCleanupSetting = CachePreferences.isCleanupEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (audioService != null)
				{
					// When another playlist plays, thisTrack is compared with AudioItem.empty()
					// and playingThis is false, so no track here is treated as current.
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					AudioItem currentAudioItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = playlist.size();

					// Only tracks found in the cache get keep and state corrections; the
					// current-track update below applies to any track.
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						boolean thisTrack = item.isSameTrack(currentAudioItem);

						if (cacheService.isCached(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							// A kept item loses keep when cleanup is on and its file path is empty
							// or the file no longer exists on disk.
							if (cacheItem.keep)
							{
								// Check to see if the file still exists
								if (!(!useCleanupSetting || cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.filePath)).exists()))
								{
									// Only clears the keep flag; the state is left as it is.
									cacheService.setKeep(uri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
							{
								// Check to see if the file still exists
								if (!useCleanupSetting || cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.filePath)).exists())
								{
									// Keep it
									cacheService.setKeep(uri, true);
								}
								else
								{
									// No longer downloaded
									cacheService.setState(uri, CacheItem.CacheItemState.NONE);
								}

								// Counted as a change in both outcomes: keep set when the file
								// exists or cleanup is off, state reset to NONE otherwise.
								// Example: cleanup on, file deleted gives NONE.
								dataChanged = true;
							}

							// The state read here comes from the CacheItem fetched before the
							// updates above.
							CacheItem.CacheItemState state = cacheItem.state;

							// With auto download on, queued items that are downloadable and not
							// live are passed to downloadIfNeeded.
							if (autoDownload && state == CacheItem.CacheItemState.QUEUED)
							{
								if (item.isDownloadable() && !item.streamInfo.isLive())
								{
									// queue the item for auto download
									cacheService.downloadIfNeeded(item.uri, false);
								}
							}
							else if (state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
							{
								// If we're not playing this playlist or it's not this track, set the state
								// back to stopped
								if (!playingThis || !thisTrack)
								{
									// Reset to stopped
									cacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
									// A track still marked PLAYING or STREAMING that the service
									// is not playing is reset to STOPPED.
									dataChanged = true;
								}
							}
						}

						// The service's current track takes its state from the player: STREAMING
						// or PLAYING while playing, PAUSED while paused; other player states leave
						// it unchanged.
						if (playingThis && thisTrack)
						{
							if (audioService.isPlaying())
							{
								CacheItem.CacheItemState state =
										audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;

								cacheService.setState(uri, state);
								dataChanged = true;
							}
							else if (audioService.isPaused())
							{
								cacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the service only file checks run; no play or auto-download states
					// change.
					int numTracks = playlist.size();

					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;

						if (cacheService.isCached(uri))
						{
							CacheItem cacheItem = cacheService.getItem(uri);

							if (cacheItem.keep)
							{
								// Check to see if the file still exists
								if (!(!useCleanupSetting || cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.filePath)).exists()))
								{
									cacheService.setKeep(uri, false);
									dataChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
							{
								// Check to see if the file still exists
								if (!(!useCleanupSetting || cacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
										new File(cacheService.getFilePath(cacheItem.filePath)).exists()))
								{
									// No longer downloaded
									cacheService.setState(uri, CacheItem.CacheItemState.NONE);
								}
								else
								{
									// Keep it
									cacheService.setKeep(uri, true);
								}

								// Same outcome as the first loop, written with the condition
								// negated and the branches swapped.
								dataChanged = true;
							}
						}
					}
				}
			}

			return dataChanged;
		}

		/**
		 * Redraws the list only for an uncancelled run that changed something and while
		 * recyclerView exists.
		 */
		@Override
		protected void onPostExecute(Boolean dataChanged)
		{
			if (!isCancelled())
			{
				if (dataChanged && recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds each managed dialog once; until removeDialog is called the same instance is reused
	 * and only onPrepareDialog runs again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Indeterminate progress shown while metadata loads.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running task and removes the dialog so the next showDialog
				// builds a new one; with no task running, nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoLoadTask != null)
						{
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

			// The inflated view is kept in trackInfoView for onPrepareDialog to fill and
			// onSaveInstanceState to read the scroll offset.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so a rotation afterwards does
								// not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private View trackInfoView;

	/**
	 * For the progress dialog this starts the metadata request for pendingTrack, so each showing,
	 * including after recreation, begins a fresh fetch. For the info dialog it fills the title and
	 * shows or hides each optional row by whether its value is empty.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		TextView text;
		View heading, line;

		switch (dialogId)
		{
			// Three paths: live streams use StreamMetadataTask, assets use AssetMetadataTask with
			// an opened file descriptor, and other uris use UrlMetadataTask; all finish through a
			// MetadataListener.
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = pendingTrack;
				if (item != null)
				{
					// A live stream whose uri matches lastBadHtml skips the request and shows the
					// dialog without stream data.
					if (item.streamInfo.isLive())
					{
						// It's a stream, so we can only ask it for various metadata
						if (!isNewBadHtml(item.uri))
						{
							// Show track info 
							showTrackInfo(item, StreamMetadata.empty());
						}
						else
						{
							// Get the info
							pendingTrack = item;

							MetadataListener listener = new MetadataListener()
							{
								@Override
								public void onMetadataRetrieved(StreamMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};

							StreamMetadataTask streamTask = new StreamMetadataTask(listener);
							infoLoadTask = streamTask;

							// The task is remembered in infoLoadTask first, so cancelling the
							// progress dialog can stop it.
							streamTask.execute(item.uri);
						}
					}
					else
					{
						// Non-live items get album, artist, title and year from the file's own
						// metadata instead of the stream.
						pendingTrack = item;

						MetadataListener listener = new MetadataListener()
						{
							@Override
							public void onMetadataRetrieved(final StreamMetadata metadata)
							{
								// Cleared before posting, so a cancel arriving afterwards finds no
								// task to cancel.
								infoLoadTask = null;
								pendingTrack = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											// Each missing or empty field becomes the unknown
											// string, so all four rows show for files; only the
											// stream row is hidden.
											String album =
													metadata.getAlbum() != null && metadata.getAlbum().length() > 0 ?
															metadata.getAlbum() : getString(R.string.unknown);

											String artist =
													metadata.getArtist() != null && metadata.getArtist().length() > 0 ?
															metadata.getArtist() : getString(R.string.unknown);

											String title =
													metadata.getTitle() != null && metadata.getTitle().length() > 0 ?
															metadata.getTitle() : getString(R.string.unknown);

											String year =
													metadata.getYear() != null && metadata.getYear().length() > 0 ?
															metadata.getYear() : getString(R.string.unknown);

											trackAlbum = album;
											trackArtist = artist;
											trackTitle = title;
											trackYear = year;
											trackShoutcast = "";
											trackDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true; // So we'll re-show if rotated
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};

						// Asset items are opened from the app's assets; any other uri is read by
						// UrlMetadataTask.
						if (item.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(listener);
							infoLoadTask = assetTask;

							try
							{
								String file = item.uri;

								// If there is an assets subfolder associated with the playlist, get the full URI
								String folder = playlist.folder;

								// Example: folder "ep" and uri "a.mp3" open "ep/a.mp3"; a null or
								// empty folder opens the uri unchanged.
								if (folder != null && !"".equals(folder))
									file = folder + "/" + file;

								// openFd throws IOException when the asset cannot be opened, which
								// leads to the toast below.
								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(file);
								assetTask.execute(assetFileDescriptor);
							}
							catch (IOException e)
							{
								// Clears the task state and, on the UI thread, removes the
								// progress dialog and names the track in an error toast.
								e.printStackTrace();
								infoLoadTask = null;
								pendingTrack = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											String message =
													getString(R.string.error_getting_track_info, item.title);

											Toast.makeText(Podcast39731.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							UrlMetadataTask urlTask = new UrlMetadataTask(listener);
							infoLoadTask = urlTask;

							urlTask.execute(item.uri);
						}
					}
				}
				else
				{
					// With no pending track the progress dialog is removed and a no_track_selected
					// toast explains why.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								String message = getString(R.string.no_track_selected);
								Toast.makeText(Podcast39731.this, message, Toast.LENGTH_LONG).show();
							}
						});
					}

				}
				break;

			// Fills the view only while showingTrackInfo is true and the view exists.
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					// Set the track title
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						// An empty or missing title shows the track_has_no_title string instead.
						String title = trackTitle != null
								&& trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
						text.setText(title);
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);

					// Artist, album, year, stream and description rows each hide heading, divider
					// and text together when their value is empty, so no orphan heading shows.
					if (trackArtist != null && trackArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null)
						{
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							// The saved scroll offset is restored only when a description is
							// shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// Posted so scrollTo runs after the new text is laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
		}
	}

	/**
	 * Tears down what onStart set up: saves an expandable playlist, cancels the cache sync,
	 * unbinds both services, unregisters all four receivers and drops view references.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipped while the manager is already saving or expanding, so two writes do not compete.
		if (playlistExpandable && !Podcast39731_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelled before the fields it reads are cleared below; the task itself works on copies
		// taken when it started.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also when only a bind was requested, which covers a connection that never
		// completed.
		if (audioConnected || audioBindRequested)
		{
			// Unbind from the service
			unbindService(audioConnection);

			audioConnected = false;
			audioBindRequested = false;
		}

		// Remove the cache control from the adapter so it can be garbage collected
		PodcastListAdapter adapter = ((PodcastListAdapter)recyclerView.getAdapter());

		// The adapter stops using cache control once the service is unbound.
		if (adapter != null)
			adapter.setCacheControl(null);

		// Must run before cacheService is set to null below, so the save request gets the bound
		// instance.
		AudioCacheService.requestSave(this, cacheService);

		// Clearing cacheBindRequested lets the next onStart bind again.
		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Each receiver is set to null after unregistering, so onStart registers a fresh one.
		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so later lookups find the views again instead of using stale references.
		trackTitleView = null;
		seekBar = null;

		// Also clears any pending spinner request, so the next menu starts without one.
		stopRefreshIndicator();
	}

	/**
	 * Latest sync task, cancelled in onStop; a new one replaces it on each service connection or
	 * cache load.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Gate the three ringtone context actions in onContextItemSelected; each starts false.
	 */
	private boolean ringtonePermissionPending = false;
	private boolean notificationPermissionPending = false;
	private boolean alarmPermissionPending = false;

	/**
	 * Last toolbar colour reported by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Single toast reused by setRepeatMode, created on first use.
	 */
	private Toast toast = null;
}
