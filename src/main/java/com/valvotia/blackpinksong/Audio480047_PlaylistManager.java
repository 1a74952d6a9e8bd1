package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling loading, expanding and saving
 * {@link Playlist}s on a background thread sending broadcast Intents on status changes.
 * <p>
 * Use the {@link #createLoadIntent} factory method to create intents
 * to specify the action, and extra parameters.
 * Handles actions: LOAD, SAVE, EXPAND, and CANCEL.
 * Handles broadcasting intents on changes in status.
 */
public class Audio480047_PlaylistManager extends IntentService {
  // Parameters
  static final String EXTRA_PARAM_FILENAME =
      "com.valvotia.blackpinksong.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PARAM_PLAYLIST_ID =
      "com.valvotia.blackpinksong.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
      "com.valvotia.blackpinksong.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING =
      "com.valvotia.blackpinksong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_PARAM_FILES_RES_ID =
      "com.valvotia.blackpinksong.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_PARAM_TITLES_RES_ID =
      "com.valvotia.blackpinksong.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID =
      "com.valvotia.blackpinksong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_PARAM_TRACK_TYPES_RES_ID =
      "com.valvotia.blackpinksong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_PARAM_STATUS =
      "com.valvotia.blackpinksong.PlaylistManager.extra.STATUS";

  // Actions on this service
  private static final String ACTION_LOAD_PLAYLIST =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE_PLAYLIST =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND_PLAYLIST =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  // Broadcast actions from this service
  public static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  /**
   * This field is static, so the playlist outlives each service instance and is shared between
   * LOAD, EXPAND and SAVE requests handled at different times.
   */
  private static Playlist currentPlaylist = null;

  // Used to send broadcast intents.
  private LocalBroadcastManager broadcaster;
  // Used to check if processing was cancelled.
  private volatile boolean cancelled;
  // Status of playlist loading, saving, or expanding
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Used to load Playlist
  private volatile Playlist.PlaylistLoader loader;
  // Used to expand Playlist
  private volatile Playlist.PlaylistExpander expander;

  public Audio480047_PlaylistManager() {
    super("Audio480047_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load a Playlist.
   * @param context
   * @param fileName - filename of playlist file saved in this app's local storage.
   * @return
   */
  static Intent createLoadIntent(Context context, String fileName) {
    // The service class is set as the explicit target, and the action selects the branch taken in
    // onHandleIntent.
    Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio480047_PlaylistManager.class);
    intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
    // A max age of 0 skips the staleness check.
    intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Loads a Playlist saved in this app's local storage and updates the status.
   * Returns null if loading fails, was cancelled, or the saved playlist is stale.
   * @param fileName
   * @param maxAgeMillis
   * @return
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    // Playlist to return
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long startMillis = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled or failed load leaves playlist null without setting a status, so the
        // caller's cancelled check or NOT_LOADED broadcast decides what is reported.
        if (!loader.isCancelled() && !(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {
          long age = startMillis - loader.savedMillis;
          // Staleness applies only when maxAgeMillis is positive. A negative age means the save
          // time is later than now, for example after a clock change, and it is treated as stale
          // too. Example: with maxAgeMillis 86400000 and a save 90000000 ms ago, the status
          // becomes STALE and null is returned.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            // Build playlist from loader
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);

            // Hand the loaded playlist to the audio service.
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
   * Reads the last status of this service from shared prefs.
   * @param contextWrapper
   * @return
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final String prefsName = "com.exampledev.blackpinksong.Audio480047.PlaylistManager";

    SharedPreferences sharedPrefs =
        contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
      // valueOf throws IllegalArgumentException if the stored name does not match a current
      // PlaylistStatus constant.
      status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.valvotia.blackpinksong.Audio480047.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio480047_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Saves the Playlist to this app's local storage in fileName.
   * Also saves current status and broadcasts playlist saved intent.
   * Broadcasts error intent if the save fails.
   *
   * @param playlist
   * @param fileName
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    // A null playlist covers a SAVE request made before any load or expand has set
    // currentPlaylist.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Create loader for writing the playlist
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    DataOutputStream os = null;
    try {
      // The loader state tracks the write so that onDestroy and onStartCommand see an in-progress
      // save. It ends as COMPLETE or FAILED.
      loader.state = Playlist.PlaylistLoader.LoadState.IN_PROGRESS;
      try {
        os = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
        loader.write(os);
        loader.state = Playlist.PlaylistLoader.LoadState.COMPLETE;
      } catch (IOException e) {
        loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
        throw e;
      } finally {
        // Flushing and closing happen even when the write failed. An IOException from close
        // propagates to the outer catch, so a save whose write succeeded but whose close failed is
        // still reported as ERROR_SAVING.
        if (os != null) {
          try {
            os.flush();
          } finally {
            os.close();
          }
        }
      }
      setStatus(PlaylistStatus.SAVED);

      // The SAVED broadcast is sent only after the stream is closed without error, so receivers
      // can read the file.
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
      broadcaster.sendBroadcast(intent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Saves to shared prefs the passed in status.
   * @param newStatus
   */
  private void setStatus(PlaylistStatus newStatus) {
    // The status is kept both in memory and in shared prefs, so the static readers such as
    // isExpanding can query it from other components. commit() writes synchronously on this worker
    // thread. Every transition overwrites the previous value, so only the last status survives.
    this.status = newStatus;

    // Save status
    final String prefsName = "com.exampledev.blackpinksong.Audio480047.PlaylistManager";
    SharedPreferences sharedPrefs =
        getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts error intent with this service's current status and params.
   * @param fileName
   * @param playlistId
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Error broadcasts carry the status that was set just before the call, so setStatus must run
    // first for receivers to see the reason.
    intent.putExtra(EXTRA_PARAM_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks if the last saved status is {@link PlaylistStatus#EXPANDING}.
   *
   * @param contextWrapper
   * @return true if in the process of expanding.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the last saved status is {@link PlaylistStatus#LOADING} or
   * {@link PlaylistStatus#EXPANDING}.
   *
   * @param contextWrapper
   * @return true if in the process of loading or expanding.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the last saved status is {@link PlaylistStatus#SAVING} or
   * {@link PlaylistStatus#EXPANDING}.
   *
   * @param contextWrapper
   * @return true if in the process of saving or expanding.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcaster is assigned here, before any intent is handled. Every broadcast relies on
    // this having happened.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader created for saving is left alone while the status is SAVING, so destroying the
    // service does not mark a write in progress as cancelled. Only load-side loader states are
    // flipped to CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      // If loader is still pending or working, set state to cancelled.
      if (loader != null &&
          (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
              loader.state == Playlist.PlaylistLoader.LoadState.IN_PROGRESS)) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    // If expander is still pending or working, cancel it.
    if (expander != null &&
        (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
            expander.state == Playlist.PlaylistExpander.ExpandState.IN_PROGRESS)) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // Defaults to one day.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // If cancelled, or if loading or expanding was cancelled, report loading was cancelled.
          if (cancelled || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);

          } else {
            // Send broadcast intent to update UI with loaded playlist
            if (playlist != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is published before the LOADED broadcast, so receivers calling
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PARAM_FILENAME, filename);
              i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(i);
            } else {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // The NOT_LOADED broadcast carries the status set by loadPlaylist, which is STALE,
              // NOT_FOUND or ERROR_LOADING. After a failed or cancelled load it stays LOADING.
              i.putExtra(EXTRA_PARAM_STATUS, status.name());
              i.putExtra(EXTRA_PARAM_FILENAME, filename);
              broadcaster.sendBroadcast(i);
            }
          }
        }

      // Expand the Playlist and save it to this app's local storage in fileName if requested.
      } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the static playlist is taken, so the expansion works on one playlist even
        // if currentPlaylist is replaced during the work. On success currentPlaylist is then
        // overwritten with the expanded result.
        final Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistToExpandId = playlistToExpand.id;
        // A missing resource id extra stays 0, and getStringArray(0) throws
        // Resources.NotFoundException, which is not caught here. All four ids must therefore be
        // supplied.
        final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        // A null fileName passes this check, so saving may be requested with no name. savePlaylist
        // then rejects it with ERROR_SAVING after the EXPANDED broadcast has already gone out.
        final boolean savePlaylist =
            !("".equals(fileName)) &&
                intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);

        Playlist playlist = null;
        // If cancelled, report it was cancelled.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpandId);
          return;
        } else if (playlistToExpand == null) {
          playlist = null;
        } else {
          Resources res = getResources();
          if (res == null) {
            playlist = null;
          } else {
            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.description = playlistToExpand.description;
              expander.album = playlistToExpand.album;
              expander.artist = playlistToExpand.artist;
              expander.artwork = playlistToExpand.artwork;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Report if the expander was cancelled.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistToExpand.id);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Hand the expanded playlist to the audio service.
          AudioService.onPlaylistExpanded(playlist);

          // Send broadcast intent to update UI with expanded playlist
          if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
          }

          if (savePlaylist) {
            savePlaylist(playlist, fileName);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistToExpandId);
        }
      } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
        savePlaylist(currentPlaylist, fileName);

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancels in onStartCommand because it doesn't queue intents
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel request is acted on here, before the intent reaches the worker queue, so it can
    // interrupt work already running on the background thread. It flags the loader and expander
    // currently held, then stops the service. The cancel intent is still passed to super, so it is
    // also queued later and ignored in onHandleIntent.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
