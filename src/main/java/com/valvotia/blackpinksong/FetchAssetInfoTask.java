package com.valvotia.blackpinksong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, album, artist and year from a bundled track. Values the file does not hold are
 * null.
 */
public class FetchAssetInfoTask extends ExpandTask<AssetFileDescriptor> {
	public interface Callback {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	private final Callback callback;
	/**
	 * Stays four nulls when the file cannot be read, so the callback then gets nulls for every
	 * value.
	 */
	private String[] info = new String[4];

	public FetchAssetInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override // FetchAssetInfoTask
	protected Void doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick this one track out of the asset file the descriptor
			// points into.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			info = readInfo(retriever);
		}
		catch (RuntimeException e) {
			// Unreadable file: the screen shows what it already knows
			e.printStackTrace();
		}
		finally {
			// Runs after success and failure alike, so the retriever and the descriptor are let go
			// either way.
			try {
				retriever.release();
				file.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override // FetchAssetInfoTask
	protected void onPostExecute(Void none) {
		// AsyncTask runs this on the main thread, and only when the task was not cancelled.
		callback.onTrackInfo(info[0], info[1], info[2], info[3]);
	}

	// Title, album, artist and year of the retriever's source
	static String[] readInfo(MediaMetadataRetriever retriever) {
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
	}
}
