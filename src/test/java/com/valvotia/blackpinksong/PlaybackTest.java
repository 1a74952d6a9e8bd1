/*
 * Drives the player screen as a user would, by tapping rows, buttons and menu items and dragging
 * the seek bar, and checks both the shared AudioService and the controls it updates. Robolectric's
 * shadow MediaPlayer acts as the device player, and the main looper's clock is advanced to
 * simulate elapsed playback. setUp registers durations and preparation delays for the shipped
 * sources before launching the screen. Each helper that acts on the screen calls AppHost.pump
 * afterwards, so posted work has run before a test asserts. Some tests move the service onto a
 * separate one-track list to check that the screen then moves only its own selection or label. The
 * last two start a fresh service with a play request that needs the playlist manager to load the
 * list first.
 */
package com.valvotia.blackpinksong;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback jobs driven from the player screen, with Robolectric's MediaPlayer as the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * No media info is registered for this URL in setUp, so it fails to play unless a test registers
   * it, as the shuffle and share tests do.
   */
  private static final String WEB = "http://localhost:18089/audio/track3.mp3";
  private static final String STREAM = "http://localhost:18089/stream";
  private static final String ONE = "Placeholder Tone One";
  private static final String TWO = "Placeholder Tone Two";

  /**
   * Replaced when returningScreenShowsServiceState rebuilds the screen, which is why the helpers
   * read activity each time.
   */
  private ActivityController<Audio480047> screen;
  private Audio480047 activity;

  @Before
  public void setUp() throws IOException {
    // Asset tracks share the resources file: the offset tells them apart
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // MediaInfo takes a duration and a preparation delay in milliseconds. The two assets run 10 s
    // and 8 s and prepare at once, while the stream runs 3 s after a 100 ms preparation.
    ShadowMediaPlayer.addMediaInfo(asset("track1.wav"), new MediaInfo(10000, 0));
    ShadowMediaPlayer.addMediaInfo(asset("track2.wav"), new MediaInfo(8000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(3000, 100));
    screen = AppHost.launch();
    activity = screen.get();
  }

  /**
   * Builds the key the shadow player looks media info up by: the asset's descriptor with its start
   * offset and length, which the transform above turns into an asset@offset string.
   */
  private static DataSource asset(String name) throws IOException {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
        .openFd("Audio480047/playlist_910674_495624_480047/" + name);
    return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
  }

  private static AudioService audio() {
    return AppHost.audio();
  }

  /**
   * Scrolls first because findViewHolderForAdapterPosition returns null for rows not laid out. It
   * pumps so the scroll's layout has run before the lookup.
   */
  private View row(int row) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    list.scrollToPosition(row);
    AppHost.pump();
    return list.findViewHolderForAdapterPosition(row).itemView;
  }

  /**
   * Each interaction helper pumps afterwards, so the service and the screen have handled the click
   * before the caller asserts.
   */
  private void tap(int row) {
    row(row).performClick();
    AppHost.pump();
  }

  private void click(int id) {
    activity.findViewById(id).performClick();
    AppHost.pump();
  }

  private void menu(int id) {
    shadowOf(activity).clickMenuItem(id);
    AppHost.pump();
  }

  /**
   * Moves the main looper's clock forward and runs the delayed work due in that span, such as the
   * shadow player's progress, completion and scheduled errors and the screen's periodic updates.
   * It then pumps whatever that work posted.
   */
  private static void idle(long millis) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    AppHost.pump();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return activity.findViewById(id).getVisibility();
  }

  /**
   * Checks both sides: the service state and title, and the screen swapping the play button for
   * pause.
   */
  private void assertPlaying(String title) {
    assertEquals(AudioService.State.Playing, audio().getState());
    assertEquals(title, audio().getNowPlayingText());
    assertEquals(View.GONE, visibility(R.id.play));
    assertEquals(View.VISIBLE, visibility(R.id.pause));
  }

  /**
   * The current track's row is drawn with a bold title; a row with no typeface set counts as not
   * current.
   */
  private boolean rowIsCurrent(int row) {
    Typeface face = ((TextView) row(row).findViewById(R.id.track_row_title)).getTypeface();
    return face != null && face.getStyle() == Typeface.BOLD;
  }

  /**
   * A one-track list with a different id, used to make the service play something the screen does
   * not show.
   */
  private static Playlist otherList() {
    return new Playlist.PlaylistExpander("other", "Other")
        .setTracks(new String[] {"x.wav"}, new String[] {"X"}, null, null).build();
  }

  @Test
  public void tappingRowPlaysTrackAndFillsControls() {
    tap(0);

    assertPlaying(ONE);
    assertEquals(ONE, text(R.id.track_title));
    // A duration of 10000 ms shows as 0:10, and the seek bar's maximum is the duration in
    // milliseconds.
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    // The service's playlist records the playing state as well as the service itself.
    assertEquals(AudioService.State.Playing, audio().getPlaylist().state);
  }

  @Test
  public void playPauseAndStopButtonsAndStopMenu() {
    tap(0);
    // Two seconds of playback before pausing, so the resumed position must be at least 2000 ms.
    idle(2000);
    click(R.id.pause);
    assertEquals(AudioService.State.Paused, audio().getState());
    assertEquals(View.VISIBLE, visibility(R.id.play));

    click(R.id.play);
    assertPlaying(ONE);
    assertTrue(audio().getPosition() >= 2000);

    click(R.id.stop);
    assertEquals(AudioService.State.Stopped, audio().getState());
    // Stopping resets the elapsed label to the start.
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.play));

    tap(1);
    assertPlaying(TWO);
    // The Stop menu item stops playback just as the button does.
    menu(R.id.stop);
    assertEquals(AudioService.State.Stopped, audio().getState());
  }

  @Test
  public void pauseWhilePreparingLeavesTheTrackPausedUntilPlay() {
    tap(3); // the stream takes 100 ms to prepare
    assertEquals(AudioService.State.Preparing, audio().getState());
    click(R.id.pause);
    // The 200 ms cover the stream's 100 ms preparation. The pause issued while preparing must
    // still hold once preparation finishes, rather than playback starting.
    idle(200);
    assertEquals(AudioService.State.Paused, audio().getState());
    assertEquals(View.VISIBLE, visibility(R.id.play));

    click(R.id.play);
    assertPlaying("Live Stream Four");
  }

  @Test
  public void prevAndNextGoThroughServiceElseMoveSelection() {
    tap(0);
    click(R.id.next);
    assertPlaying(TWO);
    assertEquals(TWO, text(R.id.track_title));
    click(R.id.prev);
    assertPlaying(ONE);

    // The service now plays another list: the buttons move this list's selection only
    audio().setPlaylist(otherList());
    // Next and Prev now only move the bold row, and the service keeps its earlier now-playing
    // text.
    click(R.id.next);
    assertTrue(rowIsCurrent(1));
    click(R.id.prev);
    assertTrue(rowIsCurrent(0));
    assertEquals(ONE, audio().getNowPlayingText());
  }

  @Test
  public void seekBarSeeksAndFollowsPlayback() {
    tap(0);
    SeekBar bar = activity.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would. 5000 ms becomes 0:05 both
    // on the label and in the service position.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
    AppHost.pump();
    assertEquals(5000, bar.getProgress());
    assertEquals("0:05", text(R.id.time_current));
    assertEquals("0:05", TimeFormatter.format(audio().getPosition()));

    idle(2000);
    // From 5000 ms, two more seconds of playback put the bar near 7000. The check allows slack
    // down to 6000 and requires the label to agree with the bar.
    assertTrue(bar.getProgress() > 6000);
    assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
  }

  @Test
  public void shuffleButtonAndMenuShuffleBothLists() {
    // The shuffled order may reach the web track, which needs media info to play.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new MediaInfo(5000, 0));
    ImageView indicator = activity.findViewById(R.id.indicator_shuffle);
    ColorFilter off = indicator.getColorFilter();
    click(R.id.indicator_shuffle);
    assertNotEquals(off, indicator.getColorFilter());
    assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    assertEquals("SHUFFLE", activity.getSharedPreferences("com.valvotia.blackpinksong.AudioActivity",
        Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
    Playlist list = audio().getPlaylist();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    // The shuffle order holds one entry per shipped track.
    assertEquals(4, list.shuffleOrder.size());

    // Tapping the first track of the shuffle order and pressing Next must land on the second entry
    // of that order, not on the next row.
    tap(list.shuffleOrder.get(0));
    click(R.id.next);
    assertEquals((int) list.shuffleOrder.get(1), list.getCurrentIndex());

    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio().getShuffleMode());
    assertEquals(off, indicator.getColorFilter());
  }

  @Test
  public void repeatButtonCyclesAndMenuSetsServiceMode() {
    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode;
    // the menu sets a mode directly.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
    assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

    menu(R.id.repeat_mode_all);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
  }

  @Test
  public void endOfTrackFollowsRepeatMode() {
    tap(0);
    // Just past track one's 10000 ms, with the repeat mode the screen starts with, the list
    // advances to track two.
    idle(10100);
    assertPlaying(TWO);

    menu(R.id.repeat_mode_single);
    // A full 8000 ms of track two under single repeat restarts the same track.
    idle(8000);
    assertPlaying(TWO);

    menu(R.id.repeat_mode_all);
    tap(3);
    // The stream is the last row. Its 100 ms of preparation plus 3000 ms of play end within 3200
    // ms, and repeat all wraps to the first row.
    idle(3200);
    assertPlaying(ONE);

    menu(R.id.repeat_mode_off);
    tap(3);
    // Same timing with repeat off: the end of the last track stops playback.
    idle(3200);
    assertEquals(AudioService.State.Stopped, audio().getState());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void pausedTimeBlinksUntilPlay() {
    tap(0);
    click(R.id.pause);
    // While paused, the elapsed label toggles every 500 ms, starting hidden.
    idle(500);
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    idle(500);
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
    idle(500);
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));

    click(R.id.play);
    // After Play, the label stays visible across three of the former blink intervals.
    idle(1500);
    assertEquals(View.VISIBLE, visibility(R.id.time_current));
  }

  private String share() {
    menu(R.id.share);
    // The Share menu starts an ACTION_SEND activity, and its text extra is what is returned.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void shareDescribesPlayingThenSelectedTrackElseTitle() {
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(WEB), new MediaInfo(5000, 0));
    String title = activity.getString(R.string.Audio480047_activity_title);
    // With nothing played yet, the text names the activity title.
    assertEquals(activity.getString(R.string.listening_to, title), share());

    tap(2);
    // Once the web track is chosen, the text names it and appends its URL.
    assertEquals(activity.getString(R.string.listening_to, "Web Track Three") + " " + WEB, share());

    click(R.id.stop);
    // After stopping, the share text still describes the selected track.
    assertEquals(activity.getString(R.string.listening_to, "Web Track Three") + " " + WEB, share());
  }

  @Test
  public void returningScreenShowsServiceState() {
    tap(1);
    idle(1000);
    click(R.id.pause);
    // Tears the screen down while the service keeps the paused track.
    screen.pause().stop().destroy();

    // The fresh screen must read everything back from the service: track two's 8000 ms as 0:08,
    // the one second played as 0:01, the bold row and the blinking label.
    screen = Robolectric.buildActivity(Audio480047.class).setup();
    activity = screen.get();
    AppHost.pump();

    assertEquals(TWO, text(R.id.track_title));
    assertEquals("0:08", text(R.id.time_total));
    assertEquals("0:01", text(R.id.time_current));
    assertEquals(View.VISIBLE, visibility(R.id.play));
    assertTrue(rowIsCurrent(1));
    idle(500);
    assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    click(R.id.play);
    assertPlaying(TWO);
  }

  @Test
  public void unplayableTracksCountAndReportErrors() throws IOException {
    tap(2); // no media info for the web track
    // With no media info, the shadow player cannot play the web track. That counts one error,
    // stops the service and shows the failure in the title label.
    assertEquals(1, audio().errorCount);
    assertEquals(AudioService.State.Stopped, audio().getState());
    assertEquals("Unable to play Web Track Three", text(R.id.track_title));

    // addException makes the shadow player throw when it is given track two's source.
    ShadowMediaPlayer.addException(asset("track2.wav"), new IOException("unreadable"));
    tap(1);
    assertEquals(1, audio().errorCount);
    assertEquals(AudioService.State.Stopped, audio().getState());
    assertEquals(View.VISIBLE, visibility(R.id.play));
  }

  @Test
  public void playerErrorWhilePlayingStops() throws IOException {
    MediaInfo info = new MediaInfo(10000, 0);
    // At 1500 ms of playback the shadow player reports an error with what 1 and extra -1004,
    // MediaPlayer's unknown-error and I/O codes. This info replaces track one's info from setUp.
    info.scheduleErrorAtOffset(1500, 1, -1004);
    ShadowMediaPlayer.addMediaInfo(asset("track1.wav"), info);
    tap(0);
    assertPlaying(ONE);
    idle(1500);
    assertEquals(1, audio().errorCount);
    assertEquals(AudioService.State.Stopped, audio().getState());
    assertEquals("Unable to play " + ONE, text(R.id.track_title));
  }

  @Test
  public void seekIsIgnoredUnlessPlayingThisList() {
    tap(0);
    click(R.id.stop);
    SeekBar bar = activity.findViewById(R.id.seekbar);
    SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
    // Dragging while stopped moves only the label; the service stays stopped and reports no
    // position as -1.
    drag.onProgressChanged(bar, 4000, true);
    AppHost.pump();
    assertEquals(AudioService.State.Stopped, audio().getState());
    assertEquals(-1, audio().getPosition());
    assertEquals("0:04", text(R.id.time_current));

    // The service plays another list: the drag moves only the label
    tap(0);
    audio().setPlaylist(otherList());
    drag.onProgressChanged(bar, 3000, true);
    AppHost.pump();
    // The service position stays near the start, well below the 3000 ms dragged to.
    assertTrue(audio().getPosition() < 1000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void playRequestForAnUnloadedListWaitsForTheManager() {
    // The list is saved when the screen stops. A separately built service then receives a play
    // request naming that saved list, which it has not loaded.
    screen.pause().stop(); // the screen saves its list
    AppHost.pump();
    AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
    Intent play = playTwoOfTheSavedList(restarted);
    restarted.onStartCommand(play, 0, 1);
    // The stop arrives before the pump that runs the load, so the load must not start playback
    // afterwards.
    restarted.onStartCommand(new Intent(restarted.getStopAction()), 0, 2);
    AppHost.pump(); // the list loads after the stop: nothing plays
    assertEquals(AudioService.State.Stopped, restarted.getState());

    // A second play request still waits for the manager: nothing plays until the pump runs the
    // load, and then index 1 plays track two.
    restarted.onStartCommand(play, 0, 3);
    assertEquals(AudioService.State.Stopped, restarted.getState());

    AppHost.pump(); // runs the manager's load
    assertEquals(AudioService.State.Playing, restarted.getState());
    assertEquals(TWO, restarted.getNowPlayingText());
    // Returns the launched screen to the resumed state.
    screen.start().resume();
  }

  @Test
  public void playRequestForAListNotSavedPlaysTheListTheScreenExpands() {
    RuntimeEnvironment.getApplication().deleteFile("Audio480047_playlist.json");
    AudioService restarted = Robolectric.buildService(AudioService.class).create().get();
    restarted.onStartCommand(playTwoOfTheSavedList(restarted), 0, 1);
    AppHost.pump(); // nothing to load: the screen expands the list again

    assertEquals(AudioService.State.Playing, restarted.getState());
    assertEquals(TWO, restarted.getNowPlayingText());
  }

  /**
   * A play request for index 1 (track two) of the shipped list's id. It carries a PendingIntent
   * that starts the playlist manager's load of the saved file, which the service uses when it does
   * not hold that list.
   */
  private static Intent playTwoOfTheSavedList(AudioService service) {
    Context app = RuntimeEnvironment.getApplication();
    Intent load = Audio480047_PlaylistManager.createLoadIntent(app, "Audio480047_playlist.json");
    return new Intent(service.getPlayAction())
        .putExtra("com.valvotia.blackpinksong.extra.TRACK_INDEX", 1)
        .putExtra("com.valvotia.blackpinksong.extra.PLAYLIST_ID", "Audio480047/playlist_910674_495624_480047")
        .putExtra("com.valvotia.blackpinksong.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
  }
}
