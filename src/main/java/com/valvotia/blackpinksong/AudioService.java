package com.valvotia.blackpinksong;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the current item of its playlist with a MediaPlayer and
 * reports its state to the screen by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    /**
     * The live instance, so the playlist manager's static calls can reach it.
     */
    private static AudioService instance;

    /**
     * Tracks that failed to play since the screen last reset it.
     */
    public int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private boolean previewMode;

    /**
     * True while the current track comes from the network, false for an asset or a cached file.
     */
    private boolean streaming;

    /**
     * Set by a PAUSE while the track is still preparing, so it is left paused once prepared.
     */
    private boolean pauseWhenPrepared;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set while a PLAY request waits for the playlist manager to load the list with this id.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while still this instance, so an older instance being destroyed does not
        // clear a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null ? intent.getAction() : null);

        if (getPlayAction().equals(action)) {
            // Any PLAY ends an earlier wait for a playlist
            waitingPlaylistId = null;
            // -1 means no track was given; below, the playlist's current index is used instead.
            int index = intent.getIntExtra("com.valvotia.blackpinksong.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.valvotia.blackpinksong.extra.PLAYLIST_ID");

            // A first or different list is loaded elsewhere. The index waits in waitingIndex until
            // onPlaylistLoaded gets a list with this id, or a later PLAY or STOP clears the wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask the playlist manager for the list; onPlaylistLoaded plays it
                waitingPlaylistId = playlistId;
                waitingIndex = index;

                PendingIntent loadIntent = intent.getParcelableExtra("com.valvotia.blackpinksong.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load request can bring no list, so the wait ends.
                        waitingPlaylistId = null;
                    }
                }
            } else if (playlist != null) {
                if (index == -1) {
                    index = playlist.getCurrentIndex();
                }

                // Play on the paused track resumes it
                if (state == State.Paused && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(State.Playing);
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            } else if (state == State.Preparing) {
                pauseWhenPrepared = true;
            }
        } else if (getStopAction().equals(action)) {
            // Dropping the wait keeps a list that loads later from starting playback.
            waitingPlaylistId = null;
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the given track of the playlist; with no track selected, the first in
     * play order.
     */
    private void play(int index) {
        // Only with no index and no current track does this pick the first track in play order.
        if (index == -1 && playlist.getCurrentIndex() == -1 && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            index = playlist.getCurrentIndex();
        }

        if (!playlist.isValidIndex(index)) return;

        // Released before the new player is made, so a stale player's callbacks fail the mp !=
        // player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Reset for each track, so a pause aimed at the previous track does not carry over.
        pauseWhenPrepared = false;

        try {
            // Set before the source is chosen, so an asset that fails does not keep the previous
            // track's value.
            streaming = false;
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.audioFolder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player keeps its own reference, so the descriptor can be closed once
                // setDataSource returns.
                fd.close();
            } else {
                // A downloaded track plays from its file in the shared cache
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // With no map stored under "audio_cache.dat", the track streams.
                CacheItem cached = (cache != null ? cache.getItem(currentItem.url) : CacheItem.empty());
                // A track marked downloaded whose file is gone plays from its URL.
                streaming = !(cached.downloaded && new File(cached.filename).exists());
                player.setDataSource(streaming ? currentItem.url : cached.filename);
            }

            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }

        // Set only once preparing has started; on failure, fail() reports Stopped instead.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(event("com.valvotia.blackpinksong.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(event("com.valvotia.blackpinksong.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.valvotia.blackpinksong.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /**
     * Counts and reports a track that can't be played. The state goes to Stopped first, as the
     * screen blanks its title on Stopped and would hide the message.
     */
    private void fail() {
        errorCount++;
        stop();
        broadcastManager.sendBroadcast(event("com.valvotia.blackpinksong.broadcast.ERROR").putExtra("com.valvotia.blackpinksong.extra.ERROR_MESSAGE", "Unable to play " + getNowPlayingText()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's state in step with the service's.
            playlist.state = newState;
        }

        // Broadcast on every call, even when the state is unchanged.
        broadcastManager.sendBroadcast(event("com.valvotia.blackpinksong.broadcast.STATE_CHANGED").putExtra("com.valvotia.blackpinksong.extra.STATE", newState.name()));
    }

    private static Intent event(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has been released or replaced.
        if (mp != player) return;

        if (pauseWhenPrepared) {
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;

        // The ending reason is passed on; when the playlist gives no next track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Called by the playlist manager on its worker thread once a list is loaded; a PLAY request
     * waiting for a list with this id plays it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Moved to the main thread, where the service's fields are changed. The service may be
        // gone by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A list with another id, or one that arrives after the wait was cleared, is
                // dropped.
                if (service != null && loaded != null && service.waitingPlaylistId != null && service.waitingPlaylistId.equals(loaded.id)) {
                    service.waitingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // Only a newly arrived list resets the error count.
                    service.errorCount = 0;
                    // A waitingIndex of -1 plays the first track in play order when none is
                    // selected.
                    service.play(service.waitingIndex);
                }
            }
        });
    }

    static void onPlaylistExpanded(Playlist expanded) {
        // Treated like a loaded list: it plays only if a PLAY is waiting for its id.
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A new playlist takes on the service's current state.
            playlist.state = state;
        }
    }

    public String getPlayAction() {
        return "com.valvotia.blackpinksong.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.valvotia.blackpinksong.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.valvotia.blackpinksong.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.valvotia.blackpinksong.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.valvotia.blackpinksong.audio.action.NEXT";
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    /**
     * Seeks the current track and reports the new position.
     */
    public void seekTo(int millis) {
        // Works only with a prepared player; in any other state the seek is dropped and nothing is
        // broadcast.
        if (state == State.Playing || state == State.Paused) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(event("com.valvotia.blackpinksong.broadcast.POSITION_CHANGED").putExtra("com.valvotia.blackpinksong.extra.SEEK_POSITION", millis));
        }
    }

    public State getState() {
        return state;
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // False while paused, even for a network track.
        return isPlaying() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title, else its URL; "" with no item.
     */
    public String getNowPlayingText() {
        if (currentItem == null) return "";

        return (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
    }

    public int getDuration() {
        // -1 until a track has been prepared.
        return (state == State.Playing || state == State.Paused ? player.getDuration() : -1);
    }

    public int getPosition() {
        return (state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1);
    }
}
