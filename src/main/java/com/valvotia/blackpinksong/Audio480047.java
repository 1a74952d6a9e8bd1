/*
 * Runs a playlist audio screen: it builds a playlist from resource arrays, or has
 * Audio480047_PlaylistManager load, expand and save it, then shows it in a RecyclerView through
 * TrackAdapter. Playback goes to a bound AudioService, mostly by starting it with play, pause,
 * stop, previous and next action intents, while AudioCacheService tracks downloads and cached
 * files. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves, unbinds and unregisters them again. Receivers turn service and manager broadcasts into
 * seek bar, time, title, button and list updates. Repeat and shuffle modes are stored in shared
 * preferences and copied onto the local list, the service's list and the indicator buttons.
 */
package com.valvotia.blackpinksong;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Handles clicks on the music control buttons itself, and receives track clicks and context-menu
 * requests from TrackAdapter, whose menu items are later dispatched in onContextItemSelected.
 */
public class Audio480047 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackAdapterListener, TrackAdapter.TrackAdapterCallback {

	// Handle themes
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	// Activity index
	int activityIndex = -1;

	// Code for permission request
	private int permissionRequestCode = -1;

	// Track index for selection
	private int pendingTrackIndex = -1;

	private static boolean enabled = true;

	/**
	 * Undoes startBlinking: removing the queued runnable and clearing running lets a later
	 * startBlinking post again, and the time view is forced visible because the last toggle may
	 * have left it invisible.
	 */
	private void stopBlinking() {
		if (blinker == null || timeCurrentView == null) return;

		blinker.handler.removeCallbacks(blinker.runnable);
		blinker.running = false;
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	// Menu item references
	private MenuItem refreshItem;

	// Set while the activity is retained for a configuration change
	private boolean paused;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is not found; it is saved
	 * and restored with instance state and compared with the no_track string to decide whether the
	 * title should be refreshed or cleared.
	 */
	private String statusText;

	// Player type currently selected by app
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Name of the shared preferences file that holds the repeat and shuffle mode names; list
	 * position and player state go to the activity's own getPreferences file in savePrefs instead.
	 */
	private static final String PREFS_NAME = "com.valvotia.blackpinksong.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	// Audio service communication
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * True once onServiceConnected has stored the service; serviceBinding marks a bindService call
	 * still waiting for that callback, and onStart checks both so it never binds twice, while
	 * onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set only in the cache connection's onServiceConnected, and cleared on disconnect or in
	 * onStop after unbinding.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created and started each time the cache service connects; onStop cancels it so its loops
	 * stop early and onPostExecute skips the list redraw.
	 */
	private CacheSyncTask cacheTask;

	// Playlist
	private Playlist playlist;

	// Cache
	private PendingLoad pendingLoad;

	// Toast reference, to reuse
	private Toast toast = null;

	// Toolbar colors
	private int toolbarColor;
	/**
	 * Overwritten by applyThemeColors from the toolbar theme or a contrast colour; it tints the
	 * play, pause, previous and next buttons, the title and time texts, and the shuffle or repeat
	 * indicator when that mode is on.
	 */
	private int normalColor = -536870913;
	/**
	 * Tint for an indicator whose mode is off (sequential shuffle, repeat off); applyThemeColors
	 * derives it from normalColor as the toolbar theme's secondary text colour.
	 */
	private int accentColor = -536870913;

	// Context menu options
	private boolean ringtoneEnabled = true;
	/**
	 * Together with ringtoneEnabled and alarmEnabled, decides which set-as-sound entries are added
	 * to a track's context menu and whether the matching selection is acted on.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	// Share track
	private boolean shareEnabled = true;
	/**
	 * When true, the options-menu share item is always shown as an action with the share icon;
	 * when false the item is removed from the menu.
	 */
	private boolean shareAsAction = true;

	// Blinker for showing paused state
	private boolean blinkState = false;
	/**
	 * Each run flips timeCurrentView between visible and invisible and remembers the next state in
	 * blinkState; startBlinking and stopBlinking post and remove it through the Blinker's own
	 * handler, interval and running flag.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility((blinkState ? View.VISIBLE : View.INVISIBLE));
				blinkState = !blinkState;
			}
		}
	});

	// Progress tracking and timing
	private final Handler handler = new Handler();
	/**
	 * Set in the instance initializer at the end of the class; each run calls updateProgress,
	 * which posts it again a second later for as long as the service reports it is playing.
	 */
	private Runnable progressUpdater;

	// Refresh
	private boolean needRefresh;
	/**
	 * Set by showRefreshItem when the refresh menu item does not exist yet, so onCreateOptionsMenu
	 * can put the spinner in place once the menu is built; it is also saved and restored across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When set while the service is bound, refreshAdapter and the service connection start track 0
	 * if the service is stopped, or paused on another list.
	 */
	private boolean refreshPending;
	// Track info dialog controls
	boolean showingTrackInfo;
	private View trackInfoView;
	// Track info dialog data
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched behind progress dialog 3; onPrepareDialog reads it to
	 * start the fetch, and onSaveInstanceState saves it so a recreated activity can forget the
	 * stored playlist age and show the dialog again.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	ExpandTask pendingTask;
	/**
	 * Stream URL whose last statistics fetch returned nothing, written from the fetch callback;
	 * isNewBadUrl compares with it so the same stream is not queried again and its info dialog
	 * opens at once.
	 */
	volatile String lastBadUrl;

	/**
	 * Whether the playlist comes through the playlist manager; onCreate, onRestart and onStop use
	 * it to choose between building from resources, loading or expanding, and saving to file.
	 */
	private boolean playlistExpandable;
	// Recycler
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	// Display rotation at creation
	private int rotation = -1;

	// Play specific track on startup
	private int autoPlayTrack = -1;

	/**
	 * Builds share text as the title, then artist, album and year in parentheses joined by commas,
	 * then the URL for web tracks. For title "T", artist "A", no album and year "Y" the middle
	 * part is "T (A, Y)". A track with no title is described by its URL alone, and the result is
	 * wrapped in the listening_to string; an empty string comes back when there is neither, and
	 * callers then fall back to the activity title.
	 */
	private String describeTrack(AudioItem track) {

		String trackDesc = "";

		if (track != null) {
			String trackTitle = track.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// The parentheses are added only when at least one of artist, album and year is
				// present, so a bare title stays bare.
				if (haveArtist || haveAlbum || haveYear) {

					trackTitle += " (";

					if (haveArtist) {
						trackTitle += artist;

						if (haveAlbum) {
							trackTitle += ", " + album;

							if (haveYear) {
								trackTitle += ", " + year;
							}
						}
						else if (haveYear) {
							trackTitle += ", " + year;
						}
					}
					else if (haveAlbum) {
						trackTitle += album;

						if (haveYear) {
							trackTitle += ", " + year;
						}
					}
					else if (haveYear) {
						trackTitle += year;
					}

					trackTitle += ")";
				}

				// Add URL
				boolean appendUrl = track.isWebUrl();
				// The title is non-empty in this branch, so a separating space always precedes the
				// appended URL.
				if (appendUrl) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += track.url;
				}

				trackDesc = trackTitle;
			}
			else {
				String url = track.url;
				if (url != null && url.length() > 0) {
					trackDesc = track.url;
				}
			}
		}

		if (trackDesc.length() > 0) {
			trackDesc = getString(R.string.listening_to, trackDesc);
		}
		return trackDesc;
	}

	/**
	 * Stores the request code and track index first so dialog listeners and the permission result
	 * can finish or abandon the action later. Codes 1, 2 and 3 stand for ringtone, notification
	 * and alarm sound, and the same code is passed to requestPermissions so
	 * onRequestPermissionsResult can switch on it. Without storage permission it asks directly, or
	 * after a confirm dialog when a rationale is due; with permission it sets the sound at once
	 * and clears the pending pair.
	 */
	private void setTrackAs(int resultCode, int trackIndex) {
		permissionRequestCode = resultCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A declined or cancelled rationale dialog resets both pending values, so
			// onRequestPermissionsResult and onActivityResult find nothing to resume.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio480047.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, cancelListener);
			}
			else {
				// The result code doubles as the permission request code, which
				// onRequestPermissionsResult maps back to the sound type.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode);
			}
		}
		else {
			switch (resultCode) {
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			default:
				break;
			}

			// Cleared after acting so a later write-settings result in onActivityResult does not
			// replay the same action.
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is no older than
	 * expiresAfter milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long expiresAfter) {
		// Create and start playlist loader
		Intent intent = new Intent("com.valvotia.blackpinksong.Audio480047.PlaylistManager.action.LOAD", null, this, Audio480047_PlaylistManager.class);
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.FILENAME", "Audio480047_playlist.json");
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.MAX_AGE_MILLISECS", expiresAfter);
		startService(intent);
	}

	/**
	 * Fills the track info dialog fields from the item and optional stream statistics. With
	 * statistics, a non-empty song title is placed under the item title after a blank line, so "R"
	 * and song "S" give "R", an empty line, then "S"; status, listener counts, peak, maximum and
	 * bitrate form the statistics text, with status 0 shown as offline. Artist, album and year are
	 * cleared because this path has no file metadata.
	 */
	private void setTrackInfo(AudioItem audioItem, TrackStats trackStats) {
		String shoutcast;

		// Use stream statistics when we have them
		if (trackStats != null && trackStats != TrackStats.none()) {
			String cr = System.getProperty("line.separator");

			if (trackStats.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + cr + cr + trackStats.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}

			shoutcast = getString(trackStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

			shoutcast += cr;

			shoutcast += getString(R.string.metadata_current_listeners, trackStats.currentListeners, trackStats.uniqueListeners) + cr +
					getString(R.string.metadata_peak_listeners, trackStats.peakListeners) + cr +
					getString(R.string.metadata_max_listeners, trackStats.maxListeners) + cr +
					getString(R.string.metadata_bitrate, trackStats.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the pending fetch first so a later cancel of the progress dialog has nothing to
	 * cancel and onSaveInstanceState stores no pending track. The dialog work is posted to the
	 * handler created with the activity, so it runs on that thread whichever thread delivered the
	 * result; progress dialog 3 is removed before track info dialog 2 is shown from the top.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackStats trackStats) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					setTrackInfo(audioItem, trackStats);

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
				}
			});
		}
	}

	/**
	 * Shuffle on is tinted with normalColor to look active; sequential also resets the shuffle
	 * icon and uses the dimmer accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the local list and then to the service's list, then updates the
	 * indicator, stores the mode name and optionally shows a toast. When shuffling, the service's
	 * list copies the local shuffle order if the sizes agree or the service list is empty, so both
	 * lists agree on the order; for example a local order of 10 entries against 10 service items
	 * is copied, while 12 service items make the service list shuffle itself.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServiceList = null;

		if (audioService != null) {
			audioServiceList = audioService.getPlaylist();
		}

		if (audioServiceList != null) {
			audioServiceList.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Is this the same list?
				boolean useMyList = false;

				if (playlist != null) {
					// The inner playlist null test repeats the outer one; the size comparison is
					// what keeps a copied order from indexing past the service list.
					if (playlist != null && playlist.shuffleOrder != null && (audioServiceList.items == null || audioServiceList.items.size() == 0 || playlist.shuffleOrder.size() == audioServiceList.items.size())) {
						useMyList = true;
						audioServiceList.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
					}
				}

				if (!useMyList) {
					audioServiceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Stored as the enum name, which getShuffleMode turns back with valueOf on the next read.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat-one gets its own icon; all-tracks and one-track are tinted normalColor as active, and
	 * off or any other value uses the plain repeat icon tinted accentColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtil.getColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service gets the mode first so playback follows it at once, then the local list,
	 * indicator and stored preference follow; the menu passes a null message so only the indicator
	 * button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both OK and Cancel, so each caller switches on the button value; back or
	 * outside-touch dismissal goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause is shown only while the service is playing and holds this activity's playlist; in
	 * every other case the play button shows, since playback of another list does not belong to
	 * this screen.
	 */
	private void updatePlayButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();

		// Get play/pause buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URL other than the last one that gave no statistics; a null URL counts
	 * as known bad, so its dialog opens without a fetch.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * A cached file counts only while the cache service is bound and the stored path names an
	 * existing file.
	 */
	private boolean isCachedFileAvailable(String filename) {
		return cacheService != null && filename != null && filename.length() > 0 && new File(filename).exists();
	}


	// Main layout
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio480047_activity_title);
	}

	@Override // AndromoActivity
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the one requestWriteSettings uses to open the system write-settings
	 * screen. If the permission is now granted and an action is pending, setTrackAs resumes it and
	 * may still ask for storage permission; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackAs(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Broadcast receivers
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();

			if ("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.valvotia.blackpinksong.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * A negative index from the adapter is ignored instead of being handed to playTrack.
	 */
	@Override
	public final void onTrackClick(int index) {
		// Check for valid index
		if (index < 0) return;

		playTrack(index);
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which is how
	 * onContextItemSelected knows what to do and to which track. Entries depend on whether the
	 * track is the service's current one, whether it is playing, and on its cache state, so only
	 * actions that can apply are offered.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Check initial data
		if (playlist != null && playlist.isValidIndex(index)) {
			// Get selected item
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				// Set context menu header
				menu.setHeaderTitle(audioItem.title);

				// Add track info option
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);

				// Add download and playback options, each only where its handler can act
				boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				boolean isPlaying = isCurrent && audioService.isPlaying();
				boolean isDownloaded = cacheService != null && cacheService.isDownloaded(audioItem.url);
				// Without a bound cache service the status counts as NONE, so no download-cancel
				// entry appears.
				CacheItem.ItemStatus status = (cacheService != null ? cacheService.getItem(audioItem.url).status : CacheItem.ItemStatus.NONE);
				boolean isPending = status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING;
				// Download entries are offered only for downloadable, non-live tracks that are
				// neither cached already nor queued or downloading.
				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !isDownloaded && !isPending) {
					menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, 0, R.string.audio_context_menu_download);
				}
				if (isPending) {
					menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
				}
				// A web track that is not downloaded is offered as stream (15), anything else as
				// play (14); both go to playTrack.
				if (audioService != null && !isPlaying) {
					if (audioItem.isWebUrl() && !isDownloaded) {
						menu.add(15, index, 0, R.string.audio_context_menu_stream);
					}
					else {
						menu.add(14, index, 0, R.string.audio_context_menu_play);
					}
				}
				if (isPlaying) {
					menu.add(16, index, 0, R.string.audio_context_menu_pause);
				}
				if (isCurrent && audioService.isActive()) {
					menu.add(17, index, 0, R.string.audio_context_menu_stop);
				}
				// Restart is offered for the current track, or for any track while both services
				// are bound, since restarting another track only resets its play count in the
				// cache.
				if (isCurrent || (audioService != null && cacheService != null)) {
					menu.add(18, index, 0, R.string.audio_context_menu_restart);
				}
				if (isDownloaded) {
					menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
				}
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add options
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Play hands this playlist to the service and starts its play action at the list's current
	 * index, or 0 without a list. Pause and stop just start the matching action. Previous and next
	 * go through the service when it holds this list; otherwise they only move the local current
	 * index and redraw the list, and without a list they show an error.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Check which button was clicked
		if (view.getId() == R.id.play) {
			if (audioService != null) {
				// The list is handed over before the play intent so the service plays this
				// activity's tracks, and errorCount is reset first.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.valvotia.blackpinksong.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.valvotia.blackpinksong.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (view.getId() == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (view.getId() == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (view.getId() == R.id.indicator_repeat) {
			// Each press cycles off, then one track, then all tracks, then off again.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The item id is the track index stored when the menu was built, and the group id selects the
	 * action; -1 is passed to the parent unhandled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		// Leave if context menu is closing
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids are the ones used when building the context menu
		switch (item.getGroupId()) {
		// For the three set-as-sound entries, write-settings permission is checked first (always
		// granted below API 23); setTrackAs then handles storage permission, and without
		// write-settings the user is sent to grant it with the action kept pending.
		case 1:
			if (ringtoneEnabled) {
				// Check permission
				int resultCode = 1;

				if (canWriteSettings()) {
					setTrackAs(resultCode, position);
				}
				else {
					requestWriteSettings(resultCode, position);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				// Check permission
				int resultCode = 2;

				if (canWriteSettings()) {
					setTrackAs(resultCode, position);
				}
				else {
					requestWriteSettings(resultCode, position);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				// Check permission
				int resultCode = 3;

				if (canWriteSettings()) {
					setTrackAs(resultCode, position);
				}
				else {
					requestWriteSettings(resultCode, position);
				}
			}
			break;

		// Shares a plain-text description of the chosen track, falling back to "listening to" plus
		// the activity title when the track has nothing to describe.
		case 4:
			if (shareEnabled) {
				// Intent for sharing
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						String shareText = describeTrack(audioItem);

						// Default text
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, ActivityHelper.getTitle(this, activityIndex));
						}

						// Get intent
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;

		// Only stores the track and opens progress dialog 3; onPrepareDialog for that dialog
		// starts the fetch that reads pendingTrack.
		case 6:
			if (playlist != null) {
				// Make sure we have an item
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// Store in case the fetch has to complete first
					pendingTrack = audioItem;

					// Show progress dialog while we get track info
					showDialog(3);
				}
			}
			break;

		// Builds an AudioService PLAY intent for this track with the playlist id, the manager's
		// action prefix, the title and a PendingIntent for the manager's load of the saved
		// playlist file, wraps it in a PendingIntent and hands it to the cache service to fire
		// once the download ends. Each PendingIntent gets its own request code from
		// RequestCodes.next().
		case 11:
			if (playlist != null) {
				// Make sure we have a downloadable item that isn't a live stream
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Play intent for after download
					int requestCode = RequestCodes.next();

					String title = audioItem.title;
					Intent playIntent = new Intent("com.valvotia.blackpinksong.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.valvotia.blackpinksong.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.valvotia.blackpinksong.extra.PLAYER_TYPE", 0);

					playIntent.putExtra("com.valvotia.blackpinksong.extra.PLAYLIST_ID", playlist.id);

					playIntent.putExtra("com.valvotia.blackpinksong.extra.PLAYLIST_MANAGER_PREFIX", Audio480047_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.valvotia.blackpinksong.extra.TITLE", title);
					}

					// Get a playlist manager intent for loading a playlist saved to file
					Intent loadIntent = Audio480047_PlaylistManager.createLoadIntent(this, "Audio480047_playlist.json");
					playIntent.putExtra("com.valvotia.blackpinksong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (pendingPlayIntent != null) {
						// Cache and play when done
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true, pendingPlayIntent);
						}
						// Start service to download and play when done
						else {
							Intent cacheIntent = new Intent("com.example.blackpinksong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.example.blackpinksong.extra.FROM_URI", audioItem.url);
							cacheIntent.putExtra("com.example.blackpinksong.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.example.blackpinksong.extra.AUTOPLAY_INTENT", pendingPlayIntent);
							startService(cacheIntent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;

		// Downloads without playing, through the bound service's queue when possible and otherwise
		// by starting the cache service with autoplay off.
		case 12:
			if (playlist != null) {
				// Make sure we have a downloadable item that isn't a live stream
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Start service to download file
					if (cacheService != null) {
						cacheService.queueDownload(audioItem.url);
					}
					else {
						Intent cacheIntent = new Intent("com.example.blackpinksong.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.example.blackpinksong.extra.FROM_URI", audioItem.url);
						cacheIntent.putExtra("com.example.blackpinksong.extra.AUTOPLAY", false);
						startService(cacheIntent);
					}
				}
			}
			break;

		// A cancel intent goes to FileDownloader only when the cache map reports the URL as queued
		// or downloading; it carries the URL, the current time and the cache file name.
		case 13:
			if (playlist != null && cacheService != null) {
				// Check item
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					String url = audioItem.url;

					// Cancel the download if it is queued or running
					if (cacheService.cacheMap != null && url != null && url.length() > 0) {
						CacheItem.ItemStatus status = cacheService.cacheMap.getStatus(url);
						if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.example.blackpinksong.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.example.blackpinksong.extra.FROM_URI", url);
							cancelIntent.putExtra("com.example.blackpinksong.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.example.blackpinksong.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
							cacheService.startService(cancelIntent);
							return true;
						}
					}
				}
			}
			break;

		// Deletes the cached file through the bound service, or by starting the cache service with
		// a DELETE intent, in which case the outcome is not reported back here.
		case 19:
			if (playlist != null) {
				// Check item
				AudioItem audioItem = playlist.getItem(position);

				if (audioItem != null) {
					// If we have the cache service get it to delete the file
					if (cacheService != null) {
						cacheService.deleteFile(audioItem.url);
					}
					// If we don't have the service we send an intent but won't know if it succeeds
					else {
						Intent cacheIntent = new Intent("com.example.blackpinksong.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.example.blackpinksong.extra.FROM_URI", audioItem.url);
						startService(cacheIntent);
					}
				}
			}
			break;

		// For the service's current track this clears the error count and preview mode, seeks to 0
		// and resets the play count; for any other track it only resets the play count, which
		// needs the cache service. The list is redrawn whenever something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean doRefresh = false;

				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setPreviewMode(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setPlayCount(playlist.getItemUrl(position), 0);
					}

					doRefresh = true;
				}
				else if (cacheService != null) {
					cacheService.setPlayCount(playlist.getItemUrl(position), 0);
					doRefresh = true;
				}

				if (doRefresh) {
					RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}

					return true;
				}
			}
			break;

		// Pause and stop act only on the track the service is currently on in this same list, and
		// reset the error count and preview mode before starting the service action.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setPreviewMode(false);

					Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(svcIntent);

					return true;
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.errorCount = 0;
					audioService.setPreviewMode(false);

					Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(svcIntent);

					return true;
				}
			}
			break;

		// Play and stream both go through playTrack; the menu only differs in its label.
		case 14:
		case 15:
			playTrack(position);
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up controls and the list before restoring saved state, then either asks the playlist
	 * manager to load the playlist or builds it from resource arrays at once. When the manager is
	 * already busy, its broadcast will deliver the list later, so this method only restores the
	 * flags and spinner.
	 */
	@Override // AndromoActivity
	public void onCreate(Bundle savedInstanceState) {
		// Call parent implementation
		super.onCreate(savedInstanceState);

		// Get services
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Audio480047_activity_title);

		// Setup music controls
		ViewStub viewStub = findViewById(R.id.music_controls);

		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);

			// With NO_ID the inflated control layout keeps the id it has in its own layout file.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();

			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Get play/pause buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Get prev/next buttons
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.stop);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get shuffle indicator
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Get repeat indicator
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Set up recycler
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Find this activity's position in the activity list
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";

			for (int index = 0; index < classNames.length; index++) {
				if (className.equals(prefix + classNames[index])) {
					activityIndex = index;
					break;
				}
			}
		}

		// Restore saved state
		boolean trackInfoCached = false;
		// trackInfoCached becomes true when a track info dialog was showing or a fetch was
		// pending, which below forces a fresh playlist load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoCached = showingTrackInfo;
			// Keys here must match the ones written in onSaveInstanceState, including this one.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				trackInfoCached = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get passed-in parameters
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		refreshPending = false;

		// With the manager idle, an expandable list is loaded from its saved file and everything
		// else is built here at once from the track resource arrays with the stored modes.
		if (!Audio480047_PlaylistManager.isLoadingOrExpanding(this)) {
			// Should we show the refresh button?
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable) {
				needRefresh = true;

				// A max age of 0 forces a fresh load while a track info dialog is showing or being
				// restored; otherwise a saved playlist younger than a day is reused.
				long maxPlaylistAgeMillis = ((showingTrackInfo || trackInfoCached) ? 0 : DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxPlaylistAgeMillis);
			}
			else {
				// Parse playlist data and create in-memory Playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Audio480047/playlist_910674_495624_480047";
				playlistExpander.source = Playlist.PlaylistExpander.ExpandState.RESOURCES;

				Resources res = getResources();
				String[] filePaths = res.getStringArray(R.array.Audio480047_track_files);
				String[] titles = res.getStringArray(R.array.Audio480047_track_titles);
				String[] descriptions = res.getStringArray(R.array.Audio480047_track_descriptions);
				String[] types = res.getStringArray(R.array.Audio480047_track_types);

				playlistExpander.setTracks(filePaths, titles, descriptions, types);

				playlistExpander.continueMode = Playlist.ContinueMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();

				playlistExpander.activityClassName = getClass().getName();

				playlist = playlistExpander.build();

				refreshAdapter();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefresh = playlistExpandable;
			}

			if (Audio480047_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Make button volume applies to STREAM_MUSIC
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad
		AdsHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		// Store orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 means no contrast colour is known yet, so applyThemeColors takes the toolbar theme's
		// text colour; onToolbarSwatchReady calls it again with a real colour.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, whose content view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress dialog shown
	 * while details are fetched. Closing dialog 2 clears showingTrackInfo so it is not restored
	 * after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Get dialog based on Id
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			// Create the builder for the dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			// Create the AlertDialog object and return it
			return builder.create();

		case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;

							removeDialog(3);
						}
					}
				});

			return progress;

		default:
			break;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when the playlist can be refreshed, and a spinner requested
	 * before the menu existed is attached now through startProgressWhenReady.
	 */
	@Override // AndromoActivity
	public boolean onCreateOptionsMenu(Menu menu) {
		// Set up standard menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Always show the share item as an action
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Add custom items
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Call parent implementation
		super.onDelayedAdLoad();

		// Load ad
		AdsHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override // AndromoActivity
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;
		audioService = null;

		// Call parent implementation
		super.onDestroy();
	}

	/**
	 * Shuffle entries change the mode but leave handled false, so the parent still sees those
	 * items. Share prefers the service's now-playing text plus the current web URL, then the
	 * selected playlist track, then the activity title. Refresh saves the list position before
	 * starting an expand.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.share:
			handled = true;

			// Create intent
			String shareText = "";
			Intent shareIntent = null;

			// Start with current song
			if (audioService != null && audioService.isActive()) {
				// Get stream title like the notification does
				String title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0) {
					// The no_track placeholder text is not shared as a song title.
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}

				// Append URL following a space
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebUrl()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += currentItem.url;
				}
			}
			// Otherwise describe the selected track
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ActivityHelper.getTitle(this, activityIndex));
			}

			// Get intent
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			if (shareIntent != null) {
				startActivity(shareIntent);
			}

			break;

		case R.id.refresh:
			handled = true;

			// The list position is written first so refreshAdapter scrolls back to it once the
			// expanded list arrives.
			savePrefs();

			// Show and trigger load
			expandPlaylist();

			break;

		case R.id.stop:
			handled = true;

			if (audioService != null) {
				Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(svcIntent);
			}
			break;

		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}

		return false;
	}

	/**
	 * Saves the list position, player state and current index each time the activity leaves the
	 * foreground.
	 */
	@Override // AndromoActivity
	protected void onPause() {
		// Call parent
		super.onPause();

		// Save current position and list
		savePrefs();

		paused = false;
	}

	/**
	 * Dialog 2 fills each section (artist, album, year, statistics, description) by showing its
	 * heading, separator and text only when the text is non-empty and hiding all three otherwise.
	 * Dialog 3 starts the fetch that fits pendingTrack: stream statistics for live streams,
	 * embedded tags for assets and for other URLs; each path ends by removing dialog 3 and showing
	 * dialog 2.
	 */
	@Override // AndromoActivity
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its text;
						// trackInfoScrollY is 0 for a new dialog and the saved offset after
						// recreation.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Meta data progress
		case 3:
			final AudioItem track = pendingTrack;
			if (track != null) {
				boolean isLiveStream = track.type.isLiveStream();

				if (isLiveStream) {
					if (isNewBadUrl(track.url)) {
						pendingTrack = track;

						// A fetch that returns no statistics records its URL, so the next request
						// for that stream skips the fetch.
						FetchInfoTask.Callback infoCallback = new FetchInfoTask.Callback() {
							@Override
							public void onStatsFetched(String url, TrackStats trackStats) {
								// Remember URLs that gave no statistics
								if (trackStats == null || trackStats == TrackStats.none()) {
									lastBadUrl = url;
								}

								showTrackInfo(track, trackStats);
							}
						};

						FetchInfoTask infoTask = new FetchInfoTask(infoCallback);
						pendingTask = infoTask;
						infoTask.execute(new String[] { track.url });
					}
					else {
						// Statistics are known to be unavailable for this stream
						showTrackInfo(track, TrackStats.none());
					}
				}
				else {
					pendingTrack = track;

					// Shared by the asset and URL fetchers; the file's own title wins when
					// non-empty and the item title is used otherwise, while the description always
					// comes from the item.
					FetchAssetInfoTask.Callback assetInfoCallback = new FetchAssetInfoTask.Callback() {
						@Override
						public void onTrackInfo(final String title, final String album, final String artist, final String year) {
							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					};

					if (track.isAsset()) {
						FetchAssetInfoTask assetTask = new FetchAssetInfoTask(assetInfoCallback);
						pendingTask = assetTask;

						try {
							String filename = track.url;

							String audioFolder = playlist.audioFolder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								// The playlist's audio folder is prefixed to asset names, so
								// folder "f" and track "a" open asset "f/a".
								filename = audioFolder + "/" + filename;
							}

							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
						}
						catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingTrack = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);

										// Show what is known without the file's metadata
										setTrackInfo(track, null);

										trackInfoScrollY = 0;
										showingTrackInfo = true;

										showDialog(2);
									}
								});
							}
						}
					}
					else {
						FetchTrackInfoTask trackInfoTask = new FetchTrackInfoTask(assetInfoCallback);
						pendingTask = trackInfoTask;
						trackInfoTask.execute(new String[] { track.url });
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}

		default:
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override // AndromoActivity
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check shuffle mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				// Check shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem shuffleSubItem = shuffleMenu.findItem(itemId);
				if (shuffleSubItem != null) {
					shuffleSubItem.setChecked(true);
				}
			}
		}

		// Update repeat mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				// Check repeat mode
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				// Check current item
				MenuItem repeatSubItem = repeatMenu.findItem(itemId);
				if (repeatSubItem != null) {
					repeatSubItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from setTrackAs and map to ringtone, notification and alarm; a
	 * grant applies the stored track index, a denial does nothing, and both pending values are
	 * cleared in every case.
	 */
	@Override // Handle permission request result
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable list, an EXPANDED status triggers a new expand and a SAVED status reloads
	 * the saved file if it is under a day old; any other status leaves the list alone.
	 */
	@Override // AndromoActivity
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdsHelper.refresh();

			PlaylistStatus status = Audio480047_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			}
			else if (status == PlaylistStatus.SAVED) {
				// A day, the same max age onCreate uses for a normal start.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override // AndromoActivity
	protected void onRestoreInstanceState(Bundle inState) {
		// Call parent implementation
		super.onRestoreInstanceState(inState);
	}

	@Override // AndromoActivity
	protected void onResume() {
		// Call parent implementation
		super.onResume();
	}

	/**
	 * Marks that the activity is being retained for a configuration change.
	 */
	@Override // AndromoActivity
	public Object onRetainCustomNonConfigurationInstance() {
		// Set state
		paused = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read only while the info dialog is showing; the other fields are
	 * written every time so onCreate can restore them.
	 */
	@Override // AndromoActivity
	public void onSaveInstanceState(Bundle outState) {
		// Call parent implementation
		super.onSaveInstanceState(outState);

		// Save pending track info
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadUrl);

		// Save state
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binding is guarded by the bound and binding flags so repeated starts do not bind twice.
	 * Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this app
	 * reach them, and each is created only when onStop has cleared it. refreshUi runs last to
	 * bring the controls in line with whatever service state is already known.
	 */
	@Override // AndromoActivity
	protected void onStart() {
		// Call parent implementation
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.valvotia.blackpinksong.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.valvotia.blackpinksong.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to audio cache service
		if (!cacheBound) {
			bindService(new Intent("com.example.blackpinksong.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Setup audio service receiver
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valvotia.blackpinksong.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.valvotia.blackpinksong.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.valvotia.blackpinksong.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.valvotia.blackpinksong.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.valvotia.blackpinksong.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Setup ringtone/notification/alarm setting receiver
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.valvotia.blackpinksong.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Setup playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Check critical views
		refreshUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it, cancels cache
	 * syncing, unbinds both services and unregisters all three receivers. The title and seek bar
	 * references are dropped so the next refresh finds the views again and updates the title.
	 */
	@Override // AndromoActivity
	protected void onStop() {
		// Call parent implementation
		super.onStop();

		// Save expandable playlist
		if (playlistExpandable && !Audio480047_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A toolbar colour of -1 means none was picked, so the controls keep their background; the
	 * contrast colour is still passed on, where -1 means fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int contrastColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(contrastColor);
	}

	/**
	 * normalColor becomes the given contrast colour, or the toolbar theme's text colour when -1 is
	 * passed and the theme exists; otherwise it keeps its value. accentColor starts equal to
	 * normalColor and becomes the theme's secondary text colour when a toolbar theme exists. Play,
	 * pause, previous, next and the texts get normalColor, and both indicators get accentColor
	 * until updateShuffleIndicator or updateRepeatIndicator retint them.
	 */
	private void applyThemeColors(int accentColor) {

		if (accentColor == -1) {
			int toolbarTheme = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtil.getTextColor(ThemeUtil.getTheme(this, toolbarTheme));
				this.normalColor = accentColor;
			}
		}
		else {
			this.normalColor = accentColor;
		}

		this.accentColor = this.normalColor;
		int toolbarTheme = ThemeUtil.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.accentColor = ThemeUtil.getSecondaryTextColor(ThemeUtil.getTheme(this, toolbarTheme), this.normalColor);
		}

		ImageView image = findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.normalColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.normalColor);
		}

		image = findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		image = findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.normalColor);
		}
	}

	@Override // Tell parent to use Audio layout
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the adapter or gives the existing one the current list, then scrolls to the position
	 * savePrefs stored. With the service bound, a requested start track is played if the service
	 * is stopped or paused on another list, and the request is then dropped whether or not it
	 * played; refreshPending does the same with track 0. Without a bound service nothing is played
	 * here, and the service connection handles the request instead.
	 */
	protected void refreshAdapter() {

		if (recycler == null) return;

		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new TrackAdapter(this, this, this, playlist));
			}
			else {
				TrackAdapter adapter = (TrackAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore previously set position
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				int savedIndex = p.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(savedIndex);
				}
			}

			boolean startPlaying = false;

			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped()) {
						startPlaying = true;
					}
					else if (audioService.isPaused() && !serviceMatches) {
						startPlaying = true;
					}

					if (startPlaying) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
				}
				else if (refreshPending) {
					boolean serviceMatches = playlist.isSameAs(audioService.getPlaylist());

					if (audioService.isStopped()) {
						startPlaying = true;
					}
					else if (audioService.isPaused() && !serviceMatches) {
						startPlaying = true;
					}

					if (startPlaying) {
						playTrack(0);
					}
				}
				else {
					return;
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
	 * case is stored as 0.
	 */
	private void savePrefs() {
		if (layoutManager == null) return;

		// Save current list position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		// Save key prefs in private preferences
		SharedPreferences p = getPreferences(MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// Persist player state
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());

					// Save current track index for restoring paused player
					int currentTrackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrackIndex);
				}

				editor.commit();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Reads the mode name stored by setRepeatMode, defaulting to OFF; the fallbacks to the
	 * playlist, then the service, then OFF apply only if no preferences object was obtained.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get repeat mode from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get shuffle mode from preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Gives the manager a list carrying only the path, continue mode, stored modes and class name,
	 * plus the resource ids of the four track arrays, and asks it to save the result to the JSON
	 * file afterwards. The spinner shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void expandPlaylist() {

		// Create and start playlist expander
		Intent intent = new Intent("com.valvotia.blackpinksong.Audio480047.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio480047_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.path = "Audio480047/playlist_910674_495624_480047";

		playlistExpander.continueMode = Playlist.ContinueMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();

		playlistExpander.activityClassName = getClass().getName();

		Audio480047_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.FILES_RES_ID", R.array.Audio480047_track_files);
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio480047_track_titles);
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio480047_track_descriptions);
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio480047_track_types);

		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.FILENAME", "Audio480047_playlist.json");

		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshItem();
	}

	/**
	 * True when the service holds a list isSameAs this one, whether or not it is playing at the
	 * moment.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below Android M apps need no separate grant to write system settings, so the check passes
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean yes = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			yes = Settings.System.canWrite(this);
		}

		return yes;
	}

	/**
	 * No telephony service counts as having a phone; only a reported phone type of none counts as
	 * a device without one.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the index
	 * gives an item, that the item is not a live stream, and that a ringtone has a phone to ring;
	 * each failure shows its own toast. On success SetRingtoneService is started with the item,
	 * the playlist's audio folder and the ringtone type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.valvotia.blackpinksong.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.valvotia.blackpinksong.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	// Receives playlist manager results
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();

			// Finish load on successful background load
			if ("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, so it compares the service's list with
				// the list shown until now; the service is updated if it had no list or held that
				// same list.
				boolean serviceMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio480047_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save copies
					savePlaylist();

					// Update service if needed
					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Update controls
					refreshUi();

					if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			// Start a list build if data doesn't already exist in one
			else if ("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			// Handle refresh
			else if ("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceMatches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio480047_PlaylistManager.getCurrentPlaylist();

				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update service if needed
					if (serviceMatches) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				hideRefreshItem();
			}
			else if ("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			// Stop the refresh indicator when expanding failed
			else if ("com.valvotia.blackpinksong.Audio480047.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant; only an expand error
				// changes the screen here.
				String statusName = intent.getStringExtra("com.valvotia.blackpinksong.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}

		/**
		 * Runs after the receiver has set playlist to the fresh list. When the service's list is a
		 * different object whose fields differ, it continues only if that list isSameAs the fresh
		 * one, and moves the fresh list onto the service's current track. It then copies the
		 * service's play state to the fresh list and gives the fresh list to the service, even
		 * when the service had no list before.
		 */
		private void mergePlaylist(Playlist freshPlaylist) {
			// Do we have an active service?
			if (audioService != null && freshPlaylist != null) {
				// Get service's copy of the list
				Playlist existingPlaylist = audioService.getPlaylist();

				if (existingPlaylist != null) {
					// Check whether the service list matches the current one
					boolean unchanged = true;
					if (playlist != existingPlaylist) {
						if (playlist != null) {
							if (!ObjectUtil.equal(existingPlaylist.name, playlist.name) || !ObjectUtil.equal(existingPlaylist.id, playlist.id)
									|| !ObjectUtil.equal(existingPlaylist.source, playlist.source) || !ObjectUtil.equal(existingPlaylist.audioFolder, playlist.audioFolder)
									|| !ObjectUtil.equal(existingPlaylist.shuffleMode, playlist.shuffleMode) || !ObjectUtil.equal(existingPlaylist.mode, playlist.mode)
									|| !ObjectUtil.equal(existingPlaylist.repeatMode, playlist.repeatMode) || !ObjectUtil.equal(existingPlaylist.position, playlist.position)
									|| !ObjectUtil.equal(existingPlaylist.items, playlist.items) || !ObjectUtil.equal(existingPlaylist.shuffleOrder, playlist.shuffleOrder)) {
								unchanged = false;
							}
						}
						else {
							unchanged = false;
						}
					}

					if (!unchanged) {
						// A service list that is not the same playlist is left alone, so playback
						// of another list is not replaced.
						if (!existingPlaylist.isSameAs(freshPlaylist)) {
							return;
						}

						// Find the current track in the new list
						int newIndex = existingPlaylist.getCurrentIndex();
						// The service's own index is kept when its item still matches the playing
						// item; otherwise the playing item is looked up in the fresh list, first
						// by equals and then by URL ignoring case, so a track that moved from
						// index 3 to 5 is still found.
						if (newIndex == -1 || !AudioItem.isSame(existingPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
							AudioItem oldItem = audioService.getCurrentItem();
							newIndex = -1;

							if (oldItem != null) {
								// Try the same item
								if (freshPlaylist.items != null) {
									int size = freshPlaylist.items.size();
									for (int index = 0; index < size; index++) {
										if (oldItem.equals(freshPlaylist.items.get(index))) {
											newIndex = index;
											break;
										}
									}
								}

								// Then try the same URL
								if (newIndex == -1) {
									String oldUrl = oldItem.url;
									if (freshPlaylist.items != null && oldUrl != null) {
										int size = freshPlaylist.items.size();
										for (int index = 0; index < size; index++) {
											if (oldUrl.equalsIgnoreCase(freshPlaylist.items.get(index).url)) {
												newIndex = index;
												break;
											}
										}
									}
								}
							}
						}

						// When neither search finds the track, newIndex stays -1 and the fresh
						// list keeps its own current index.
						if (freshPlaylist.isValidIndex(newIndex)) {
							freshPlaylist.setCurrentIndex(newIndex);
						}
					}

					freshPlaylist.state = audioService.getState();
				}

				// Reset the service
				audioService.setPlaylist(freshPlaylist);
				audioService.errorCount = 0;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Syncs cached item states with the playlist
	final class CacheSyncTask extends AsyncTask<Void, AudioItem, Boolean> {
		Audio480047 activity;

		@Override // AsyncTask
		protected void onCancelled() {
		}

		@Override // AsyncTask
		protected void onPostExecute(Boolean repaint) {
			// Refresh view after updating states
			if (!isCancelled() && repaint && activity.recycler != null) {
				RecyclerView.Adapter recyclerAdapter = activity.recycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override // AsyncTask
		protected Boolean doInBackground(Void... none) {
			Playlist localList = activity.playlist;
			boolean isAnyDataUpdated = false;

			if (localList != null && activity.cacheService != null) {
				// Read-only storage still counts, since only the presence of cached files is
				// checked.
				boolean haveMedia = false;
				String storageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
					haveMedia = true;
				}

				// Is network up?
				boolean haveNetwork = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Is the service playing this list?
					boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					// When the service holds another list, AudioItem.empty() is compared instead
					// and isActive stays false, so no play state is mirrored.
					if (isActive) {
						currentTrack = activity.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}

					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem == null) continue;

						String audioUrl = audioItem.url;
						boolean isCurrentTrack;
						if (currentTrack != null && audioItem.url != null && currentTrack.url != null) {
							// URLs are compared after normalizeUrl and ignoring case, so two
							// spellings of the same address still match the playing track.
							isCurrentTrack = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentTrack.url));
						}
						else {
							isCurrentTrack = false;
						}

						// Update cache state
						if (activity.cacheService.isCached(audioUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUrl);

							// A record flagged downloaded whose file is unreachable loses the
							// flag; a DOWNLOADED status without the flag gains it if the file
							// exists and otherwise drops back to NONE.
							if (cacheItem.downloaded) {
								if (!(haveMedia && activity.isCachedFileAvailable(cacheItem.filename))) {
									activity.cacheService.setItemFlag(audioUrl, false);
									isAnyDataUpdated = true;
								}
							}
							else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED) {
								if (haveMedia && activity.isCachedFileAvailable(cacheItem.filename)) {
									activity.cacheService.setItemFlag(audioUrl, true);
								}
								else {
									activity.cacheService.setItemStatus(audioUrl, CacheItem.ItemStatus.NONE);
								}

								isAnyDataUpdated = true;
							}

							// With a network, queued downloads are queued again; a track still
							// marked playing or streaming that is not the service's current track
							// becomes STOPPED.
							CacheItem.ItemStatus updatedStatus = cacheItem.status;
							if (haveNetwork && updatedStatus == CacheItem.ItemStatus.QUEUED) {
								// Restart queued download
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.queueDownload(audioItem.url);
								}
							}
							else if ((updatedStatus == CacheItem.ItemStatus.PLAYING || updatedStatus == CacheItem.ItemStatus.STREAMING)
									&& (!isActive || !isCurrentTrack)) {
								activity.cacheService.setItemStatus(audioUrl, CacheItem.ItemStatus.STOPPED);
								isAnyDataUpdated = true;
							}
						}

						// Mirror the service's play state on the current track
						if (isActive && isCurrentTrack) {
							CacheItem.ItemStatus playStatus;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playStatus = CacheItem.ItemStatus.STREAMING;
								}
								else {
									playStatus = CacheItem.ItemStatus.PLAYING;
								}
							}
							else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playStatus = CacheItem.ItemStatus.PAUSED;
							}

							activity.cacheService.setItemStatus(audioUrl, playStatus);
							isAnyDataUpdated = true;
						}
					}
				}
				// Only check cached files
				else {
					int trackCount = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String audioUrl = audioItem.url;

							if (activity.cacheService.isCached(audioUrl)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUrl);

								if (cacheItem.downloaded) {
									if (haveMedia && activity.isCachedFileAvailable(cacheItem.filename)) {
										continue;
									}

									activity.cacheService.setItemFlag(audioUrl, false);
								}
								else {
									if (cacheItem.status != CacheItem.ItemStatus.DOWNLOADED) {
										continue;
									}

									if (haveMedia && activity.isCachedFileAvailable(cacheItem.filename)) {
										activity.cacheService.setItemFlag(audioUrl, true);
									}
									else {
										activity.cacheService.setItemStatus(audioUrl, CacheItem.ItemStatus.NONE);
									}
								}
								isAnyDataUpdated = true;
							}
						}
					}
				}
			}

			return isAnyDataUpdated;
		}
	}

	// Respond to various service calls
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override // BroadcastReceiver
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String action = intent.getAction();

			// Quit immediately if list isn't active
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Update on a state change
			if ("com.valvotia.blackpinksong.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.valvotia.blackpinksong.extra.STATE");

				// The state name must match an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;

				// The title is cleared unless it already shows the no_track text.
				case Stopped:
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeCurrent("0:00");
					updatePlayButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshUi();
					updatePlayButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}

			// Update on a position change
			else if ("com.valvotia.blackpinksong.broadcast.POSITION_CHANGED".equals(action)) {
				// The position is in the same units as the seek bar maximum set from getDuration
				// in refreshUi, and TimeFormatter turns it into the time label.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.valvotia.blackpinksong.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormatter.format(progress));
				}
			}

			// Get track title when service starts a new one
			else if ("com.valvotia.blackpinksong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty title becomes no_track; while the service is stopped a real title is
				// blanked unless the screen already shows no_track.
				String trackTitle = intent.getStringExtra("com.valvotia.blackpinksong.extra.NOW_PLAYING_TEXT");
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackTitle = "";
						}
					}
				}

				setTrackTitle(trackTitle);
			}

			else if ("com.valvotia.blackpinksong.broadcast.TRACK_CHANGED".equals(action)) {
			}

			// Show error text
			else if ("com.valvotia.blackpinksong.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.valvotia.blackpinksong.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Finds the seek bar again on every call, since onStop drops it. When the service holds this
	 * list, it sets the range from the duration, shows the position or 0:00 when unknown (-1),
	 * refreshes the title when it is missing or no_track, starts the one-second progress updates
	 * while playing, and forwards user drags to the service. Otherwise controls are disabled and
	 * reset to no track.
	 */
	private void refreshUi() {
		// Update track info if service is alive
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Service is active and playing the current playlist
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());

					// Get track title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					// SeekBar
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.format(duration));
					}
					else {
						setTimeTotal("0:00");
					}

					// Start the repeating progress updates
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setTimeCurrent(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Update button state
				updatePlayButtons(audioService.isPlaying());

			}
			// No service, or it is playing another list
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter recyclerAdapter = recycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Hand the playlist to the service and start the given track
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Get selected item
		TrackAdapter adapter = (TrackAdapter) recycler.getAdapter();
		AudioItem selectedItem = (adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null);

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPreviewMode(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.valvotia.blackpinksong.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshUi();
		}
	}

	/**
	 * Without a refresh item (menu not built yet) the request is kept in startProgressWhenReady
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	private void setTimeTotal(String duration) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the state is still saved
	 * and compared correctly.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeCurrent(String position) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(position);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the set-as-sound entries have labels; any other
	 * value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;

		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	// Save the playlist to file
	private void savePlaylist() {
		Intent intent = new Intent("com.valvotia.blackpinksong.Audio480047.PlaylistManager.action.SAVE", null, this, Audio480047_PlaylistManager.class);
		intent.putExtra("com.valvotia.blackpinksong.PlaylistManager.extra.FILENAME", "Audio480047_playlist.json");
		Audio480047_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * One Toast is reused so quick repeated toggles replace its text instead of queuing separate
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Start blinking the current time while paused
	private void startBlinking() {
		if (blinker != null) {
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	/**
	 * Keeps the action pending and asks for confirmation; OK opens the system write-settings page
	 * for this package with request code 50, whose result onActivityResult handles, while cancel
	 * or back drops the pending action.
	 */
	private void requestWriteSettings(int resultCode, int trackIndex) {
		permissionRequestCode = resultCode;
		pendingTrackIndex = trackIndex;

		// Launch write settings permission page
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:"+"com.valvotia.blackpinksong"));
					startActivityForResult(intent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, cancelListener);
	}

	// Connection to the audio service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Apply initial UI state
			refreshUi();

			// Blink if paused
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// Sync the playlist with the service
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPreviewMode(false);
				}
				else if (playlist.isSameAs(serviceList)) {
					// From here both sides hold the same Playlist object, so index and mode
					// changes made here apply to the service's list too.
					playlist = serviceList;

					audioService.errorCount = 0;
					audioService.setPreviewMode(false);

					TrackAdapter adapter = (TrackAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// Play specific track on startup
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);

					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);

					refreshPending = false;
				}
			}

			// Set indicator state
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Switch the service to the shared cache file
			String sharedCacheFilename = "audio_cache.dat";
			if (sharedCacheFilename.length() > 0) {
				if (cacheService.cacheMap != null) {
					if (!sharedCacheFilename.equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.setCurrentFile(sharedCacheFilename, true);
						}
						else {
							cacheService.save(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.setCurrentFile(sharedCacheFilename, false);
						}
					}
				}
				else {
					cacheService.setCurrentFile(sharedCacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared one
			String activityCacheFilename = "Audio480047_cache.dat";
			if (activityCacheFilename.length() > 0 && !AudioCacheService.hasCache(cacheService, activityCacheFilename)
					&& !activityCacheFilename.equals(cacheService.currentFilename)) {
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.example.blackpinksong.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.example.blackpinksong.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// Bring the item states in line with the files and the play state
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio480047.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A pending load cannot finish once the cache service is gone, so it is dropped.
			pendingLoad = null;
		}
	};

	// Update the seek bar and repeat every second while playing
	private void updateProgress() {
		// Quit if service isn't initialized
		if (audioService == null) return;

		// Get seekbar reference, bail if UI hasn't updated it
		if (seekBar == null) return;

		int progress = audioService.getPosition();
		if (progress != -1) {
			seekBar.setProgress(progress);
			setTimeCurrent(TimeFormatter.format(progress));
		}
		else {
			seekBar.setProgress(progress);
			setTimeCurrent("0:00");
		}

		// Schedule the next update if playing
		if (audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, 1000);
		}
	}

	{
		// An instance initializer runs before the constructor body, so the updater exists before
		// any lifecycle method can post it.
		progressUpdater = new Runnable() {
			@Override
			public void run() {
				updateProgress();
			}
		};
	}
}
