package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a map, stores it in
 * AudioCacheService's static table under that name and broadcasts LOADED, FILE_NOT_FOUND,
 * CANCELLED or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped while a file is being read, so that map is not stored.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent ends the request with no broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.blackpinksong.extra.FILENAME");
        String action;
        try {
            // A missing file throws FileNotFoundException, and an unknown status name throws
            // IllegalArgumentException. Both end in a broadcast below rather than escaping the
            // service.
            AudioCacheMap map = AudioCacheMap.readFrom(this, fileName);
            // Checked after the read, so a map read while the service is being destroyed is never
            // put in the table.
            if (cancelled) {
                action = "com.example.blackpinksong.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                action = "com.example.blackpinksong.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.example.blackpinksong.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            action = "com.example.blackpinksong.AudioCacheLoader.broadcast.ERROR";
        }
        // Every non-null request gets exactly one reply carrying its FILENAME. MERGE_AND_DELETE
        // echoes the request's flag and is false when the request had none.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction(action)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.example.blackpinksong.extra.FILENAME", fileName)
                .putExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE",
                        intent.getBooleanExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE", false)));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
