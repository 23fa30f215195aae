/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Callers build a
 * LOAD intent with createLoadIntent, while EXPAND and SAVE work on the static currentPlaylist,
 * which a successful load or expand replaces. Each step records a PlaylistStatus in the status
 * field and in a private SharedPreferences file, so static helpers such as isLoadingOrExpanding
 * can read progress from any context without this instance. A CANCEL intent is handled in
 * onStartCommand on the main thread, which marks the loader and expander that the worker thread
 * checks after they return.
 */
package com.mivorio.dev931669.app1066522;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast39737_PlaylistManager extends IntentService {

    /**
     * onHandleIntent and onStartCommand compare the full action strings, so an intent with any
     * other action is ignored and leaves the status unchanged.
     */
    private static final String ACTION_BASE = "com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
    private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

    private static final String EXTRA_BASE = "com.mivorio.dev931669.app1066522.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * Maximum age of the stored playlist in milliseconds. Zero or a negative value turns off the
     * staleness check in loadPlaylist, and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * see them, and each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_BASE = "com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    /**
     * Private preferences file that holds the last status under KEY_STATUS and outlives any one
     * service instance.
     */
    private static final String PREFERENCES_FILE = "com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Resource id passed to getStringArray when an EXPAND intent lacks one of the array extras.
     */
    private static final int DEFAULT_STRING_ARRAY_RES_ID = 0;

    /**
     * Static so the playlist survives between service instances, since IntentService stops itself
     * once its queue is empty. It is replaced on a successful load or expand and read by EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests handled by this
     * instance report cancelled. An EXPAND with no current playlist reports ERROR_EXPANDING
     * instead.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 turns off the staleness check, so any readable file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39737_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the created playlist, or null when the loader was cancelled or stopped or the file
     * is stale, missing or unreadable. Only the stale, missing and error cases set a status here,
     * so LOADING stays in place after a stop.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field before loading, so that onStartCommand and onDestroy can mark it
        // cancelled while the load runs on this thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isStopped()) {
                    // Age is measured from when the load started, against loader.timestamp on the
                    // same millisecond clock. Example: with a max age of 86,400,000 and a
                    // timestamp 90,000,000 ms before the start, age is 90,000,000, so the result
                    // is STALE. A timestamp after the start gives a negative age, which is also
                    // STALE.
                    long age = startTime - loader.timestamp;

                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
     * the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Both ACTION_BASE and BROADCAST_BASE begin with this string, so it prefixes both the action
     * family and the broadcast family.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev931669.app1066522.Podcast39737.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise the playlist is wrapped in a new loader, which becomes the loader
     * field, and then written out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Because status is SAVING while this loader runs, onDestroy leaves its state alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the preferences file are updated together, so the instance and the static
     * status helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it reaches receivers that call getStatus.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work with no running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    public Podcast39737_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super("Podcast39737_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops. A pending or running loader is marked
     * cancelled unless the status is SAVING, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Stop current activity
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order. Each branch sets an
     * in-progress status first, so the status helpers report it before the work begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without the max-age extra gets one day; createLoadIntent always
                // supplies 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMilliseconds);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading before a CANCEL arrived is dropped and reported as
                    // CANCELLED_LOADING. An expander cancelled earlier also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            Podcast39737_PlaylistManager.currentPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filePath);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Reached for stale, missing, unreadable or stopped loads. The status
                        // extra (STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a stop) tells
                        // which.
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static playlist is read once. raw_playlist_id stays null when there is no
                // playlist, so that error broadcast carries no playlist id.
                final Playlist raw_playlist = currentPlaylist;
                String raw_playlist_id = null;
                Playlist expandedPlaylist = null;
                if (raw_playlist != null) {
                    raw_playlist_id = raw_playlist.id;
                    int files_array_id = intent.getIntExtra(EXTRA_FILES_RES_ID, DEFAULT_STRING_ARRAY_RES_ID);
                    int titles_array_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, DEFAULT_STRING_ARRAY_RES_ID);
                    int descriptions_array_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, DEFAULT_STRING_ARRAY_RES_ID);
                    int track_types_array_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, DEFAULT_STRING_ARRAY_RES_ID);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so a save is attempted and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filePath)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, raw_playlist.id);
                        return;
                    } else if (raw_playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(raw_playlist.id, raw_playlist.title);

                            if (expander != null) {
                                // The four arrays come from resource ids supplied in the intent,
                                // and expand receives them as fetched, with no length check here.
                                String[] files = resources.getStringArray(files_array_id);
                                String[] titles = resources.getStringArray(titles_array_id);
                                String[] descriptions = resources.getStringArray(descriptions_array_id);
                                String[] trackTypes = resources.getStringArray(track_types_array_id);
                                // The expanded playlist inherits these fields from the raw
                                // playlist, while the id and title go through the constructor.
                                expander.creator = raw_playlist.creator;
                                expander.image = raw_playlist.image;
                                expander.annotation = raw_playlist.annotation;
                                expander.info = raw_playlist.info;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL handled in onStartCommand can
                    // cancel the expander while expand is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, raw_playlist_id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the raw playlist, before currentPlaylist is
                        // switched to the expanded one.
                        AudioService.onPlaylistExpanded(raw_playlist);
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Podcast39737_PlaylistManager.currentPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // The save comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then SAVED or an error.
                        if (saveAfterExpanding) { // Save on command
                            savePlaylist(expandedPlaylist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, raw_playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, raw_playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, and a null currentPlaylist
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filePath);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each intent before it is queued, so a CANCEL takes effect
     * while the worker may still be busy. super still queues the CANCEL intent, and onHandleIntent
     * does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Activity should be stopped now
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
