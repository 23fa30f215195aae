/*
 * Shows a podcast's episode list and drives playback, downloads and track info for it by talking
 * to a bound audio playback service, a bound audio cache service and a playlist manager service.
 * The playlist either comes straight from resource arrays or, when those need expansion, is loaded
 * or expanded by the playlist manager, which hands results back through its static
 * current-playlist slot and local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers four local receivers, and onStop unbinds and unregisters them, so
 * the service fields are only usable between those calls. Each connection and each cache file load
 * starts a CacheSyncTask that reconciles cached-file states with the files on disk and the
 * player's state, while list rows, context menus and dialogs all read the shared playlist field.
 */
package com.mivorio.dev931669.app1066522;

import android.Manifest;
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

public class Podcast39737 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.EpisodeSelectListener, PodcastListAdapter.ContextMenuListener
{
    //region static fields

    private static boolean downloadEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it, with the "material" setting, whether
     * the parent screen can be reached.
     */
    private static MivorioActivity.ActivityPolicy			activityPolicy				= new MivorioActivity.ActivityPolicy();

    /**
     * Ids passed to the framework's managed-dialog calls (showDialog, removeDialog);
     * onCreateDialog builds and onPrepareDialog fills each. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog shown while metadata is fetched, and DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first three codes double as runtime-permission request codes and as values of
     * pendingRequestCode, so onRequestPermissionsResult and setSoundWithPermission map each one
     * back to a RingtoneManager sound type; 50 is only the activity request code for the system
     * write-settings screen and is checked in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_STORAGE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Group ids for the per-episode context menu; every item added in onCreateEpisodeContextMenu
     * uses the episode's playlist index as its item id, so onContextItemSelected reads the action
     * from the group id and the episode from the item id.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    //endregion

    //region distinctive fields

    boolean				showingTrackInfo;

    /**
     * Text of the track info dialog, filled by showTrackInfo and read by onPrepareDialog; they are
     * written to and read back from the saved instance state so the dialog survives recreation.
     */
    String				trackInfoTitle;

    String				trackInfoAlbum;
    String				trackInfoArtist;
    String				trackInfoYear;
    String				trackInfoShoutcast;
    String				trackInfoDescription;

    /**
     * Episode whose info is being fetched; non-null while the progress dialog's fetch is running,
     * and saved as a parcelable under GettingTrackInfo so onCreate knows a fetch was interrupted.
     */
    AudioItem 			trackInfoItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo clears it when a result arrives.
     */
    MetadataTask 		trackInfoTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackType 				playbackType 			= PlaybackType.STREAM;

    //endregion

    //region dynamic fields

    int accentColor = -1;

    /**
     * Remember which sound type (one of the REQUEST_* codes) and which playlist index a
     * set-as-sound request is for while a permission dialog, the system permission prompt or the
     * write-settings screen is open; -1 in both means nothing is pending.
     */
    private int						pendingRequestCode		= -1;
    private int						pendingItemIndex		= -1;

    /**
     * Created on first use in setRepeatMode and then reused, so a fast series of repeat-mode
     * changes updates one toast instead of queueing several.
     */
    private Toast					toast					= null;
    private int						primaryColor			= -536870913;
    private int						secondaryColor			= -536870913;

    /**
     * Gate the set-as-ringtone, notification and alarm actions in onContextItemSelected; while a
     * flag is false the selection is consumed and nothing else happens.
     */
    private boolean					canSetRingtone			= false;
    private boolean					canSetNotification		= false;
    private boolean					canSetAlarm				= false;
    /**
     * shareEnabled controls the Share entry of the episode context menu and its handling;
     * shareMenuVisible controls whether onCreateOptionsMenu keeps the toolbar share action.
     */
    private boolean					shareEnabled			= true;
    private boolean					shareMenuVisible		= true;
    /**
     * Current phase of timeBlinker: true while the time text has been made invisible.
     */
    private boolean					currentTimeHidden		= false;

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the track info fallbacks use it to touch dialogs from whatever thread reports a result.
     */
    private final Handler			handler					= new Handler();
    /**
     * Screen rotation read from the default display at the end of onCreate.
     */
    private int						displayRotation			= -1;
    /**
     * Episode index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * updateAdapter or the audio service connection first sees it with both playlist and service
     * available plays it and resets it to -1, so it is used once.
     */
    private int						autoPlayTrack			= -1;
    /**
     * True between onRetainCustomNonConfigurationInstance, which runs when the activity is
     * recreated for a configuration change, and the next onPause.
     */
    private boolean					configChanging;

    //region threads and timers

    // Toggles the visibility of the current time text
    private BlinkingRunnable timeBlinker = new BlinkingRunnable(new Runnable()
    {
        // Each run flips the current time text between visible and invisible, doing nothing while
        // the view has not been looked up; repeating it is left to the BlinkingRunnable wrapper.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (currentTimeHidden)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeHidden = !currentTimeHidden;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar and time text, then schedules itself again
     * one second (1000 ms) later on the seek bar, but only while the service reports playing, so
     * the loop ends by itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // The service returns -1 when it has no position; that case shows 0:00, and
                    // the seek bar clamps the -1 progress to its minimum.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Podcast39737.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //endregion

    //region services

    private AudioService 				audioService;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding is set when a bind is
     * requested so onStart does not bind twice before the connection arrives, and onStop unbinds
     * whenever either flag is set.
     */
    private boolean 					serviceBound 			= false;
    private boolean						serviceBinding			= false;

    /**
     * Set by cacheServiceConnection and set back to null in onStop; every use checks for null
     * because list rows and menus can run before the connection arrives.
     */
    private AudioCacheService 			audioCacheService;
    private boolean 					cacheServiceBound;
    private boolean						cacheServiceBinding;

    /**
     * Each receiver is created and registered with the local broadcast manager in onStart only if
     * its field is null, and unregistered and nulled in onStop, so a null field means that
     * receiver is not registered.
     */
    private AudioServiceReceiver		audioServiceReceiver;
    private AudioCacheServiceReceiver 	audioCacheServiceReceiver;
    private SetRingtoneReceiver 		setRingtoneReceiver;
    private PlaylistManagerReceiver		playlistManagerReceiver;
    private LocalBroadcastManager		localBroadcastManager;

    /**
     * Most recently started sync task, which onStop cancels; a new task replaces the field on each
     * service connection and cache file load.
     */
    private CacheSyncTask				syncTask;

    //endregion

    //region data

    private Playlist				playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheControl		cacheSnapshot;

    /**
     * True only for a fresh launch (no saved state) that did not come from a notification;
     * updateAdapter or the audio service connection then plays episode 0 once if the player is
     * stopped, or paused on another playlist.
     */
    private boolean					autoPlayOnStart;
    /**
     * Whether the resource arrays describe a playlist that the playlist manager must load or
     * expand; it decides whether onStop saves the playlist and whether onRestart refreshes it, and
     * it is saved across recreation.
     */
    private boolean					playlistExpandable;

    /**
     * Compared by isNewHtml with an episode uri to decide whether live stream stats are fetched
     * again, and saved as LastBad7Html; being volatile, a write from another thread is visible to
     * the main thread.
     */
    volatile String					lastBadHtml;

    //endregion

    //region ui

    private TextView				trackTitleView;
    /**
     * Last text shown in the track title view, kept so onSaveInstanceState can restore it.
     */
    private String					statusText;
    private SeekBar					seekBar;
    private TextView				currentTimeView;

    /**
     * The episode list; its adapter is created once in updateAdapter and afterwards only given new
     * playlists and cache services.
     */
    protected RecyclerView 				recyclerView;
    protected LinearLayoutManager		layoutManager;
    /**
     * refreshMenuItem is the toolbar refresh item or null; refreshProgressPending records a
     * spinner request made before the menu existed so onCreateOptionsMenu can apply it;
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem				refreshMenuItem;
    private boolean					refreshProgressPending;
    private boolean					needRefreshAction;

    /**
     * Inflated once per info dialog in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View					trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved and reapplied after the dialog is
     * laid out; showTrackInfo resets it to 0 for new info.
     */
    int								trackInfoScrollY;
    /**
     * Toolbar color reported by onToolbarSwatchReady, ignored when -1.
     */
    private int						toolbarColor;

    //endregion

    //endregion

    //region utility

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String trackTitle, int requestCode)
    {
        // Wraps createPlayIntent in a service PendingIntent so the cache service can start
        // playback when a download finishes; callers pass a fresh request code because
        // PendingIntent hands back an existing one when both the request code and the intent
        // match.
        Intent intent = createPlayIntent(context, playlist, itemIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the PLAY intent for AudioService carrying the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager action prefix and a non-empty
     * title. It also embeds a PendingIntent that asks the playlist manager to load
     * Podcast39737_playlist.json, so the service can obtain the playlist on its own when it is
     * started from the pending intent.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int itemIndex, String trackTitle)
    {
        Intent intent = new Intent("com.mivorio.dev931669.app1066522.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_MANAGER_PREFIX", Podcast39737_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev931669.app1066522.extra.TITLE", trackTitle);
        }

        Intent playlistIntent = Podcast39737_PlaylistManager.createLoadIntent(context, "Podcast39737_playlist.json");
        // A new request code for every call keeps this load PendingIntent distinct from any
        // earlier one built from the same intent.
        PendingIntent playlistPendingIntent = PendingIntent.getService(context, IdGenerator.nextRequestCode(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

        return intent;
    }

    /**
     * Builds share text from an episode. With a title, the result is the title, then artist, album
     * and formatted date in parentheses joined by ", " for whichever are non-empty, then a space
     * and the uri; without a title, the uri alone, or an empty string when there is none. For
     * example title "Ep 1", artist "Host", album "Show", no date and uri "ep1.mp3" give "Ep 1
     * (Host, Show) ep1.mp3". The text is always passed through the listening_to format string
     * before being returned.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // Parentheses are added only when at least one of artist, album or date is
                // present, so a bare title with uri "ep1.mp3" becomes "Ep 1 ep1.mp3".
                if (hasArtist || hasAlbum || hasDate)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasDate)
                        {
                            Date d = DateParser.parseDate(date);
                            // Dates are shown abbreviated and without a time, formatted for the
                            // device locale by DateUtils.
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasDate)
                        {
                            Date d = DateParser.parseDate(date);
                            title += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date d = DateParser.parseDate(date);
                        title += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // Reached only with a non-empty title, so the space before the uri is always added
                // here.
                if (title.length() > 0)
                {
                    title += " ";
                }
                title += item.uri;
                trackTitle = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }
        // Even a null item, or one with neither title nor uri, yields the listening_to text with
        // an empty argument.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets the episode at itemIndex as the sound matching requestCode once WRITE_EXTERNAL_STORAGE
     * is granted. The code and index go into pendingRequestCode and pendingItemIndex first,
     * because both the rationale dialog and onRequestPermissionsResult finish the work later from
     * those fields. If the permission is already held, the sound is set at once and the pending
     * values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says an explanation is due, the app's own dialog runs first and OK asks
            // for the permission; Cancel, back or any other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog
                    (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                    {
                                        // Reads the field instead of the parameter because this
                                        // listener runs after the method has returned.
                                        ActivityCompat.requestPermissions(Podcast39737.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    );
            }
            else
            {
                // No rationale is needed, so the system prompt is shown directly;
                // onRequestPermissionsResult completes the request with the same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {
            // Codes other than the three REQUEST_* values fall through without setting anything
            // but still clear the pending state below.
            switch (requestCode)
            {
                case REQUEST_RINGTONE_STORAGE_PERMISSION:
                {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_PERMISSION:
                {
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Podcast39737_playlist.json, passing
     * maxAgeMillis through unchanged; the outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.action.LOAD", null, this, Podcast39737_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME", "Podcast39737_playlist.json");
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Package-visible so the metadata listeners created in onPrepareDialog can report to it. It
     * ends the fetch by clearing trackInfoTask and trackInfoItem, then on the main thread removes
     * the progress dialog, stores the dialog text in the trackInfo fields and shows
     * DIALOG_TRACK_INFO, whose onPrepareDialog reads those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String title;
                        String shoutcast;
                        String artist;
                        String album;
                        String year;
                        String description;
                        // Stream stats are only used when metadata is neither null nor the value
                        // StreamMetadata.empty() returns, compared by reference; otherwise the
                        // dialog gets the title and description only.
                        if (metadata != null && metadata != StreamMetadata.empty())
                        {
                            title = item.title;
                            String NL = System.getProperty("line.separator");
                            // A non-empty stream title is appended after a blank line under the
                            // episode title.
                            if (metadata.getTitle().length() > 0)
                            {
                                title += NL + NL + metadata.getTitle();
                            }
                            StringBuilder sb = new StringBuilder();
                            // Builds five lines: online or offline status, current listeners
                            // against the listener limit, peak listeners, maximum listeners and
                            // bit rate, each from a string resource.
                            sb.append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(NL);
                            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)).append(NL);
                            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(NL);
                            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(NL);
                            sb.append(getString(R.string.metadata_bitrate, metadata.bitRate));
                            shoutcast = sb.toString();
                        }
                        else
                        {
                            title = item.title;
                            shoutcast = "";
                        }
                        // Artist, album and year are always empty here, so onPrepareDialog hides
                        // those three sections.
                        artist = "";
                        album = "";
                        year = "";
                        description = item.description;
                        trackInfoTitle = title;
                        trackInfoShoutcast = shoutcast;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoDescription = description;
                        // New info starts scrolled to the top, unlike a restored dialog, which
                        // keeps the saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist when each exists, persists it,
     * and shows toastText unless it is null or empty; options-menu callers pass null, so only the
     * toolbar repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        // Stored as the enum name under REPEAT_MODE; commit writes synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev931669.app1066522.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Builds a two-button message dialog; one click listener receives both buttons and tells them
     * apart by the which argument, while back or touching outside goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okCancelListener)
            .setNegativeButton(android.R.string.cancel, okCancelListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; a null uri always counts as not
     * new, which makes onPrepareDialog show info without fetching stats.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains why the app needs to change system settings and, on OK, opens the system screen
     * that grants write-settings access to this package; onActivityResult continues with the
     * pending request when the user returns. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog
            (
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                // The package uri makes the settings screen open directly on this
                                // app's entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev931669.app1066522"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            );
    }

    /**
     * Copies the player's live state into a freshly loaded playlist before it replaces the
     * service's playlist. If the service holds a playlist other than the current local one and the
     * new playlist does not match it, nothing changes. Otherwise the current index is carried
     * over: the service's index is kept when the new playlist has the same track there, else the
     * service's current item is looked up by item and then by uri. The new playlist then takes the
     * player state and becomes the service's playlist.
     */
    private void replaceInPlaylistState(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // A mismatch means the service is playing a different podcast; returning here
                    // leaves that playlist and the service untouched.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3 but the reloaded list gained an episode
                    // at the top, so index 3 now holds another track; the current item is then
                    // found again, say at index 4.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValid(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached only when the service had a playlist, so the player state is copied from
                // the live service.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores and shows status text; the title view is looked up lazily because playTrack and
     * onStop clear the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes trackIndex current in the local playlist and, if the adapter has that episode and the
     * audio service is bound, hands the playlist to the service and starts it with a PLAY intent
     * for that index. A stored cache progress of zero or more is sent as a seek position so the
     * episode resumes where it stopped. With no bound service nothing plays, although the current
     * index has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                // A negative progress means nothing is stored, and playback then starts from the
                // beginning.
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0)
                {
                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // Binding with the same intent lets the activity connect to the service this call
            // started if it was not yet bound.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid item, a non-live stream
     * and, for ringtones only, a phone radio, showing a long toast for the first check that fails.
     * When all pass it hands the item, the playlist folder and the sound type to
     * SetRingtoneService, which reports back with the actions SetRingtoneReceiver listens for.
     */
    private void setItemAsSound(int itemIndex, int soundType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValid(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.streamInfo.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without telephony, such as a Wi-Fi-only tablet, can take a
                    // notification or alarm sound but not a ringtone.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and every call here passes one of the three types.
     */
    private String getSoundTypeName(int type)
    {
        String name = null;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    /**
     * Evaluates to "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays. A new empty playlist with
     * the same id, source, shuffle and repeat defaults and episode class is placed in the
     * manager's static current-playlist slot first, since the intent carries only resource ids and
     * the file name. The manager saves the result to the file after expanding and signals
     * PLAYLIST_EXPANDED, whose handler stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast39737_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast39737/podcast_playlist_1066522_931669_39737";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.trackClassName = "com.mivorio.dev931669.app1066522.Podcast39737_Episode";
        Podcast39737_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39737_track_files);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39737_track_titles);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39737_track_descriptions);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39737_track_types);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME", "Podcast39737_playlist.json");
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time, restores the saved
     * scroll position and then handles pending auto-play. Auto-play only happens when both
     * playlist and audio service exist; a requested track or, on a fresh launch, episode 0 plays
     * if the player is stopped, or paused on a different playlist. Example: launched with
     * AutoPlayTrack 2 while the player is paused on this same playlist, nothing plays and
     * autoPlayTrack is still reset to -1.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        PodcastListAdapter adapter;
        RecyclerView.Adapter abstractAdapter = recyclerView.getAdapter();
        if (abstractAdapter == null)
        {
            // The activity serves as context and as both the episode-select and the context-menu
            // listener; the cache service may still be null here.
            adapter = new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast39737);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PodcastListAdapter) abstractAdapter;
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheService(audioCacheService);
                }
            }
        }
        // Runs on every update so a reloaded or expanded playlist returns to the first fully
        // visible row saved by saveScrollPosition.
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Supplies the shuffle mode for new playlists; order starts as SEQUENTIAL, so that is the
     * value callers receive.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                order = audioService.getShuffleMode();
            }
            else
            {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the row index stored under listIndex in this activity's preferences, 0 if none is
     * stored.
     */
    private void restoreScrollPosition()
    {
        int scrollPosition = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            scrollPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index, in this activity's preferences; runs on pause and
     * before a refresh.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and is playing a playlist that matches the local one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null ? playlist != null && playlist.matches(audioService.getPlaylist()) : false;
    }

    /**
     * Before Android 6.0 (API 23) apps hold write-settings access without asking.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats the device as a phone when no TelephonyManager is available; otherwise it is a phone
     * unless the phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            phoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view; if the options menu has not been created
     * yet, the request is remembered in refreshProgressPending and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressPending = false;
        }
        else
        {
            refreshProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any remembered spinner request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressPending = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to Podcast39737_playlist.json; the
     * playlist goes through the static current-playlist slot because the intent carries only the
     * file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.action.SAVE", null, this, Podcast39737_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.FILENAME", "Podcast39737_playlist.json");
        Podcast39737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //endregion

    //region PodcastListAdapter.EpisodeSelectListener

    @Override
    public final void onEpisodeSelected(int index)
    {
        // Negative indexes are ignored. The episode screen is opened with the index and receives
        // the playlist through the manager's static slot; AdHelper may show an interstitial first
        // and then starts the screen through ActivityStarter.
        if(index < 0) return;

        Intent intent = new Intent(this, Podcast39737_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the task instead of stacking another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39737_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    //endregion

    //region PodcastListAdapter.ContextMenuListener

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int itemIndex)
    {
        // Builds the long-press menu for one episode. Without a bound cache service only the
        // header and Share are added. Episodes that are downloadable, remote and not yet
        // downloaded get download, cancel and stream entries from their cache state and play
        // controls from the live service; other episodes get Play, Pause, Stop, Rewind and Delete
        // from the playlist's stored player state.
        if (playlist != null && playlist.isValid(itemIndex))
        {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                // An episode is treated as remote and not downloaded only when it can be
                // downloaded, is not a local file and the cache has no download of it; everything
                // else takes the second branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isDownloaded(item.uri))
                {
                    String uri = item.uri;
                    CacheItem.CacheItemState state;
                    if (downloadEnabled)
                    {
                        // Download is offered unless the cache state is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; Download and Play is further hidden while the
                        // episode is STREAMING, since it is already playing.
                        boolean canDownload = audioCacheService != null
                            && (state = audioCacheService.getState(uri)) != CacheItem.CacheItemState.QUEUED
                            && state != CacheItem.CacheItemState.DOWNLOADING
                            && state != CacheItem.CacheItemState.DOWNLOADED
                            && state != CacheItem.CacheItemState.PLAYING;
                        if (canDownload)
                        {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheItemState.STREAMING)
                            {
                                menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while the state is DOWNLOADING.
                    if (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheItemState.DOWNLOADING)
                    {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the state is STREAMING, DOWNLOADING, DOWNLOADED or
                    // PLAYING; for example a QUEUED episode shows Stream but not Download.
                    boolean canStream = audioCacheService != null
                        && (state = audioCacheService.getState(uri)) != CacheItem.CacheItemState.STREAMING
                        && state != CacheItem.CacheItemState.DOWNLOADING
                        && state != CacheItem.CacheItemState.DOWNLOADED
                        && state != CacheItem.CacheItemState.PLAYING;
                    if (canStream)
                    {
                        menu.add(MENU_GROUP_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // Playback controls require the service to be playing this playlist with this
                    // episode current.
                    boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        menu.add(MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop needs the episode playing or paused, and Rewind additionally a position
                    // above 0; for any other episode Rewind appears when the cache stores a
                    // progress above 0.
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    // Uses the playlist's stored player state, so Play is hidden only for the
                    // current episode while it is Playing; Pause appears while Playing or
                    // Preparing, and Stop in any state except Stopped.
                    boolean isCurrentTrack = audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex);
                    AudioService.PlayerState state = playlist.playerState;
                    if (!isCurrentTrack || state != AudioService.PlayerState.Playing)
                    {
                        menu.add(MENU_GROUP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing)
                        {
                            menu.add(MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped)
                        {
                            menu.add(MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if(audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for downloaded episodes.
                    if (item != null && audioCacheService.isDownloaded(item.uri))
                    {
                        menu.add(MENU_GROUP_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //endregion

    //region AsyncTask classes

    final class CacheSyncTask extends AsyncTask
    {

        /**
         * An AsyncTask runs at most once, so every sync creates a new instance; onPostExecute
         * refreshes the list only when something changed.
         */
        public CacheSyncTask()
        {
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks every episode and repairs cache records: a kept record whose file is gone
            // loses keep, a DOWNLOADED record becomes kept or falls back to NONE depending on its
            // file, and states are aligned with the player when the audio service is bound. With
            // auto-download on, QUEUED downloadable non-live episodes are started. The return
            // value is true when at least one record changed, which decides whether the list
            // refreshes.
            boolean atLeastOneChanged = false;
            // The screen lets these fields go when it stops, maybe while this still runs
            final Playlist playlist = Podcast39737.this.playlist;
            final AudioCacheService audioCacheService = Podcast39737.this.audioCacheService;
            final AudioService audioService = Podcast39737.this.audioService;
            if (playlist != null && audioCacheService != null)
            {
                // With cleanup off, fileExists below is always true, so files are never checked
                // and kept records are never dropped.
                boolean deleteLostCache = CachePreferences.isCleanupEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null)
                {
                    // Check the cached items and sync the current track's state
                    boolean playlistIsCurrent = playlist.matches(audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item; currentTrack is only acted on together with playlistIsCurrent.
                    AudioItem currentItem = playlistIsCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    for (int itemIndex = 0; itemIndex < playlistSize; itemIndex++)
                    {
                        // Cancellation from onStop is checked once per episode, so a cancelled run
                        // stops at the next item boundary.
                        if (isCancelled()) break;

                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            boolean currentTrack = playlistItem.isSameTrack(currentItem);

                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep)
                                {
                                    // A file counts as present only with a non-empty path that
                                    // resolves through the cache service to an existing file.
                                    // Example: with cleanup on and an empty stored path the result
                                    // is false, and keep is cleared.
                                    boolean fileExists = !deleteLostCache
                                        || audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeep(uri, false);
                                        atLeastOneChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean fileExists = !deleteLostCache
                                        || audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    // Either way the record changes: an existing file is kept, and
                                    // a missing one resets the state to NONE so it can be
                                    // downloaded again.
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    atLeastOneChanged = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Auto-download starts only for QUEUED records, using the state
                                // read before the record was changed above.
                                if (autoDownload && cacheState == CacheItem.CacheItemState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive())
                                    {
                                        audioCacheService.downloadIfNeeded(playlistItem.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheItemState.PLAYING || cacheState == CacheItem.CacheItemState.STREAMING))
                                {
                                    // A PLAYING or STREAMING mark on any episode other than the
                                    // one the service is playing is stale and becomes STOPPED.
                                    if (!playlistIsCurrent || !currentTrack)
                                    {
                                        // Not the current track, reset.
                                        audioCacheService.setState(uri, CacheItem.CacheItemState.STOPPED);
                                        atLeastOneChanged = true;
                                    }
                                }
                            }

                            // Update the cache state of the current track
                            if (playlistIsCurrent && currentTrack)
                            {
                                // The current episode's record follows the player: STREAMING or
                                // PLAYING while playing, depending on whether the service streams,
                                // and PAUSED while paused; a stopped player leaves it as it is.
                                if (audioService.isPlaying())
                                {
                                    CacheItem.CacheItemState newState = audioService.isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING;
                                    audioCacheService.setState(uri, newState);
                                    atLeastOneChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheItemState.PAUSED);
                                    atLeastOneChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Check the cached items
                    int playlistSize = playlist.size();
                    // Without the audio service only the keep and DOWNLOADED file checks run;
                    // player-related states are left untouched.
                    for (int itemIndex = 0; itemIndex < playlistSize; itemIndex++)
                    {
                        if (isCancelled()) break;

                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null)
                        {
                            String uri = playlistItem.uri;
                            if (audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keep)
                                {
                                    boolean fileExists = !deleteLostCache
                                        || audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists)
                                    {
                                        audioCacheService.setKeep(uri, false);
                                        atLeastOneChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED)
                                {
                                    boolean fileExists = !deleteLostCache
                                        || audioCacheService != null
                                        && cacheItem.filePath != null && cacheItem.filePath.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileExists)
                                    {
                                        audioCacheService.setKeep(uri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setState(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    atLeastOneChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = Podcast39737.this.audioCacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return atLeastOneChanged;
        }

        @Override
        protected final void onPostExecute(Object oresult)
        {
            Boolean result = (Boolean) oresult;
            // A cancelled task skips the refresh, and the list must still exist.
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    //endregion

    //region overriden methods

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title and type ("Podcast") reported to the base activity's analytics; they match the
        // labels this class passes to Analytics.track.
        return getString(R.string.Podcast39737_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared policy, with the "material" setting, whether the parent screen can be
        // reached.
        return activityPolicy.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns from the write-settings screen. If access is now granted and a request is still
        // pending, the storage permission step follows through setSoundWithPermission; if not, the
        // pending request is dropped. Every result is also passed to the base class.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Handles the player buttons. Play hands the local playlist to the service and plays its
        // current index (0 with no playlist), pause and stop forward to the service, and previous
        // and next go through the service only when it plays this playlist, otherwise just moving
        // the local current index and refreshing the list. Repeat cycles through its modes.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The local playlist is handed over on every play, replacing whatever the
                    // service was playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Podcast", "Play", "Podcast39737");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When another podcast is playing, previous and next only move this list's current
                // index and leave playback alone.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {

                Playlist.ShuffleMode mode = getPlaybackOrder();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String toastText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String toastText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
                // each; with no playlist the cycle starts from OFF, so the first press selects
                // ONE_TRACK for the service.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                String toastText;
                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastText);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches a context menu choice: the group id selects the action and the item id is the
        // episode's playlist index. Every known group counts as handled even when its
        // preconditions fail, so only unknown groups or an item id of -1 reach the base class.
        boolean handled = false;
        int itemIndex = item.getItemId();
        if (itemIndex != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive())
                        {
                            // Builds a play PendingIntent with a fresh request code and starts the
                            // download with auto-play, through the bound cache service or, when it
                            // is not bound, by starting the service with a DOWNLOAD intent
                            // carrying the same data.
                            int requestCode = IdGenerator.nextRequestCode();
                            PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemIndex, playlistItem.title, requestCode);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(playlistItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.track("Podcast", "Play", "Podcast39737");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.streamInfo.isLive())
                        {
                            // Without a bound cache service the download is requested by intent
                            // with auto-play off; with one, downloadIfNeeded decides whether
                            // anything needs fetching.
                            Intent intent = null;
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfNeeded(playlistItem.uri, false);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null)
                        {
                            audioCacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_STREAM:
                case MENU_GROUP_PLAY:
                {
                    // Stream and Play both go through playTrack, which tells the service to use
                    // the cache, so the cache state decides between the local file and the
                    // network.
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.track("Podcast", "Play", "Podcast39737");
                    handled = true;
                    break;
                }
                case MENU_GROUP_PAUSE:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            // Pause and Stop act only when the service plays this playlist and the
                            // chosen episode is current, since the intents address whatever the
                            // service is playing.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                            {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_STOP:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                            {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_REWIND:
                {
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean updated = false;
                            // For the episode that is playing, rewinding seeks the player to 0 and
                            // clears the stored progress; for any other episode only the stored
                            // progress is zeroed, so its next play starts from the beginning.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex))
                            {
                                audioService.playerType = 2;
                                audioService.setUseCache(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                }
                                updated = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                updated = true;
                            }
                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        Intent intent = null;
                        if (playlistItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Deleting goes through the bound cache service or, if it is not
                                // bound, a DELETE intent; the DELETED broadcast that follows shows
                                // the toast.
                                audioCacheService.deleteDownload(playlistItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SHARE:
                {
                    Intent shareIntent = null;
                    if (shareEnabled)
                    {
                        int errorMessageRes = 0;
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(itemIndex);
                            if (playlistItem != null)
                            {
                                // The share text is built from the episode; an empty result falls
                                // back to the listening_to text with the accent color's name.
                                String shareText = buildTrackTitle(playlistItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                errorMessageRes = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessageRes = R.string.error_no_playlist;
                        }
                        // Either an error toast or the share chooser is shown, never both.
                        if (errorMessageRes != 0)
                        {
                            Toast.makeText(this, errorMessageRes, Toast.LENGTH_LONG).show();
                        }
                        else if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SET_RINGTONE:
                {
                    // With write-settings access the storage permission step runs next; without it
                    // the write-settings explanation comes first and onActivityResult resumes the
                    // flow. The notification and alarm groups below follow the same two steps.
                    if (canSetRingtone)
                    {
                        // request WRITE_EXTERNAL_STORAGE
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_STORAGE_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SET_NOTIFICATION:
                {
                    if (canSetNotification)
                    {
                        // request WRITE_EXTERNAL_STORAGE
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_NOTIFICATION_PERMISSION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_SET_ALARM:
                {
                    if (canSetAlarm)
                    {
                        // request WRITE_EXTERNAL_STORAGE
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(REQUEST_SET_ALARM_PERMISSION, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_PERMISSION, itemIndex);
                        }
                    }
                    handled = true;
                    break;
                }
                case MENU_GROUP_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null)
                        {
                            // Showing the progress dialog also starts the fetch, because
                            // onPrepareDialog launches the metadata task for trackInfoItem.
                            trackInfoItem = playlistItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                }
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the list, restores saved dialog and menu state, reads auto-play requests from
        // the intent and obtains the playlist. If the playlist manager is already busy, its
        // broadcast will deliver the playlist; otherwise resource arrays that need expansion
        // trigger a load of the saved file, and plain arrays are turned into a playlist directly.
        // The ad banner and display rotation are set up last.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39737_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on adapter content, so content changes
        // do not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = ColorUtils.accentColor(this);
        }

        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote; the keys must match those written there.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved episode means a metadata fetch was interrupted, which, like an open info
            // dialog, makes the load below use a max age of 0.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) setStatusText(statusText);

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of episode 0 is for fresh launches only; a recreated activity or one opened
        // from a notification leaves playback as it is.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        boolean loadingOrExpandingPlaylist = Podcast39737_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpandingPlaylist)
        {
            // Only checked when the manager is idle; during a running load or expansion the result
            // arrives as a broadcast instead.
            playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast39737_track_types, R.array.Podcast39737_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The saved playlist may be up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000
                // ms), but when track info was shown or being fetched before recreation 0 is
                // passed instead.
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Plain resource arrays become the playlist at once, built from files, titles,
                // descriptions and types with the same id and defaults that expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast39737/podcast_playlist_1066522_931669_39737";
                builder = builder.withResources(this, R.array.Podcast39737_track_files, R.array.Podcast39737_track_titles, R.array.Podcast39737_track_descriptions, R.array.Podcast39737_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.trackClassName = "com.mivorio.dev931669.app1066522.Podcast39737_Episode";
                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
            // After recreation the saved flags already hold these values, so they are only
            // computed on a fresh launch.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Podcast39737_track_types, R.array.Podcast39737_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh spinner, which the PLAYLIST_EXPANDED or ERROR
            // broadcast stops.
            boolean expandingPlaylist = Podcast39737_PlaylistManager.isExpanding(this);
            if (expandingPlaylist)
            {
                startRefreshProgress();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBannerAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Creates the managed dialogs; the framework keeps each one until removeDialog, and
        // onPrepareDialog runs before every showing.
        Dialog dialog;
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info layout is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear showingTrackInfo, so a dismissed dialog
                                // is not restored after recreation.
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate because fetch progress is not reported; when a task is running,
                // cancelling the dialog cancels it and removes the dialog so the next request
                // builds a new one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, pins the share action to the toolbar or removes it, and keeps
        // the refresh item only when the playlist can be refreshed. A spinner request made before
        // the menu existed is applied here, and the base class finishes through its three-argument
        // overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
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
        // refreshMenuItem is set only here, so before this point startRefreshProgress can only
        // mark the request as pending.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // The banner is placed again in the same layout once the delayed ad load is ready.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showBannerAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy()
    {
        // A running metadata task is cancelled so it does not report to a destroyed activity, and
        // the service reference is dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar actions; handled stays false for the shuffle items, and for the repeat
        // items when there is no playlist, so those reach the base class.
        boolean handled = false;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    // Opens the current episode only when the service plays this playlist and it
                    // has a current index; otherwise a toast says there is no current track.
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    int itemIndex = playlist.getCurrentIndex();
                    if (playingCurrentPlaylist && itemIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast39737_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", itemIndex);
                        Podcast39737_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before the expansion so updateAdapter can return to
                // it when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.track("Podcast", "Refresh", "Podcast39737");
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                // Share text comes from the live service when it has a current track, using its
                // now-playing text unless that is empty or equals the no_track string, followed by
                // the uri. Otherwise the local current episode is used through buildTrackTitle,
                // and failing both, the accent color's name.
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(shareText.length() > 0) shareText += " ";
                        shareText += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }
                if(shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, ColorUtils.colorName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            // Stop is sent to the service whatever it is playing, unlike the context-menu Stop.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the list position on every pause so a refresh or a later launch can restore it.
        super.onPause();
        
        saveScrollPosition();
        
        // Resets the flag set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog)
    {
        // Before each showing, the progress dialog starts a metadata fetch for trackInfoItem and
        // the info dialog is filled from the stored fields.
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                // No item means there is nothing to fetch, and Podcast39737_TrackInfoUnavailable
                // is posted to the handler instead.
                AudioItem trackItem = trackInfoItem;
                if (trackItem != null)
                {
                    // Live streams get listener stats through StreamMetadataTask unless isNewHtml
                    // reports the uri equal to lastBadHtml, in which case the info is shown
                    // without stats.
                    if (trackItem.streamInfo.isLive())
                    {
                        boolean newHtml = isNewHtml(trackItem.uri);
                        if (newHtml)
                        {
                            trackInfoItem = trackItem;
                            Podcast39737_StreamStatsListener callback = new Podcast39737_StreamStatsListener(this, trackItem);
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                        else
                        {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = trackItem;
                        Podcast39737_TrackInfoListener callback = new Podcast39737_TrackInfoListener(this, trackItem);
                        // Asset episodes are opened from the app's assets, under the playlist
                        // folder when one is set, and read by AssetMetadataTask; all others are
                        // read from their uri by UrlMetadataTask.
                        if (trackItem.isAsset())
                        {
                            final AssetMetadataTask task = new AssetMetadataTask(callback);
                            trackInfoTask = task;
                            try
                            {
                                String uri = trackItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "audio" and uri "ep1.mp3" open the asset
                                // "audio/ep1.mp3"; an empty or null folder opens "ep1.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[] { descriptor });
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the fetch ends and
                                // Podcast39737_ShowTrackInfo is posted so the user still gets a
                                // response.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Podcast39737_ShowTrackInfo(this, trackItem));
                                }
                            }
                        }
                        else
                        {
                            final UrlMetadataTask task = new UrlMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { trackItem.uri });
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Podcast39737_TrackInfoUnavailable(this));
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Filled only while showingTrackInfo is true. Each of the artist, album, year,
                // stream and description sections shows its heading, rule and text only when its
                // text is non-empty and is set to GONE otherwise; a missing title shows
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null)
                {
                    String trackTitle = null;
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        trackTitle = trackInfoTitle;
                        if (trackTitle == null || trackTitle.length() <= 0)
                        {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null)
                            {
                                // Posted so the scroll runs after the description has been laid
                                // out; scrolling earlier would find no content to move over.
                                sv.post
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shows the go-to-current-track item only when the service plays this playlist and it has
        // a current episode, the same check onOptionsItemSelected makes.
        MenuItem currentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (currentTrackMenuItem != null)
        {
            boolean visible = false;
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    int itemIndex = playlist.getCurrentIndex();
                    visible = playingCurrentPlaylist && itemIndex != -1;
                }
            }
            currentTrackMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Completes a pending set-as-sound request when the storage permission was granted; a
        // denial, or the empty result array Android reports when a request is interrupted, does
        // nothing. The pending state is cleared after every result.
        switch (requestCode)
        {
            case REQUEST_RINGTONE_STORAGE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        // On return to the screen an expandable playlist is refreshed: an EXPANDED status starts a
        // new expansion, a SAVED status loads the file if it is at most a day old, and other
        // statuses do nothing.
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Podcast39737_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The framework calls this when the activity is recreated for a configuration change, so
        // configChanging tells the rest of the teardown that the activity is coming back.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog, menu and status state that onCreate reads back; the keys must match.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Reads the play mode, binds the audio service and starts and binds the cache service
        // unless a bind is already pending, and registers the four local receivers that onStop
        // removes.
        super.onStart();

        playbackType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev931669.app1066522.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding)
        {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev931669.app1066522.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // Already bound, so the cache files are selected and preloaded here the same way
            // cacheServiceConnection does on a new connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast39737_cache.dat");
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR");
            // Intent filters match categories, so senders of these broadcasts may use
            // CATEGORY_DEFAULT or no category at all.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev931669.app1066522.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev931669.app1066522.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev931669.app1066522.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev931669.app1066522.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev931669.app1066522.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev931669.app1066522.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev931669.app1066522.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, asks the cache to save, unregisters the receivers and
     * drops view references, in that order.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Podcast39737_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter loses its cache control before the service is unbound, so rows stop reading
        // from it.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if(adapter != null) adapter.setCacheControl(null);
        // Requested while audioCacheService is still set, because it is nulled a few lines below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so they are looked up again after the next start; setStatusText and
        // setCurrentTimeText do that lazily.
        trackTitleView = null;
        seekBar = null;

        // With the receivers unregistered no PLAYLIST_EXPANDED broadcast would reach this screen,
        // so a spinner shown now would otherwise stay.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no color was found, so the previous value stays.
        if(color != -1) toolbarColor = color;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    //endregion

    //region system services

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceReference. The service's playlist wins
            // when it is non-empty and matches ours, so the list shows the live current index and
            // state; an empty or missing service playlist is replaced by ours, and a non-matching
            // one keeps playing. A sync task then runs and any pending auto-play request is
            // honoured.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist playingPlaylist = audioService.getPlaylist();
                // Example: the service already plays this podcast at episode 5; adopting its
                // object makes the list highlight episode 5 instead of the local index.
                if(playingPlaylist != null && playingPlaylist.size() != 0)
                {
                    if (playlist.matches(playingPlaylist))
                    {
                        playlist = playingPlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(playingPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Both connections start a sync, so whichever service connects second also syncs
                // with the other one present.
                syncTask = new CacheSyncTask();
                if (syncTask != null)
                {
                    syncTask.execute(new Void[0]);
                }

                // Auto-play here plays without the stopped-or-paused check that updateAdapter
                // applies.
                if  (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // The go-to-current-track item depends on the service, so the menu is rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // audioService keeps its reference here; onStop unbinds and onDestroy drops it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cache service switches to the shared audio_cache.dat and preloads this podcast's
            // own file; a LOADED broadcast for either name starts another sync.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preload("Podcast39737_cache.dat");
            if (audioService != null && playlist != null)
            {
                // The service is told to use the cache only when it is playing this playlist.
                if (playlist.matches(audioService.getPlaylist()))
                {
                    audioService.setUseCache(true);
                }
            }

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setCacheService(audioCacheService);

            syncTask = new CacheSyncTask();
            if (syncTask != null)
            {
                syncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops; audioCacheService keeps its reference until onStop.
            cacheServiceBound = false;
            cacheSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setCacheControl(null);
        }
    };

    //endregion

    //region broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Acts on audio service broadcasts only while the service plays this playlist; all
            // others are ignored.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            // State changes refresh every row so the play indicators follow the player.
            if ("com.mivorio.dev931669.app1066522.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev931669.app1066522.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev931669.app1066522.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time text, but only once the seek bar has
                // been set.
                if(seekBar != null)
                {
                    int progress = intent.getIntExtra("com.mivorio.dev931669.app1066522.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
                    if(currentTimeView != null)
                    {
                        String timeText = TimeFormatter.format(progress);
                        currentTimeView.setText(timeText);
                    }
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
                // Service errors replace the track title text.
                String errorText = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setStatusText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache status changes refresh the list, deleting an episode of this playlist shows a
            // toast, loading either of the two cache files this screen uses starts a new sync and
            // refreshes the list, and errors with a message appear as toasts.
            String action = intent.getAction();
            if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev931669.app1066522.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(fromUri);
                    }
                }
            }

            else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.DELETED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int itemIndex = playlist.indexOf(fromUri);
                        if (itemIndex != -1)
                        {
                            Toast.makeText(Podcast39737.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.FILENAME");
                // Only the two files selected in cacheServiceConnection and onStart count; other
                // cache files are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast39737_cache.dat")))
                {
                    syncTask = new CacheSyncTask();
                    if (syncTask != null)
                    {
                        syncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.mivorio.dev931669.app1066522.AudioCache.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev931669.app1066522.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0)
                {
                    Toast.makeText(Podcast39737.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Applies playlists the playlist manager delivers. Loaded and expanded playlists
            // replace the local one, reset to the default repeat mode and this screen's shuffle
            // mode, take over the player's state and go to the adapter; a loaded one is also saved
            // again. A failed load triggers an expansion, and an expansion error stops the
            // spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: the service gets the new playlist
                // only if it has none or held the old one, so another podcast that is playing is
                // not replaced.
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager leaves its result in the static current-playlist slot; the broadcast
                // itself carries no playlist.
                Playlist newPlaylist = Podcast39737_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceInPlaylistState(playlist);

                    updateAdapter();
                    // Saving right after a load writes the file back with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }

            else if ("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist existingPlaylist = Podcast39737_PlaylistManager.getCurrentPlaylist();
                if (existingPlaylist != null)
                {
                    playlist = existingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceInPlaylistState(playlist);

                    updateAdapter();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when no playlist was available.
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev931669.app1066522.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    // The status extra holds a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Repeat mode given to every playlist this receiver installs.
         */
        private Playlist.RepeatMode getDefaultRepeatMode()
        {
            return Playlist.RepeatMode.OFF;
        }
    }

    //endregion
}
