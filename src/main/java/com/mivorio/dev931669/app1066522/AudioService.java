/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. PLAY either plays at once or, for a
 * playlist the service does not hold, fires its load intent and lets onPlaylistLoaded finish the
 * request on the main thread. play releases any old player, picks a downloaded copy, an asset or
 * the URI and prepares asynchronously; onPrepared, onCompletion and onError then drive setState,
 * which mirrors the state into the playlist, the shared audio cache, the foreground notification
 * and a STATE_CHANGED broadcast. Bound clients read and change it through its getters and setters.
 */
package com.mivorio.dev931669.app1066522;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

// Plays the tracks of a Playlist with MediaPlayer. The podcast screens bind to it and send it PLAY, PAUSE, STOP,
// PREVIOUS and NEXT; it reports through local broadcasts and keeps a notification while playing.
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped also covers the time before anything was played and after an error.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev931669.app1066522.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Used both for startForeground and as the request code of the notification's PendingIntent.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static hooks the PlaylistManagers call from their worker threads
    private static volatile AudioService instance;

    /**
     * Set from the PLAY extra PLAYER_TYPE, kept when that extra is missing, and sent with each
     * STATE_CHANGED broadcast.
     */
    public int playerType;

    /**
     * Main-thread handler, so work posted from other threads touches the fields on the same thread
     * as the lifecycle callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    private boolean useCache = true;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True when the current track comes from a downloadable URI with no cached copy in use; it
     * picks STREAMING over PLAYING as the cache state.
     */
    private boolean streaming;
    /**
     * Start offset in ms held until onPrepared, since MediaPlayer cannot seek before it is
     * prepared.
     */
    private int seekOnPrepared;

    // A PLAY for a playlist the service does not hold waits here until that playlist is loaded
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex;
    private int pendingSeek;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after broadcastManager is set, so the static hooks never see a half-built
        // service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releasing first also moves the current track's cache state to STOPPED before the hooks
        // lose the instance.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // -1 is never a valid index, so play then falls back to the current or first track.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Waiting happens only when a load intent is given and the held playlist has another
            // id; otherwise the held playlist plays, e.g. PLAYLIST_ID without a load intent plays
            // from the current list.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A newer deferred PLAY overwrites an older one, so only the last request runs
                // when its playlist arrives.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeek = seekTo;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the request; nothing plays and no error is
                    // broadcast.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, seekTo);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; in any other state it does nothing.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // STOP releases and sends STATE_CHANGED even when already stopped.
            release();
            setState(PlayerState.Stopped);
        } else if (ACTION_PREVIOUS.equals(action)) {
            // play runs only when previous or advance returns true, then reads the new index from
            // getCurrentIndex.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // Not sticky, so a killed process does not get the service recreated with a null intent.
        return START_NOT_STICKY;
    }

    // Plays the track at index (the current or first one when index is not valid); resumes it when paused
    private void play(int index, int seekTo) {
        // A missing or empty playlist leaves player and state untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index 7 in a 5-track list falls back to the current index if valid, else 0.
        if (!playlist.isValid(index)) {
            index = playlist.isValid(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // A track with the same URI is not reloaded: a paused one resumes, one preparing or
        // playing is left alone and seekTo is ignored.
        if (player != null && item.isSameTrack(currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        // release must run before currentItem changes, since it marks the outgoing track STOPPED
        // in the cache.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy counts only when the shared cache marks it downloaded, that is kept
            // with a non-empty path.
            String cached = useCache ? cachedPath(item.uri) : null;
            // A local file or asset is never streaming; an http(s) URI is unless a cached copy is
            // used.
            streaming = cached == null && item.isDownloadable();
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one, e.g. folder
                // "shows" and uri "a.mp3" open "shows/a.mp3".
                String file = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // Closing the descriptor right after setDataSource is fine because MediaPlayer
                // keeps its own duplicate.
                try (AssetFileDescriptor fd = getAssets().openFd(file)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cached != null ? cached : item.uri);
            }
            seekOnPrepared = seekTo;
            player.prepareAsync();
            setState(PlayerState.Preparing);
            // TRACK_CHANGED carries the resolved index, which can differ from the one asked for.
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        } catch (IOException | IllegalArgumentException e) {
            // A data source that cannot be set takes the player-error path; the message names this
            // track because currentItem is already set.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // The downloaded copy of a track, when the shared audio cache holds one
    private static String cachedPath(String uri) {
        // Only the map registered as audio_cache.dat is consulted; without it playback uses the
        // original URI.
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        return map != null && map.isDownloaded(uri) ? map.getFilePath(uri) : null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Runs even without a player; with no current item or registered map it does nothing.
        setCacheState(CacheItem.CacheItemState.STOPPED);
        currentItem = null;
    }

    // Brings the current track's state in the audio cache (what the lists' rows and context menus show) in step
    // with the player; a download under way keeps its state
    private void setCacheState(CacheItem.CacheItemState cacheState) {
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        // An unknown key reads NONE and is then overwritten, which adds it to the map and may
        // evict another item.
        CacheItem.CacheItemState now = map != null && currentItem != null ? map.getState(currentItem.uri) : null;
        // QUEUED and DOWNLOADING belong to a running download, so playback states never replace
        // them.
        if (now != null && now != CacheItem.CacheItemState.QUEUED && now != CacheItem.CacheItemState.DOWNLOADING) {
            map.setState(currentItem.uri, cacheState);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Zero or a negative offset starts from the beginning.
        if (seekOnPrepared > 0) {
            mp.seekTo(seekOnPrepared);
        }
        // Playback starts as soon as preparation ends; there is no prepared-but-idle state.
        mp.start();
        setState(PlayerState.Playing);
    }

    // Next track, the same one again with repeat one, or stop at the end
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releasing before advancing frees the finished player and marks the finished track
        // STOPPED in the cache.
        release();
        // When advance returns false the service stops and the notification is removed.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex(), 0);
        } else {
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Read before release, which clears currentItem and would turn the title into the no-track
        // text.
        String title = getNowPlayingText();
        release();
        setState(PlayerState.Stopped);
        broadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Stopped leaves the cache alone because every path to it has just released, which already
        // set STOPPED.
        if (newState != PlayerState.Stopped) {
            setCacheState(newState == PlayerState.Paused ? CacheItem.CacheItemState.PAUSED
                    : streaming ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
        }
        // Only Playing holds the foreground; Paused and Preparing leave it but keep any
        // notification shown, Stopped removes it.
        if (newState == PlayerState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlayerState.Stopped);
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private static Intent broadcast(String name) {
        // Each action is PREFIX + "broadcast." + name with the default category, e.g.
        // "broadcast.ERROR".
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    // Shows what plays; a tap opens the screen named by the playlist id's first part (e.g. "Podcast39731/...")
    private Notification buildNotification() {
        Notification.Builder builder;
        // Android 8.0 and later need a channel; creating an existing one again does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Example: id "Shows/a" gives slash 5 and opens class PREFIX + "Shows"; an id with no
        // slash, or starting with one, gets no tap action.
        int slash = playlist != null && playlist.id != null ? playlist.id.indexOf('/') : -1;
        if (slash > 0) {
            Intent intent = new Intent()
                    .setClassName(this, PREFIX + playlist.id.substring(0, slash))
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with the same
            // request code; FLAG_IMMUTABLE stops senders from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    // Called on a PlaylistManager thread after a playlist file was loaded: completes a PLAY waiting for it
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once so the posted runnable uses the same service even if instance changes
        // meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that is not the awaited one, or that comes after another PLAY
                    // replaced the wait, is ignored and the held playlist stays.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.pendingIndex, service.pendingSeek);
                    }
                }
            });
        }
    }

    // Called after an expansion with the track-less placeholder; the expanded playlist reaches the
    // service from its screen (setPlaylist), so nothing waits on it here
    public static void onPlaylistExpanded(Playlist placeholder) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not stop or restart playback; the next play reads from the new list.
        this.playlist = playlist;
    }

    // Play the downloaded copy of a track when the audio cache has one
    public void setUseCache(boolean useCache) {
        // Takes effect when the next track is loaded, not for the one already playing.
        this.useCache = useCache;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Ignored without a playlist; the mode lives on the playlist, so a new playlist brings
            // its own.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean hasCurrentTrack() {
        // True from play until release, including while preparing.
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the URI when the title is empty.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    // Playing from the network rather than from a downloaded copy
    public boolean isStreaming() {
        // The flag itself survives release, so it counts only while a track is loaded.
        return streaming && currentItem != null;
    }

    // Position in ms, -1 when nothing is playing or paused
    public int getPosition() {
        // player is read without a null check, so this relies on Playing and Paused being set only
        // while a player exists.
        return state == PlayerState.Playing || state == PlayerState.Paused ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds) {
        if (state == PlayerState.Playing || state == PlayerState.Paused) {
            player.seekTo(milliseconds);
        }
        // POSITION_CHANGED is sent even when nothing is loaded and the seek itself is skipped.
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", milliseconds));
    }
}
