package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the one in
 * AudioCacheService's static table, else the one in its file) and saves that map. It broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Set when the service is stopped while a request runs, so an update not yet made is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Null or other actions return with no foreground notification and no broadcast.
        if (intent == null || !"com.example.blackpinksong.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // Started with startForegroundService, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String fileName = intent.getStringExtra("com.example.blackpinksong.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.blackpinksong.extra.KEY");
        String path = intent.getStringExtra("com.example.blackpinksong.extra.PATH");
        String action;
        // Checked once, before any change; an update that has started runs to the end.
        if (cancelled) {
            action = "com.example.blackpinksong.AudioCacheUpdater.broadcast.CANCELLED";
        } else {
            try {
                // The map in the table is changed in place, so the service sees the change, and
                // its listeners are called on this worker thread. Otherwise only the file is
                // updated.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = readMap(fileName);
                }
                // The path is set first, so an older file that differs from PATH is deleted. The
                // status is set last and notifies. The write comes after all three changes.
                map.setFilePath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.writeTo(this, fileName);
                action = "com.example.blackpinksong.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | IllegalArgumentException e) {
                action = "com.example.blackpinksong.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        stopForeground(true);
        // Copies every extra of the request, so receivers get back KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    /**
     * The map in the named file, or an empty map when there is no such file yet.
     */
    private AudioCacheMap readMap(String fileName) throws IOException {
        try {
            return AudioCacheMap.readFrom(this, fileName);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
