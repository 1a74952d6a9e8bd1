/*
 * Tracks downloaded audio items in an in-memory AudioCacheMap, persists and reloads it through
 * saver and loader services, and runs downloads and deletions, reporting outcomes as local
 * broadcasts. Requests arrive as actions in onStartCommand or as direct method calls; download
 * starts the downloader service, and four inner receivers registered in onCreate react to
 * downloader, saver, loader and updater results. Maps live in a static table keyed by cache
 * filename, and cacheMap is the current one. Status changes stamp lastActivityTime, which against
 * lastSaveTime decides whether saveCurrent writes, and pendingDownloads with activeDownloads
 * decides when the foreground notification goes.
 */
package com.valvotia.blackpinksong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance works on one current map, cacheMap, named by currentFilename, while reading and
 * writing the static caches table that every instance shares. A map handed to a save therefore
 * stays reachable by its name after this instance moves to another file.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * An empty string means no file is current. The downloader receiver compares each download's
     * cache tag with this value to decide whether the event belongs to the current map.
     * onStartCommand falls back to it when a save or load request names no file.
     */
    String currentFilename = "";

    /**
     * Both start at 0, so nothing counts as unsaved until some activity is stamped. Example:
     * activity at 1000 and a save finishing at 900 leave changes pending; a later save finishing
     * at 1200 clears them until the next change.
     */
    private long lastSaveTime, lastActivityTime;

    /**
     * savingFilename and loadingFilename name the save and load in flight, and they block a repeat
     * request for the same name until a result clears them. onCreate sets both to "" when it
     * registers the receivers. queuedLoadFilename holds a load deferred until the current save
     * ends.
     */
    private String savingFilename, loadingFilename, queuedLoadFilename = "";

    /**
     * These receiver fields are null while unregistered. onCreate registers only the ones that are
     * null, and onDestroy unregisters and nulls them, so a second onCreate does not register a
     * receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Count of downloads under way, each pending in pendingDownloads. The notification is dropped
     * when the count falls to 0, and it is clamped at 0 so extra end events cannot push it negative.
     */
    private int activeDownloads;

    /**
     * Holds the URLs of downloads this service counts in activeDownloads. The set is set back to
     * null whenever it empties, so every reader checks for null first, and addPendingDownload
     * creates it again on demand. Being a set, it ignores an URL added twice.
     */
    private Set<String> pendingDownloads;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through this app-local
     * manager, so the broadcast methods need onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and reused, so each progress update changes and rebuilds the same builder rather
     * than starting from a blank notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * Created lazily by putCacheMap and keyed by cache filename. Because the field is static, maps
     * stay reachable by name across service instances and after this instance clears cacheMap in
     * onDestroy.
     */
    static private Map<String, AudioCacheMap> caches;

    /**
     * An optional external listener. statusListener forwards each status change to it when it is
     * not null.
     */
    @Nullable
    private AudioCacheApi.AudioCacheListener listener;

    /**
     * Turns a map's delete result into a DELETED broadcast or an ERROR broadcast carrying a
     * message. It must stay declared above cacheMap, whose field initialiser reads it, and
     * setCurrentFile and the merge path attach it again whenever a map becomes current.
     */
    @NonNull
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(@NonNull String fromUri, String toPath, boolean successful) {
            if (successful) {
                // The qualified call reaches the enclosing service's method from inside this
                // anonymous class.
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * In-memory cache of downloaded audio files and related metadata
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Attached to the current map in onCreate, in setCurrentFile and in the merge path, and
     * detached in closeCache and onDestroy. Each status change it sees marks the cache as changed
     * and is reported to local listeners.
     */
    @NonNull
    private AudioCacheApi.AudioCacheListener statusListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public void onStatusChanged(@NonNull String fromUri, @NonNull CacheItem.ItemStatus status) {
            // Stamping here is what makes hasPendingChanges true, so saveCurrent and
            // ONLY_IF_CHANGED saves write the map only after a status change.
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.blackpinksong.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so receivers compare it as a string.
            intent.putExtra("com.example.blackpinksong.extra.STATUS", status.name());
            intent.putExtra("com.example.blackpinksong.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Reads a flag from the private "AudioCacheService" preferences under the key "notfound_" plus
     * the name. An empty name returns false without touching preferences, and an absent key reads
     * as false. Example: after markNotFound(context, "a"), isNotFound(context, "a") returns true.
     */
    static boolean isNotFound(@NonNull Context context, @NonNull String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            // Check shared preferences for the not-found flag
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the same "notfound_" key that isNotFound reads. apply() updates the in-memory
     * preferences at once and writes to disk in the background, so an isNotFound check right after
     * sees the flag.
     */
    private static void markNotFound(@NonNull Context context, @NonNull String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty name is ignored. Example:
     * putCacheMap("a", m) then putCacheMap("a", null) leaves no entry for "a".
     */
    public static void putCacheMap(@NonNull String fileName, @Nullable AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.caches != null) {
                if (map != null) {
                    AudioCacheService.caches.put(fileName, map);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been stored, or for an unknown name;
     * setCurrentFile treats null as a file that must be loaded.
     */
    public static AudioCacheMap getCacheMap(@NonNull String fileName) {
        if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
            return AudioCacheService.caches.get(fileName);
        }
        return null;
    }

    /**
     * True when the named map is in the static table, or its file was marked as not found.
     */
    static boolean hasCache(@NonNull Context context, @NonNull String fileName) {
        // Either condition alone is enough.
        return getCacheMap(fileName) != null || isNotFound(context, fileName);
    }

    /**
     * Stops using the named map as the current one. It stays in the static table, so a save of
     * it already started can still read it.
     */
    final void closeCache(@Nullable String fileName) {
        // Nothing happens unless the name is the current one. Detaching both listeners means later
        // changes to that map send no broadcasts and no longer stamp lastActivityTime.
        if (fileName != null && fileName.equals(currentFilename) && cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            currentFilename = "";
        }
    }

    /**
     * Two paths. For a name with no stored map, a fresh empty map is stored under the name and the
     * loader is started for it. For a stored map, the listeners are attached again and, if asked,
     * the values of the map being left are folded into it with mergeFrom before it becomes
     * current. Example: leaving map A for a stored map B with mergeOldValues true calls
     * B.mergeFrom(A) and makes B current.
     */
    final void setCurrentFile(@NonNull String fileName, boolean mergeOldValues) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            // The map is stored before the load starts. When the loader's LOADED result for this
            // name arrives, the receiver calls setCurrentFile again, finds this map and takes the
            // second branch, where map equals cacheMap so no merge occurs.
            loadFile(fileName);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (mergeOldValues && cacheMap != null && map != cacheMap) {
                // Include values from the old map
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last in both branches, after cacheMap already refers to the map for this name.
        currentFilename = fileName;
    }

    final boolean isPendingDownload(@NonNull String fromUri) {
        // Null-safe on both the set and the URL, so download and the receivers can call it before
        // any download has been counted.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private boolean hasPendingChanges() {
        // The comparison is strict, so equal timestamps count as saved.
        return lastActivityTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
        // alert-once let progress updates replace the notification without sounding again.
        if (notificationBuilder == null) {
            // Create new notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name whether or not changes are pending. Example:
     * save("X") stores cacheMap under "X" in the static table and starts the saver with "X".
     */
    final void save(@Nullable String fileName) {
        startSaving(fileName, cacheMap);
    }

    private void saveCurrent() {
        // Only writes when a status change came after the last completed save.
        if (hasPendingChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void startSaving(@Nullable String fileName, @Nullable AudioCacheMap map) {
        // A save for the name already in flight is dropped until the saver receiver clears
        // savingFilename. A save for another name replaces savingFilename, so the earlier save's
        // result no longer matches and the receiver ignores it.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFilename)) {
            // Start cache saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is stored under the same key the intent carries, so it can be found by that
            // name once the saver starts.
            AudioCacheService.putCacheMap(fileName, map);
            // Pass the service the filename as the map key
            intent.putExtra("com.example.blackpinksong.extra.FILENAME", fileName);
            savingFilename = fileName;
            // On Android O and later a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(@Nullable String fileName) {
        // A repeat load for the name in flight is dropped until the loader receiver clears
        // loadingFilename.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename)) {
            // Start cache loader service
            Intent intent = new Intent(this, AudioCacheLoader.class);
            // Pass the service the file name
            intent.putExtra("com.example.blackpinksong.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(intent);
            // The deferred load is cleared when that same name is started here, so the saver
            // receiver does not start it a second time.
            if (fileName.equals(queuedLoadFilename)) {
                // We're loading the most recent item, reset
                queuedLoadFilename = "";
            }
        }
    }

    public final boolean queueDownload(@NonNull String url) {
        // Queues a download with no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already downloaded with its file present, or
     * when a download starts; returns false when there is no map, the URL is null or empty, or the
     * network is down. An item marked downloaded whose file is gone goes on to download again.
     */
    public final boolean download(
            @NonNull String url, boolean overWriteExisting, boolean autoPlay,
            @Nullable PendingIntent autoPlayIntent) {
        // Checked first, so a repeat request neither starts a second download nor raises
        // activeDownloads twice.
        if (isPendingDownload(url)) {
            // Already in queue
            return true;
        }
        if (cacheMap != null && url != null && url.length() > 0) {
            // If not overwriting any existing file and the file already exists, just return true
            if (!overWriteExisting && cacheMap.isDownloaded(url)) {
                String path = cacheMap.getFilePath(url);
                File file = new File(path);
                if (file.exists()) {
                    // The item is marked READY before the broadcast, so listeners that react to it
                    // read the new status.
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                    // Broadcast that the file's already in the cache
                    Intent intent = new Intent();
                    intent.setAction("com.example.blackpinksong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.blackpinksong.extra.FROM_URI", url);
                    intent.putExtra("com.example.blackpinksong.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without a network nothing is queued and the item's status stays as it was.
            if (NetworkState.isConnected()) {
                // Queue the file for download
                cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);
                // Create any necessary folders that don't already exist
                File dir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Get a cache file path for the URL
                String path = cacheMap.createFilePath(url);
                // The path is stored before the download starts, and the next lines read it back
                // from the map for the intent.
                cacheMap.setFilePath(url, path);
                // Start download service
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.blackpinksong.extra.FROM_URI", url);
                intent.putExtra("com.example.blackpinksong.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.example.blackpinksong.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.blackpinksong.extra.AUTOPLAY", autoPlay);
                // Tags the download with the current cache filename. If another file becomes
                // current before the download ends, the receiver treats the events as non-current
                // and starts the updater under this tag.
                intent.putExtra("com.example.blackpinksong.extra.AUDIO_CACHE_FILENAME", currentFilename);
                // Set a timestamp
                intent.putExtra("com.example.blackpinksong.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    // If passed, this will pass an intent to play
                    //  the downloaded file when the download is complete
                    intent.putExtra("com.example.blackpinksong.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.example.blackpinksong.extra.OVERWRITE", false);

                ArrayList<String> badMimeTypes = new ArrayList<>();
                // Reject HTML responses such as error pages
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.blackpinksong.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                // The count goes up and the service moves to the foreground only for a download
                // that starts, as only its end event brings the count back down.
                activeDownloads++;
                // The text starts empty; PROGRESS events fill it with the file name and a progress
                // bar.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download calls startForeground with the same id, so the
                // notification is replaced rather than stacked.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Added right after the start, so a DOWNLOADING event for this URL finds it
                // pending and does not count it again.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    private void addPendingDownload(@NonNull String url) {
        // Created again here after the receivers nulled it when the set emptied.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns true when the URL is marked downloaded and the network is connected, even when the
     * stored path is empty and nothing is deleted. The delete itself finishes later in
     * FileDeleter's callback; a file that is already gone just clears the flag and sets READY,
     * with no broadcast.
     */
    public final boolean deleteFile(@NonNull String url) {
        boolean queued = false;
        if (cacheMap != null && url != null && url.length() > 0 && NetworkState.isConnected() && cacheMap.isDownloaded(url)) {
            String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Delete the file
                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean successful) {
                            // The flag is cleared before the status change, so anything reacting
                            // to READY already sees the item as not downloaded.
                            if (successful) {
                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                                AudioCacheService.this.broadcastDeleted(url, path);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    // File doesn't exist, update state
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);
                }
            }
            queued = true;
        }
        return queued;
    }

    /**
     * This and the next three setters forward to the current map and do nothing once onDestroy has
     * cleared cacheMap.
     */
    public final void setItemStatus(@NonNull String fromUri, @NonNull CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setItemFlag(@NonNull String fromUri, boolean isSet) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, isSet);
        }
    }

    public final void setItemProgress(@NonNull String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setPlayCount(@NonNull String fromUri, int playCount) {
        if (cacheMap != null) {
            cacheMap.setPlayCount(fromUri, playCount);
        }
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map, as after onDestroy.
     */
    public final CacheItem getItem(@NonNull String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isCached(@NonNull String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(@NonNull String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    /**
     * Falls back to an empty path when there is no current map.
     */
    public final String getFilePath(@NonNull String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    final void broadcastError() {
        // Same action as broadcastErrorMessage but with an empty FILE and no ERROR_MESSAGE extra,
        // which is how listeners can tell a bare error from one that carries a message.
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(@NonNull String fileName, @NonNull String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.blackpinksong.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(@NonNull String fileName) {
        Intent intent = new Intent();
        // Carries the cache name in FILENAME, unlike the item broadcasts, which use FROM_URI or
        // FILE.
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(@NonNull String fileName) {
        Intent intent = new Intent();
        // Sent for both a cancelled save and a cancelled load, so the broadcast alone does not say
        // which one ended.
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(@NonNull String fromUri, @NonNull String toPath) {
        Intent intent = new Intent();
        // DOWNLOADED and DELETED carry the same FROM_URI and TO_PATH extras, so one listener can
        // read both.
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.blackpinksong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(@NonNull String fromUri, @NonNull String toPath) {
        // Raise deleted event
        Intent intent = new Intent();
        intent.setAction("com.example.blackpinksong.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.blackpinksong.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.blackpinksong.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Provide a binder that the calling context
        //  can use to interact with this service
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The steps run in this order because download reads NetworkState, the receivers need
        // broadcastManager, and the channel must exist before startForeground on Android O and
        // later.
        super.onCreate();
        NetworkState.init(this);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Get the notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // With low importance, a secret lockscreen entry and no badge, lights or vibration,
            // the download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared emptyMap instance, so the statusListener attached
        // next is set on a map this service owns.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            // Create a new, empty cache map
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Listen for download events
            IntentFilter fileDownloaderFilter =
                    new IntentFilter("com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderFilter.addAction("com.example.blackpinksong.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.example.blackpinksong.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.example.blackpinksong.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, fileDownloaderFilter);
            }
        }

        if (saverReceiver == null) {
            // Listen for save events
            IntentFilter cacheSaverFilter =
                    new IntentFilter("com.example.blackpinksong.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.example.blackpinksong.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.example.blackpinksong.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, cacheSaverFilter);
                // Reset as the saver receiver is registered, so no earlier name blocks the first
                // save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            // Listen for load events
            IntentFilter cacheLoaderFilter =
                    new IntentFilter("com.example.blackpinksong.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.example.blackpinksong.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            cacheLoaderFilter.addAction("com.example.blackpinksong.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.example.blackpinksong.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, cacheLoaderFilter);
                // Reset as the loader receiver is registered, so no earlier name blocks the first
                // load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            // Listen for updater events (when updating current cache map has finished)
            IntentFilter cacheUpdaterFilter =
                    new IntentFilter("com.example.blackpinksong.AudioCacheUpdater.broadcast.SAVED");
            cacheUpdaterFilter.addAction("com.example.blackpinksong.AudioCacheUpdater.broadcast.CANCELLED");
            cacheUpdaterFilter.addAction("com.example.blackpinksong.AudioCacheUpdater.broadcast.ERROR");
            cacheUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, cacheUpdaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveCurrent, so a save of the current name still marked in flight
            // does not block this final save.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Writes the current map only if changes are pending. The map stays in the static table
        // after cacheMap is cleared below.
        saveCurrent();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this, the setters do nothing and the getters return their fallbacks.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (!action.equals("com.example.blackpinksong.AudioCache.action.START")) {
            if (action.equals("com.example.blackpinksong.AudioCache.action.SAVE_CACHE")) {
                String fileName = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    // Name wasn't provided, use current name
                    fileName = currentFilename;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.example.blackpinksong.extra.ONLY_IF_CHANGED", false);
                // Saves when ONLY_IF_CHANGED is false, or when changes are pending.
                if (!onlyIfChanged || hasPendingChanges()) {
                    // Either not only-if-changed or changes are pending, save
                    save(fileName);
                }
            } else if (action.equals("com.example.blackpinksong.AudioCache.action.LOAD_CACHE")) {
                String fileName = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    // Name wasn't provided, use current name
                    fileName = currentFilename;
                }
                loadFile(fileName);
            } else if (action.equals("com.example.blackpinksong.AudioCache.action.SET_ITEM")) {
                // Nothing to do
            } else if (action.equals("com.example.blackpinksong.AudioCache.action.DOWNLOAD")) {
                String url = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.example.blackpinksong.extra.OVERWRITE", false);
                boolean autoPlay = intent.getBooleanExtra("com.example.blackpinksong.extra.AUTOPLAY", false);
                PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.blackpinksong.extra.AUTOPLAY_INTENT");
                // A missing FROM_URI extra gives null, which download rejects and returns false
                // for.
                download(url, overwrite, autoPlay, autoPlayIntent);
            } else if (action.equals("com.example.blackpinksong.AudioCache.action.DELETE")) {
                String url = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                // A missing FROM_URI gives null, and deleteFile returns false for it without
                // touching the map.
                deleteFile(url);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }

    /**
     * Only results for the name in savingFilename count, and each of SAVED, CANCELLED and ERROR
     * clears it and then runs any deferred load. Only SAVED stamps lastSaveTime, so after a cancel
     * or an error the changes stay pending and the next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.blackpinksong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // The cache has finished saving
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // From here, hasPendingChanges stays false until the next status change is
                    // stamped.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.example.blackpinksong.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.blackpinksong.extra.FILENAME", filename)
                    );
                    savingFilename = "";
                    // Runs the load deferred in queuedLoadFilename now that no save is in flight.
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // A load request was submitted while saving, load it now
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.blackpinksong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // The cache save was cancelled
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // A load request was submitted while saving, load it now
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.example.blackpinksong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // There was an error saving the cache
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        // A load request was submitted while saving, load it now
                        loadFile(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with MERGE_AND_DELETE folds an older cache file into the current map. Plain LOADED
     * adopts the loaded map only if its name is still current. CANCELLED and non-merge
     * FILE_NOT_FOUND or ERROR end the load in flight; merge-mode failures leave loadingFilename as
     * it is.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.blackpinksong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // The cache has been loaded into memory
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean deleted = false;
                        // Try to load the old file, merge it with the new one, and delete it
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                // Get the latest values from the old file
                                if (map != null) {
                                    // Merge the current map with the old map
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        // Include values from the old map
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Store it in the in-memory caches
                                    AudioCacheService.putCacheMap(currentFilename, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside this app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the old file that we just read
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean successful) {
                                            // Nothing to do
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Mark the old file as gone
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
                                    // Drop the old map from the in-memory caches
                                    AudioCacheService.caches.remove(filename);
                                }
                                // Indicate that the file was successfully merged
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamped so that the merged map counts as unsaved and the next
                            // saveCurrent writes it.
                            lastActivityTime = System.currentTimeMillis();
                            // Raise loaded event
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadingFilename is cleared only after this call. If no map is stored
                        // under the name, the loadFile that setCurrentFile would start is blocked
                        // by the guard instead of starting another load.
                        setCurrentFile(filename, true);

                        if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            // We're loading the most recent item, reset
                            AudioCacheService.this.queuedLoadFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        // The file is still current, raise load event
                        broadcastLoaded(filename);
                        // Cleared so loadFile can run for this name again.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load for a name no longer current ends too.
                        loadingFilename = "";
                    }
                }
            } else if ("com.example.blackpinksong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // The cache load was cancelled
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                // A cancel for any other name is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.example.blackpinksong.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // The cache file wasn't found
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE", false);
                // In merge mode the old file is only flagged, with no broadcast, and
                // loadingFilename is left as it is.
                if (merge) {
                    // Mark the file as not found
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.example.blackpinksong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // There was an error in the cache loader
                String filename = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored entirely.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater service that the downloader receiver starts for downloads
     * tagged with a file other than the current one. SAVED reports the item downloaded. CANCELLED
     * and ERROR only end the tracking of a pending key, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.blackpinksong.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Notification received that our current cache has been updated
                String key = intent.getStringExtra("com.example.blackpinksong.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.blackpinksong.extra.PATH");
                    boolean wasAutoplay = intent.getBooleanExtra("com.example.blackpinksong.extra.AUTOPLAY", false);
                    if (wasAutoplay) {
                        // Execute the autoplay intent passed in
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.blackpinksong.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException when sent; it
                                // is ignored and handling continues.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending key lowers activeDownloads, since only pending keys were
                    // counted.
                    if (isPendingDownload(key)) {
                        // Broadcast the item as downloaded after the associated cache file
                        //  has been updated - only do this if still an active request
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Broadcast that the file downloaded having been persisted
                        broadcastDownloaded(key, path);

                        // Every end event uses the same steps: lower the count, and at zero or
                        // below clamp it, save pending changes and remove the notification.
                        // Example: two active downloads, the first ending leaves 1 and the
                        // notification stays; the second brings 0, saves and stopForeground(true)
                        // removes it.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast that the cache has been updated (but not from a download)
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.blackpinksong.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Notification received that the updater was cancelled
                String key = intent.getStringExtra("com.example.blackpinksong.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // Stop tracking the request
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.blackpinksong.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // There was an error in the updater receiver
                String key = intent.getStringExtra("com.example.blackpinksong.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the download's cache tag matches currentFilename. Events for the
     * current tag, or for URLs already in the current map, update that map and the count. A
     * DOWNLOADED event for any other non-empty tag also starts the updater so that tag's cache
     * records the file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheKey = intent.getStringExtra("com.example.blackpinksong.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheKey != null && cacheKey.equals(currentFilename);
            if ("com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // The download has started
                String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                // A URL that is neither current-tagged nor in the current map is ignored here.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.blackpinksong.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    // Downloads started by another path become pending and are counted, so their
                    // end events also lower the count.
                    if (!isPendingDownload(fromUri)) {
                        activeDownloads++;
                    }
                    addPendingDownload(fromUri);
                    // Broadcast that the file's in the process of downloading
                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.example.blackpinksong.AudioCache.broadcast.DOWNLOADING")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.example.blackpinksong.extra.FROM_URI", fromUri)
                            .putExtra("com.example.blackpinksong.extra.TO_PATH", toPath)
                    );
                }
            }
            if ("com.example.blackpinksong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // The download has finished
                String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.blackpinksong.extra.TO_PATH");
                        // Save the file path in the in-memory cache
                        cacheMap.setFlag(fromUri, true);
                        // The flag is set before the status change, so listeners reacting to
                        // DOWNLOADED see the item marked as downloaded.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        boolean wasAutoplay = intent.getBooleanExtra("com.example.blackpinksong.extra.AUTOPLAY", false);
                        if (wasAutoplay) {
                            // Execute the autoplay intent passed in
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.blackpinksong.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before the URL leaves pendingDownloads, since after removal
                        // every URL would test as not pending.
                        boolean untracked = !isCurrent && !isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // An untracked download was never counted, so it only gets the broadcast
                        // and does not lower activeDownloads.
                        if (untracked) {
                            // Not tracked by this service - just broadcast that the file's been downloaded
                            broadcastDownloaded(fromUri, toPath);
                        } else {
                            // Broadcast that the file's been downloaded
                            Intent downloadedIntent = new Intent()
                                    .setAction("com.example.blackpinksong.AudioCache.broadcast.DOWNLOADED")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.blackpinksong.extra.FROM_URI", fromUri)
                                    .putExtra("com.example.blackpinksong.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(downloadedIntent);
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the URL is in the current map, for any non-empty tag
                    // other than the current one.
                    if (!isCurrent && cacheKey != null && !cacheKey.isEmpty()) {
                        // Start the updater service to fold the item we just downloaded into the latest cache
                        String path = intent.getStringExtra("com.example.blackpinksong.extra.TO_PATH");
                        if (path != null && !path.isEmpty()) {
                            // An explicit intent naming the updater class and the SET_DOWNLOADED
                            // action.
                            Intent updateIntent = new Intent("com.example.blackpinksong.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy all the parameters from the download intent
                                updateIntent.putExtras(intent.getExtras());
                            }
                            // Override the current file name - this overrides one of the intent parameters
                            updateIntent.putExtra("com.example.blackpinksong.extra.AUDIO_CACHE_FILENAME", cacheKey);
                            // Setting the key to the URI
                            updateIntent.putExtra("com.example.blackpinksong.extra.KEY", fromUri);
                            // Setting the path to the loaded file
                            updateIntent.putExtra("com.example.blackpinksong.extra.PATH", path);
                            // Started as a foreground service, the same way as the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.blackpinksong.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download in progress. Update the notification progress bar
                String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        // Both extras default to 0 when absent.
                        long progressBytes = intent.getLongExtra("com.example.blackpinksong.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.blackpinksong.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.blackpinksong.extra.TO_PATH");
                        String shortPath = "";
                        if (toPath != null) {
                            shortPath = toPath;
                            // Strip out the leading path
                            int i = shortPath.lastIndexOf('/');
                            if (i < 0) {
                                i = shortPath.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                shortPath = shortPath.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the id used with startForeground, so it replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.blackpinksong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Download cancelled
                String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        // The status changes even for an untracked download; only the count
                        // handling depends on tracking.
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                        boolean untracked = !isCurrent && !isPendingDownload(fromUri);
                        if (untracked) {
                            // This isn't the current file - nothing to do here
                        } else {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.blackpinksong.FileDownloader.broadcast.ERROR".equals(action)) {
                // There was an error in the file downloader
                String fromUri = intent.getStringExtra("com.example.blackpinksong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.example.blackpinksong.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is relayed in a new ERROR broadcast;
                        // without one the bare error is sent.
                        if (message != null && message.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.example.blackpinksong.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.example.blackpinksong.extra.FILE", message)
                            );
                        } else {
                            broadcastError();
                        }
                        // As with a cancel, the error status is set in every case, and only a
                        // tracked download lowers the count.
                        boolean untracked = !isCurrent && !isPendingDownload(fromUri);
                        if (untracked) {
                            // This isn't the current file - nothing to do here
                        } else {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
