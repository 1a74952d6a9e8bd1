/*
 * Holds one track's text fields, URL and type, and sorts the URL into a web URL, an asset path or
 * neither. Whether a track can be downloaded follows from the URL and the type together. Equality,
 * hashing and parcelling all cover the same seven fields, so an item rebuilt from a parcel equals
 * the one written.
 */
package com.valvotia.blackpinksong;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a {@link Playlist}: an asset file, a web file or a live stream.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		FILE,
		STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		// The track types resource holds "file" or "stream"; anything but "stream" is a file.
		public static Type fromString(String s) {
			// A null or unknown string gives FILE.
			return "stream".equalsIgnoreCase(s) ? STREAM : FILE;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public Type type;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		AudioItem item = new AudioItem("", "", "", Type.FILE);
		item.artist = "";
		item.album = "";
		item.year = "";
		return item;
	}

	public boolean isWebUrl() {
		// A null URL counts as "" and so is never a web URL.
		String lower = (url != null ? url.toLowerCase() : "");
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	// A file shipped in the app's assets: a relative path with no scheme.
	public boolean isAsset() {
		return url != null && url.length() > 0 && !isWebUrl() && !url.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*") && !url.startsWith("/");
	}

	// The asset's path under the playlist's audio folder, where it has one
	public String assetPath(String audioFolder) {
		// With folder "music" and URL "a.mp3" this gives "music/a.mp3"; a null or empty folder
		// returns the URL unchanged.
		return (audioFolder != null && audioFolder.length() > 0) ? audioFolder + "/" + url : url;
	}

	public boolean isDownloadable() {
		return isWebUrl() && !type.isLiveStream();
	}

	public static String normalizeUrl(String url) {
		if (url == null) {
			return "";
		}
		String trimmed = url.trim();
		return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return ObjectUtil.equal(a, b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtil.equal(title, other.title) && ObjectUtil.equal(artist, other.artist) && ObjectUtil.equal(album, other.album)
				&& ObjectUtil.equal(year, other.year) && ObjectUtil.equal(url, other.url) && ObjectUtil.equal(description, other.description)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal items get equal hash codes.
		return Arrays.hashCode(new Object[] { title, artist, album, year, url, description, type });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR; the type goes as its enum name.
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type != null ? type.name() : null);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String url = in.readString();
			String title = in.readString();
			String description = in.readString();
			String typeName = in.readString();
			// A null type name is restored as a null type; a name the enum lacks makes valueOf
			// throw IllegalArgumentException.
			AudioItem item = new AudioItem(url, title, description, typeName != null ? Type.valueOf(typeName) : null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
