package com.valvotia.blackpinksong;

import android.os.AsyncTask;

/**
 * Common type of the screen's background fetches, so the one running can be kept in a single
 * field and cancelled. Each kind delivers its result to its own callback from onPostExecute, which
 * AsyncTask skips once the task is cancelled.
 */
public abstract class ExpandTask<Params> extends AsyncTask<Params, Void, Void> {
}
