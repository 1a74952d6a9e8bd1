package com.valvotia.blackpinksong;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of {@link AudioItem}s with the current index, play order and modes.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ContinueMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Item indexes in play order; used only while its size matches the item count.
	 */
	public List<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ContinueMode mode = ContinueMode.AUTOMATIC;
	/**
	 * -1 means no current track; step then starts at the first or the last in play order.
	 */
	public int position = -1;
	public AudioService.State state = AudioService.State.Stopped;
	public String id;
	public String name;
	public String title;
	public String audioFolder;
	public String description;
	public String album;
	public String artist;
	public String artwork;
	public PlaylistExpander.ExpandState source;

	private Playlist() {
	}

	/**
	 * Rebuilds the playlist a {@link PlaylistLoader} has read from its file.
	 */
	public Playlist(PlaylistLoader loader, Context context) {
		// Needs a loader whose load completed or that was built with a playlist. The lists are
		// copied, but their AudioItems are shared.
		Playlist saved = loader.playlist;
		items = new ArrayList<>(saved.items);
		shuffleOrder = (saved.shuffleOrder != null ? new ArrayList<>(saved.shuffleOrder) : null);
		shuffleMode = saved.shuffleMode;
		repeatMode = saved.repeatMode;
		mode = saved.mode;
		position = saved.position;
		state = saved.state;
		id = saved.id;
		name = saved.name;
		title = saved.title;
		audioFolder = saved.audioFolder;
		description = saved.description;
		album = saved.album;
		artist = saved.artist;
		artwork = saved.artwork;
		source = saved.source;
	}

	/**
	 * A playlist is expandable (built and saved in the background, and refreshable) when its
	 * track list holds web tracks, which can change, and the network is up to reach them.
	 */
	public static boolean isExpandable(Context context) {
		// Called first so isConnected reads through this context instead of answering false.
		NetworkState.init(context);
		boolean hasWebTracks = false;
		for (String file : context.getResources().getStringArray(R.array.Audio480047_track_files)) {
			// Every file is checked, and |= keeps true once any file is a web URL.
			hasWebTracks |= new AudioItem(file, null, null, AudioItem.Type.FILE).isWebUrl();
		}
		return hasWebTracks && NetworkState.isConnected();
	}

	public int size() {
		return (items != null ? items.size() : 0);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return (isValidIndex(index) ? items.get(index) : null);
	}

	public String getItemUrl(int index) {
		return (isValidIndex(index) ? items.get(index).url : null);
	}

	public int getCurrentIndex() {
		return position;
	}

	public void setCurrentIndex(int index) {
		position = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && position == index;
	}

	public AudioItem getCurrentItem() {
		return getItem(position);
	}

	public boolean isSameAs(Playlist other) {
		return other != null && ObjectUtil.equal(id, other.id);
	}

	public void shuffle() {
		shuffleOrder = sequence();
		// Replaces any earlier order with a new permutation of all current indexes.
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * Moves to the next track in play order. Past the last track it wraps to the first unless
	 * repeat is off; a track that ended under one-track repeat plays again.
	 */
	public boolean next(AdvanceReason reason) {
		// One-track repeat keeps position only for a track that ended; a manual next still moves
		// on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(position)) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order; before the first it wraps to the last unless
	 * repeat is off.
	 */
	public boolean previous() {
		return step(-1);
	}

	/**
	 * Moves one track forward (1) or back (-1) in play order; with no current track, to the first
	 * or last. Past either end it wraps unless repeat is off, when it stays and returns false.
	 */
	private boolean step(int direction) {
		if (size() == 0) {
			return false;
		}
		List<Integer> order = playOrder();
		// -1 when position is not in the order, which includes the -1 of no current track.
		int at = order.indexOf(position);
		// Example: with 3 tracks in sequence at position 2, forward gives 3, which wraps to 0
		// under repeat or returns false with repeat off.
		int to = (at == -1) ? (direction > 0 ? 0 : order.size() - 1) : at + direction;
		if (to < 0 || to >= order.size()) {
			if (repeatMode == RepeatMode.OFF) {
				return false;
			}
			to = (to < 0) ? order.size() - 1 : 0;
		}
		position = order.get(to);
		return true;
	}

	private List<Integer> playOrder() {
		// An order whose size differs from the item count is ignored, and the sequence is used.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
			return shuffleOrder;
		}
		return sequence();
	}

	private List<Integer> sequence() {
		List<Integer> order = new ArrayList<>();
		for (int index = 0; index < size(); index++) {
			order.add(index);
		}
		return order;
	}

	/**
	 * Reads and writes a playlist file as JSON text. Another thread may set state to CANCELLED
	 * to stop a load between steps.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, IN_PROGRESS, COMPLETE, FAILED, CANCELLED }

		/**
		 * volatile, so a CANCELLED set on another thread is seen at the loading thread's next
		 * check.
		 */
		public volatile LoadState state = LoadState.PENDING;
		// When the file was written
		public long savedMillis;
		// The playlist written, or read by load
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Reads fileName from the app's local storage.
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or is not a playlist
		 */
		public void load(Context context, String fileName) throws IOException {
			// A load cancelled before it starts does nothing and leaves the state at CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = LoadState.IN_PROGRESS;
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Cancel is checked before each read; the finally block still closes the
					// stream.
					while (!isCancelled() && (count = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, count);
					}
				}
				finally {
					in.close();
				}
				// A cancelled load returns without an exception and keeps the earlier playlist and
				// savedMillis.
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = fromJson(json);
				if (isCancelled()) {
					return;
				}
				// savedMillis and playlist change only after the whole file parsed, so a failed
				// load leaves both as they were.
				savedMillis = json.getLong("savedMillis");
				playlist = loaded;
				state = LoadState.COMPLETE;
			}
			catch (IOException e) {
				fail();
				throw e;
			}
			catch (JSONException | IllegalArgumentException e) {
				// valueOf throws IllegalArgumentException for an unknown enum name, which is
				// reported the same way as malformed JSON.
				fail();
				throw new IOException("Not a playlist file: " + fileName, e);
			}
		}

		/**
		 * A cancel wins over a failure, so a load stopped part way reads as CANCELLED.
		 */
		private void fail() {
			if (!isCancelled()) {
				state = LoadState.FAILED;
			}
		}

		public void write(DataOutputStream os) throws IOException {
			// Set before encoding, so savedMillis changes even when encoding then fails.
			savedMillis = System.currentTimeMillis();
			try {
				JSONObject json = toJson(playlist);
				json.put("savedMillis", savedMillis);
				// os is neither flushed nor closed here; that stays with the caller.
				os.write(json.toString().getBytes("UTF-8"));
			}
			catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("title", p.title);
			json.put("audioFolder", p.audioFolder);
			json.put("description", p.description);
			json.put("album", p.album);
			json.put("artist", p.artist);
			json.put("artwork", p.artwork);
			// Enums are stored by name so fromJson can read them back with valueOf.
			json.put("source", p.source != null ? p.source.name() : null);
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("mode", p.mode.name());
			json.put("state", p.state.name());
			json.put("position", p.position);
			if (p.shuffleOrder != null) {
				// Written only when set; fromJson leaves shuffleOrder null when the key is absent.
				json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			}
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("type", item.type.name());
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.name = text(json, "name");
			p.title = text(json, "title");
			p.audioFolder = text(json, "audioFolder");
			p.description = text(json, "description");
			p.album = text(json, "album");
			p.artist = text(json, "artist");
			p.artwork = text(json, "artwork");
			p.source = (json.isNull("source") ? null : PlaylistExpander.ExpandState.valueOf(json.getString("source")));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.mode = ContinueMode.valueOf(json.getString("mode"));
			p.state = AudioService.State.valueOf(json.getString("state"));
			// getInt throws when position is missing, so a file without it fails to load.
			p.position = json.getInt("position");
			JSONArray order = json.optJSONArray("shuffleOrder");
			if (order != null) {
				p.shuffleOrder = new ArrayList<>();
				for (int index = 0; index < order.length(); index++) {
					p.shuffleOrder.add(order.getInt(index));
				}
			}
			JSONArray items = json.getJSONArray("items");
			// A cancel stops adding tracks; load then sees the cancel and drops the partial
			// playlist.
			for (int index = 0; index < items.length() && !isCancelled(); index++) {
				JSONObject track = items.getJSONObject(index);
				AudioItem item = new AudioItem(text(track, "url"), text(track, "title"), text(track, "description"),
						AudioItem.Type.valueOf(track.getString("type")));
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				p.items.add(item);
			}
			return p;
		}

		// A missing key stands for a null field (JSONObject.put drops null values).
		private static String text(JSONObject json, String key) throws JSONException {
			return (json.isNull(key) ? null : json.getString(key));
		}
	}

	/**
	 * Builds a playlist from the track resources: files (asset paths or URLs), titles,
	 * descriptions and types. Another thread may cancel a build in progress.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, IN_PROGRESS, COMPLETE, CANCELLED, RESOURCES }

		// Assets folder of the tracks, also the playlist id
		public String path;
		public ExpandState source;
		public Playlist.ContinueMode continueMode = ContinueMode.AUTOMATIC;
		public Playlist.ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String description;
		public String album;
		public String artist;
		public String artwork;
		public volatile ExpandState state = ExpandState.PENDING;

		private String id;
		private String title;
		private final List<AudioItem> tracks = new ArrayList<>();

		/**
		 * The context is not kept. id and title stay null, so without a path the playlist id is
		 * null.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Adds to any tracks already set rather than replacing them.
			return addTracks(files, titles, descriptions, types);
		}

		/**
		 * Adds one track per file; a missing title or description is "", a missing type FILE.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Only files sets the track count; the other arrays may be shorter or null, and a null
			// files adds nothing.
			for (int index = 0; files != null && index < files.length; index++) {
				tracks.add(new AudioItem(files[index], at(titles, index), at(descriptions, index),
						AudioItem.Type.fromString(at(types, index))));
			}
			return this;
		}

		private static String at(String[] values, int index) {
			return (values != null && index < values.length && values[index] != null ? values[index] : "");
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * @return the playlist, or null when cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpandState.IN_PROGRESS;
			Playlist playlist = new Playlist();
			// path, when set, wins over the constructor's id, and the same value names the audio
			// folder.
			playlist.id = (path != null ? path : id);
			playlist.audioFolder = playlist.id;
			playlist.name = title;
			playlist.title = title;
			playlist.source = source;
			playlist.description = description;
			playlist.album = album;
			playlist.artist = artist;
			playlist.artwork = artwork;
			playlist.mode = continueMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks) {
				if (isCancelled()) {
					return null;
				}
				// The AudioItems are shared with this expander, not copied.
				playlist.items.add(track);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// Shuffled only after every item is added, since the order must cover all indexes.
				playlist.shuffle();
			}
			// A cancel that arrives during shuffling still drops the playlist.
			if (isCancelled()) {
				return null;
			}
			state = ExpandState.COMPLETE;
			return playlist;
		}
	}
}
