package com.valvotia.blackpinksong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread while running is set. The caller posts runnable
 * once and sets running; clearing running (and removing the callbacks) stops it.
 */
public class Blinker {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public long interval = 500;

    public boolean running;

    public final Runnable runnable;

    public Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every run, so clearing running stops the loop at its next tick even
                // while a callback is still posted.
                if (!running) return;

                task.run();
                // Posted only after the task has run, so each interval is counted from the end of
                // the previous run.
                handler.postDelayed(this, interval);
            }
        };
    }
}
