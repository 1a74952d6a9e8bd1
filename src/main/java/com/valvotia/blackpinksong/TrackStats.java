package com.valvotia.blackpinksong;

/**
 * Statistics of a SHOUTCAST stream as its server's 7.html page gives them. none() stands for a
 * stream that gave no statistics.
 */
public final class TrackStats {
	/**
	 * One shared instance, so none() always returns the same object, with status 0.
	 */
	private static final TrackStats NONE = new TrackStats(0, 0, 0, 0, 0, 0, "");

	// Non-zero when the stream is up
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	public final int bitrate;
	private final String songTitle;

	/**
	 * Arguments come as current listeners, status, peak, max, unique, bitrate and title, which is
	 * not the field order.
	 */
	TrackStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		// A null title is kept as an empty string.
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	public static TrackStats none() {
		return NONE;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
