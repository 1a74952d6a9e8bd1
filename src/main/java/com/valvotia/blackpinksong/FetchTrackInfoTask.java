package com.valvotia.blackpinksong;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, album, artist and year of a track from its URL. Values the source does not give
 * are null.
 */
public class FetchTrackInfoTask extends ExpandTask<String> {
	private final FetchAssetInfoTask.Callback callback;
	/**
	 * Stays four nulls when the source fails, so the callback then gets nulls for every value.
	 */
	private String[] info = new String[4];

	public FetchTrackInfoTask(FetchAssetInfoTask.Callback callback) {
		this.callback = callback;
	}

	@Override // FetchTrackInfoTask
	protected Void doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// setDataSource throws a RuntimeException, such as IllegalArgumentException, when the
			// source cannot be opened; it is caught below.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			info = FetchAssetInfoTask.readInfo(retriever);
		}
		catch (RuntimeException e) {
			// Unreachable or unreadable source: the screen shows what it already knows
			e.printStackTrace();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override // FetchTrackInfoTask
	protected void onPostExecute(Void none) {
		// Uses the asset task's callback type, so both kinds of track deliver to the same
		// listener.
		callback.onTrackInfo(info[0], info[1], info[2], info[3]);
	}
}
