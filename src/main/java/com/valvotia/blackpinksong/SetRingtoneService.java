/*
 * Each intent is handled on the IntentService worker thread, one at a time. The track is read from
 * its web URL or from the app's assets and copied into a file named after the URL's last path
 * segment. It is then registered with the media store and made the default sound of the requested
 * type. Every intent other than null ends in one local broadcast carrying the ringtone type. That
 * includes intents with no usable item and copies that throw.
 */
package com.valvotia.blackpinksong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the shared sounds folder of its type, registers it with the media store as that kind of sound and
 * sets it as the default ringtone, notification or alarm sound, broadcasting RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		// Names the worker thread that runs onHandleIntent.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent returns without sending any broadcast.
		if (intent == null) return;

		AudioItem audioItem = intent.getParcelableExtra("com.valvotia.blackpinksong.SetRingtoneService.AUDIO_ITEM");
		String audioFolder = intent.getStringExtra("com.valvotia.blackpinksong.SetRingtoneService.AUDIO_FOLDER");
		// An intent without a type is treated as a ringtone.
		int ringtoneType = intent.getIntExtra("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// The result starts as ERROR and changes only after the default sound is set, so every
		// early exit and every caught exception reports an error.
		String action = "com.valvotia.blackpinksong.SetRingtoneService.ERROR";
		// A missing item or an empty URL skips all I/O and goes straight to the ERROR broadcast.
		if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
			// Notification and alarm types pick their own folders; any other type value, ringtone
			// included, falls back to the ringtones folder.
			String folder = Environment.DIRECTORY_RINGTONES;
			if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
				folder = Environment.DIRECTORY_NOTIFICATIONS;
			}
			else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
				folder = Environment.DIRECTORY_ALARMS;
			}

			File dir = Environment.getExternalStoragePublicDirectory(folder);
			// The file name comes from the URL's path, e.g. ".../audio/track3.mp3" gives
			// "track3.mp3".
			File file = new File(dir, Uri.parse(audioItem.url).getLastPathSegment());

			InputStream in = null;
			OutputStream out = null;
			try {
				// Web URLs are streamed over the network; anything else is opened from the assets,
				// under a path built from the folder extra.
				if (audioItem.isWebUrl()) {
					in = new URL(audioItem.url).openStream();
				}
				else {
					in = getAssets().open(audioItem.assetPath(audioFolder));
				}

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
				// The MIME type is guessed from the file extension alone, so an unknown extension
				// stores null.
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

				// From Android 10 the media store creates the file in the folder; before, the file is written and then
				// registered by its path
				Uri sound = null;
				// On API 29 and later, the row is inserted first with a display name and a
				// relative path, and the bytes are written to the content URI it returns.
				if (Build.VERSION.SDK_INT >= 29) {
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
					sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(sound);
				}
				else {
					//noinspection ResultOfMethodCallIgnored
					dir.mkdirs();
					out = new FileOutputStream(file);
				}
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at end of stream, which ends the copy.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
				// The output is closed before registering so the media store sees the whole file;
				// clearing it keeps the finally block from closing it twice.
				out.close();
				out = null;

				// Before API 29, the written file is registered afterwards by its absolute path.
				if (Build.VERSION.SDK_INT < 29) {
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}

				// A null URI from the insert leaves the result at ERROR.
				if (sound != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, sound);
					action = "com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_SET";
				}
			}
			catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
			finally {
				// Close failures are swallowed; they do not change the result already chosen.
				try {
					if (in != null) in.close();
					if (out != null) out.close();
				}
				catch (IOException ignored) {
				}
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The type is echoed back so receivers know which default sound the result refers to.
		result.putExtra("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
