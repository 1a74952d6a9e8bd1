package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map stored in AudioCacheService's static table under FILENAME to the file of that
 * name in the app's files, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is stopped while a request runs, so a save not yet written is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so it must show a notification while it runs.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        String fileName = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
        // Present only when the loader or the service has stored a map under this same FILENAME;
        // none gives ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String action;
        if (map == null) {
            action = "com.example.blackpinksong.AudioCacheSaver.broadcast.ERROR";
        } else if (cancelled) {
            action = "com.example.blackpinksong.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try {
                // writeTo saves a copy taken now, so changes made afterwards need another save
                // request.
                map.writeTo(this, fileName);
                action = "com.example.blackpinksong.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.example.blackpinksong.AudioCacheSaver.broadcast.ERROR";
            }
        }
        // The notification is removed for every outcome, before the reply is sent.
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.blackpinksong.extra.FILENAME", fileName));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
