package com.valvotia.blackpinksong;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics of a live stream from the SHOUTCAST v1 page /7.html of the stream's
 * server. The callback gets the stream URL as it was given, with TrackStats.none() when the page
 * could not be read or parsed.
 */
public class FetchInfoTask extends ExpandTask<String> {
	public interface Callback {
		void onStatsFetched(String url, TrackStats trackStats);
	}

	private static final int TIMEOUT_MILLIS = 5000;
	// The page is one short line; a server that sends the stream instead is not read further.
	private static final int MAX_CHARS = 8192;

	private final Callback callback;
	private String url;
	/**
	 * Stays none() when the URL is null, the status is not OK, or the request fails with an
	 * IOException.
	 */
	private TrackStats trackStats = TrackStats.none();

	public FetchInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override // FetchInfoTask
	protected Void doInBackground(String... urls) {
		url = (urls != null && urls.length > 0) ? urls[0] : null;
		if (url == null) {
			return null;
		}

		HttpURLConnection connection = null;
		try {
			// Example: http://host:8000/stream reads http://host:8000/7.html
			URL streamUrl = new URL(url);
			// getPort gives -1 when the URL names no port, and the new URL then uses the
			// protocol's default port.
			URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

			connection = (HttpURLConnection) statsUrl.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// SHOUTCAST v1 serves the page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");

			// Any other status leaves trackStats at none().
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StringBuilder body = new StringBuilder();
				Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
				try {
					char[] buffer = new char[1024];
					int count;
					// Stops on cancel, at the end of the body, or once MAX_CHARS is reached; the
					// last read can take the body up to 1023 characters past it, at most 9215.
					while (!isCancelled() && body.length() < MAX_CHARS && (count = reader.read(buffer)) != -1) {
						body.append(buffer, 0, count);
					}
				}
				finally {
					reader.close();
				}

				trackStats = parse(body.toString());
			}
		}
		catch (IOException e) {
			trackStats = TrackStats.none();
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		return null;
	}

	@Override // FetchInfoTask
	protected void onPostExecute(Void none) {
		callback.onStatsFetched(url, trackStats);
	}

	// Body: current listeners, stream status, peak listeners, max listeners, unique listeners,
	// bitrate, song title; the title may itself hold commas. It may be wrapped in HTML, in which
	// case only the text inside <body> counts.
	private static TrackStats parse(String html) {
		String text = html;
		// The lower-case copy is used only to find the tags; the text is cut from the original, so
		// the title keeps its case.
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		if (start >= 0) {
			start += "<body>".length();
			int end = lower.indexOf("</body>", start);
			// A body with no closing tag runs to the end of the page.
			text = (end >= 0) ? html.substring(start, end) : html.substring(start);
		}

		// The limit of 7 keeps commas of the title inside the last field: "3,1,10,100,5,128,A, B"
		// gives the title "A, B".
		String[] fields = text.trim().split(",", 7);
		// With the limit, fewer than seven fields is the only way to fail here.
		if (fields.length != 7) {
			return TrackStats.none();
		}

		try {
			return new TrackStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException e) {
			return TrackStats.none();
		}
	}
}
