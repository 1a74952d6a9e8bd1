package com.valvotia.blackpinksong;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of downloaded tracks, keyed by track URL. The service changes it on the main
 * thread while the loader, saver and updater services read and write it on theirs, so the items
 * live in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    /**
     * Told when a file the map no longer points at has been deleted, or could not be.
     */
    public interface CacheDeleteListener {
        void onDeleted(@NonNull String fromUri, String toPath, boolean successful);
    }

    /**
     * Shared placeholder with no listeners. The service replaces it before setting a listener.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    @Nullable
    AudioCacheApi.AudioCacheListener statusListener;

    @Nullable
    CacheDeleteListener deleteListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(@Nullable CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies in every item of other. Where both hold a URL, the item of other wins: callers pass
     * the map with the later values.
     */
    void mergeFrom(@NonNull AudioCacheMap other) {
        // Only the references are copied, so afterwards both maps hold the same CacheItem objects,
        // and a setter on one is seen in the other.
        items.putAll(other.items);
    }

    boolean isCached(@Nullable String fromUri) {
        return fromUri != null && items.containsKey(fromUri);
    }

    boolean isDownloaded(@Nullable String fromUri) {
        return getItem(fromUri).downloaded;
    }

    /**
     * An unknown URL gives an empty item that is not stored.
     */
    @NonNull
    CacheItem getItem(@Nullable String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // The empty item is not stored, so writing its fields changes nothing; use the setters,
        // which create the stored item.
        return item != null ? item : CacheItem.empty();
    }

    @NonNull
    CacheItem.ItemStatus getStatus(@Nullable String fromUri) {
        return getItem(fromUri).status;
    }

    @NonNull
    String getFilePath(@Nullable String fromUri) {
        return getItem(fromUri).filename;
    }

    /**
     * A file the item pointed at before is no longer used, so it is deleted and the delete
     * listener told.
     */
    void setFilePath(@NonNull String fromUri, @NonNull String path) {
        CacheItem item = obtainItem(fromUri);
        final String oldPath = item.filename;
        item.filename = path;
        // Deletes only a non-empty old path that differs from the new one and still exists. The
        // new path is stored first, so the map never points at the file being deleted.
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            final String url = fromUri;
            // The listener is read when the result arrives, so a listener replaced in the meantime
            // is the one told.
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onDeleteResult(boolean successful) {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(url, oldPath, successful);
                    }
                }
            }).execute(oldPath);
        }
    }

    /**
     * The file for a URL: its last path segment, made safe, after a hash of the whole URL so two
     * URLs with the same file name do not share a file.
     */
    @NonNull
    String createFilePath(@NonNull String fromUri) {
        // For example, ".../x.mp3?a=1" gives "x.mp3_a_1" after the hex hash of the whole URL and
        // an underscore. A URL ending in "/" leaves only the hash and underscore.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The audio_cache folder in the app's external files, or in its internal files when there is
     * no external storage.
     */
    @NonNull
    String getDirectory() {
        // Before NetworkState has a context, this gives an empty string, not null.
        Context context = NetworkState.context;
        if (context == null) {
            return "";
        }
        // Null when shared storage is not available.
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /**
     * The status listener hears only of real changes.
     */
    void setStatus(@NonNull String fromUri, @NonNull CacheItem.ItemStatus status) {
        CacheItem item = obtainItem(fromUri);
        // Setting the same status again neither stores anything nor notifies.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    void setFlag(@NonNull String fromUri, boolean downloaded) {
        obtainItem(fromUri).downloaded = downloaded;
    }

    void setProgress(@NonNull String fromUri, int progress) {
        obtainItem(fromUri).progress = progress;
    }

    void setPlayCount(@NonNull String fromUri, int playCount) {
        obtainItem(fromUri).playCount = playCount;
    }

    @NonNull
    private CacheItem obtainItem(@NonNull String fromUri) {
        // Creates and stores an item on first use, so every setter has an item to write into.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Writes the map to the named file in the app's files. The file form: the item count, then
     * each URL with its item's fields. The items are copied first, so the count matches what is
     * written while other threads change the map.
     */
    void writeTo(@NonNull Context context, @NonNull String fileName) throws IOException {
        Map<String, CacheItem> copy = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // File order: count, then for each item the URL, downloaded, status name, filename,
            // progress and playCount. readFrom reads in exactly this order. writeUTF throws an
            // IOException for a string longer than 65535 encoded bytes.
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeUTF(item.filename);
                out.writeInt(item.progress);
                out.writeInt(item.playCount);
            }
        }
    }

    /**
     * Reads the named file of the app's files: FileNotFoundException when there is none; a status
     * name this version does not know throws IllegalArgumentException.
     */
    @NonNull
    static AudioCacheMap readFrom(@NonNull Context context, @NonNull String fileName) throws IOException {
        // A map read from file has no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads no items. A file shorter than its count throws
            // EOFException, which is an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fromUri = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                item.filename = in.readUTF();
                item.progress = in.readInt();
                item.playCount = in.readInt();
                // When a URL appears twice in the file, the later item wins.
                map.items.put(fromUri, item);
            }
        }
        return map;
    }
}
