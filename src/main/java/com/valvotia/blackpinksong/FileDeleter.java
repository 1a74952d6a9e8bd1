/*
 * An AsyncTask that takes file paths as parameters, tries each on a worker thread and passes one
 * combined answer to the callback on the main thread.
 */
package com.valvotia.blackpinksong;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.File;

/**
 * Deletes files off the main thread, then reports on it whether every file was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean successful);
    }

    @NonNull
    private final FileDeleteCallback callback;

    public FileDeleter(@NonNull FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty path list reports success.
        boolean successful = true;
        for (String path : paths) {
            // A failure does not stop the loop, so every path is still tried; a file already
            // missing also counts as a failure.
            if (!new File(path).delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleteResult(successful);
    }
}
