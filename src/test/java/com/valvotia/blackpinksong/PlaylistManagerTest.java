/*
 * Checks the playlist manager's jobs through the screen and through direct service intents. A
 * receiver on the local broadcaster records each broadcast as its action suffix plus an optional
 * status, so a test can compare the exact sequence that a launch, refresh, lifecycle change or
 * failure produced. AppHost.pump runs after each start so the queued job and its broadcasts
 * complete before asserting. The manager's static current playlist, which the screen also reads,
 * is reset before each test and set or cleared around direct jobs. CancellingManager injects a
 * CANCEL in the middle of a load or expansion, and one test checks Playlist's next and previous
 * rules on their own.
 */
package com.valvotia.blackpinksong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

/** The playlist manager's load, expand, save and cancel as the screen drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Every manager action and broadcast name is this prefix followed by action. or broadcast. and
   * the name.
   */
  private static final String PREFIX = Audio480047_PlaylistManager.getActionPrefix();
  private static final String EXTRA = "com.valvotia.blackpinksong.PlaylistManager.extra.";
  private static final String FILE = "Audio480047_playlist.json";
  private static final String ID = "Audio480047/playlist_910674_495624_480047";
  /**
   * One day in milliseconds, 24 * 60 * 60 * 1000, used as the maximum age of a saved file.
   */
  private static final long DAY = 86400000L;
  /**
   * Titles of the shipped resource arrays in row order; list(n) takes the first n of the same
   * tracks.
   */
  private static final List<String> SHIPPED = Arrays.asList(
      "Placeholder Tone One", "Placeholder Tone Two", "Web Track Three", "Live Stream Four");

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A new list for each test, since JUnit builds a new test instance for each test method.
   */
  private final List<String> heard = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String status = intent.getStringExtra(EXTRA + "STATUS");
      // An action of PREFIX + broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND is recorded as
      // PLAYLIST_NOT_LOADED:NOT_FOUND; without a status only the name is kept.
      heard.add(intent.getAction().replace(PREFIX + "broadcast.", "") + (status != null ? ":" + status : ""));
    }
  };

  @Before
  public void setUp() throws Exception {
    // The broadcaster is a process singleton: start each test with a fresh one
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The manager's current playlist is static and would otherwise carry over from the previous
    // test.
    Audio480047_PlaylistManager.setCurrentPlaylist(null);
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    // A filter matches only intents whose categories it contains, so DEFAULT is added in case the
    // broadcasts carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
  }

  // Jobs

  @Test
  public void firstStartExpandsTheShippedTracksAndSavesThem() {
    // No saved file exists on first start, so the load reports NOT_FOUND and the resources are
    // then expanded and saved.
    Audio480047 screen = AppHost.launch().get();

    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertEquals(SHIPPED, shownTitles(screen));
    // A null action view means the refresh progress is no longer showing.
    assertNull(refreshItem(screen).getActionView());
    assertTrue(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void laterStartShowsTheFreshSavedList() {
    Playlist saved = list(3).build();
    // Position 1 must come back as the bold second row.
    saved.position = 1;
    save(saved);
    // Clearing drops the broadcasts from the save itself.
    heard.clear();

    Audio480047 screen = AppHost.launch().get();

    assertEquals("PLAYLIST_LOADED", heard.get(0));
    assertEquals(Arrays.asList("Placeholder Tone One", "*Placeholder Tone Two", "Web Track Three"), shownTitles(screen));
  }

  @Test
  public void refreshExpandsAgainShowingProgressMeanwhile() {
    Audio480047 screen = AppHost.launch().get();
    MenuItem refresh = refreshItem(screen);
    heard.clear();

    screen.onOptionsItemSelected(refresh);
    // The progress bar stays in the menu item until the expansion and save finish during the pump.
    assertTrue(refresh.getActionView() instanceof ProgressBar);
    AppHost.pump();

    assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    assertNull(refresh.getActionView());
    assertEquals(SHIPPED, shownTitles(screen));
  }

  @Test
  public void leavingSavesAndComingBackReloads() {
    ActivityController<Audio480047> controller = AppHost.launch();
    // Deleting the file after launch means any file found after stopping can only come from the
    // save on stop.
    app.deleteFile(FILE);
    heard.clear();

    controller.pause().stop();
    AppHost.pump();
    assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard);
    assertTrue(app.getFileStreamPath(FILE).exists());

    heard.clear();
    controller.restart().resume();
    AppHost.pump();
    assertEquals("PLAYLIST_LOADED", heard.get(0));
    assertEquals(SHIPPED, shownTitles(controller.get()));
  }

  @Test
  public void cancelStopsALoadOrAnExpansionInProgress() {
    save(list(4).build());
    heard.clear();

    // The load is cancelled as the saved file is opened. An empty list with the shipped id is then
    // set, and the expansion is cancelled as it reads the track arrays. Each job reports its own
    // ERROR status, and the list is left with no tracks.
    runCancelling(load(DAY));
    Audio480047_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(ID, null).build());
    runCancelling(expand());

    assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
    assertEquals(0, Audio480047_PlaylistManager.getCurrentPlaylist().size());
  }

  @Test
  public void failuresBroadcastTheirStatus() throws Exception {
    // A saved file that is not JSON gives ERROR_LOADING, and the screen still shows the shipped
    // tracks.
    Files.write(app.getFileStreamPath(FILE).toPath(), "{ not json".getBytes(StandardCharsets.UTF_8));
    Audio480047 screen = AppHost.launch().get();
    assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", heard.get(0));
    assertEquals(SHIPPED, shownTitles(screen));

    // An expansion with no list to expand: the screen stops its progress
    MenuItem refresh = refreshItem(screen);
    screen.onOptionsItemSelected(refresh);
    // The current list is cleared after the refresh is requested but before the pump runs it.
    Audio480047_PlaylistManager.setCurrentPlaylist(null);
    heard.clear();
    AppHost.pump();
    assertNull(refresh.getActionView());

    // A save with no list, and one with no file name
    startAndPump(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    Audio480047_PlaylistManager.setCurrentPlaylist(list(1).build());
    startAndPump(action("SAVE"));

    assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING", "ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), heard);
    // The last status is also kept and can be read back with readStatus.
    assertEquals(PlaylistStatus.ERROR_SAVING, Audio480047_PlaylistManager.readStatus(app));
  }

  // Rules

  @Test
  public void savedFileIsFreshWithinTheMaxAgeAndStaleOutsideIt() throws Exception {
    save(list(2).build());
    heard.clear();

    // The file is loaded while fresh. Redated to one day and one minute ago, it is stale under a
    // one-day limit, yet a maximum age of 0 still loads it.
    startAndPump(load(DAY));
    savedAt(System.currentTimeMillis() - DAY - 60000);
    startAndPump(load(DAY));
    startAndPump(load(0));
    // Saved in the future (a clock change): a negative age is stale too
    savedAt(System.currentTimeMillis() + 3600000);
    startAndPump(load(DAY));

    assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE"), heard);
  }

  @Test
  public void savedFileRoundTripsEveryFieldTheScreenReads() {
    // Every field that fields() compares is set away from its default, including one item's artist
    // and year, so any field lost between save and load breaks the equality.
    Playlist.PlaylistExpander expander = list(4);
    expander.source = Playlist.PlaylistExpander.ExpandState.RESOURCES;
    expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    expander.description = "about";
    expander.album = "album";
    expander.artist = "artist";
    expander.artwork = "cover.png";
    Playlist saved = expander.build();
    saved.name = "name";
    saved.position = 3;
    saved.state = AudioService.State.Paused;
    saved.items.get(0).artist = "singer";
    saved.items.get(0).year = "2020";
    save(saved);

    startAndPump(load(DAY));

    assertEquals(fields(saved), fields(Audio480047_PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void offlineStartBuildsTheListInPlaceWithoutRefresh() {
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setActiveNetworkInfo(null);

    // Offline, the screen builds the shipped list itself, with no manager broadcasts, no refresh
    // item and nothing saved on stop.
    ActivityController<Audio480047> controller = AppHost.launch();
    assertEquals(SHIPPED, shownTitles(controller.get()));
    assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));

    controller.pause().stop();
    AppHost.pump();
    assertEquals(new ArrayList<String>(), heard);
    assertFalse(app.getFileStreamPath(FILE).exists());
  }

  @Test
  public void nextAndPreviousFollowRepeatAndShuffle() {
    // Three tracks at position 2. With repeat off, a manual next at the end returns false and
    // stays put; ONE_TRACK keeps position 2 when the track ends; ALL_TRACKS wraps 2 to 0, and
    // previous wraps back to 2.
    Playlist playlist = list(3).build();
    playlist.position = 2;
    assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(2, playlist.position);

    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(2, playlist.position);

    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    assertEquals(0, playlist.position);
    assertTrue(playlist.previous());
    assertEquals(2, playlist.position);

    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    // With order 2, 0, 1 the steps follow the order, not the indexes: next from 2 goes to 0, and
    // previous from 0 goes to 2. With repeat off, previous at the head of the order returns false.
    playlist.shuffleOrder = Arrays.asList(2, 0, 1);
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.position);
    playlist.repeatMode = Playlist.RepeatMode.OFF;
    assertTrue(playlist.previous());
    assertFalse(playlist.previous());
    assertEquals(2, playlist.position);
  }

  // Helpers

  /** The first n shipped tracks, as the manager expands them. */
  private Playlist.PlaylistExpander list(int n) {
    // Arrays.copyOf keeps only the first n file names, while the titles, descriptions and types
    // are passed whole.
    Resources res = app.getResources();
    return new Playlist.PlaylistExpander(ID, "Tones").addTracks(
        Arrays.copyOf(res.getStringArray(R.array.Audio480047_track_files), n),
        res.getStringArray(R.array.Audio480047_track_titles),
        res.getStringArray(R.array.Audio480047_track_descriptions),
        res.getStringArray(R.array.Audio480047_track_types));
  }

  private void save(Playlist playlist) {
    Audio480047_PlaylistManager.setCurrentPlaylist(playlist);
    startAndPump(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
    // Cleared so a later load must read the file instead of finding the list still current.
    Audio480047_PlaylistManager.setCurrentPlaylist(null);
  }

  private Intent load(long maxAgeMillis) {
    // MAX_AGE_MILLISECS is the oldest a saved file may be and still load.
    return action("LOAD")
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
  }

  private Intent expand() {
    // Names the four track arrays by resource id and asks for a save to FILENAME once the list is
    // expanded.
    return action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio480047_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio480047_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio480047_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio480047_track_types)
        .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
  }

  private Intent action(String name) {
    // An explicit intent to the manager class, with no data URI.
    return new Intent(PREFIX + "action." + name, null, app, Audio480047_PlaylistManager.class);
  }

  private void startAndPump(Intent intent) {
    app.startService(intent);
    // The pump lets the started job and its broadcasts finish before the caller asserts.
    AppHost.pump();
  }

  /** Rewrites when the saved file says it was written. */
  private void savedAt(long millis) throws Exception {
    byte[] text = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
    // Only savedMillis changes; the other keys are written back unchanged.
    JSONObject json = new JSONObject(new String(text, StandardCharsets.UTF_8)).put("savedMillis", millis);
    Files.write(app.getFileStreamPath(FILE).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void runCancelling(Intent intent) {
    // Armed only after create, so reads during creation do not cancel. handleIntent then runs the
    // job directly on this thread, and idling the main looper delivers the broadcasts it queued.
    IntentServiceController<CancellingManager> controller = Robolectric.buildIntentService(CancellingManager.class, intent).create();
    controller.get().armed = true;
    controller.handleIntent().destroy();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static List<Object> fields(Playlist p) {
    // Compared with equals in the round-trip test, so each element's own equality decides the
    // match.
    return Arrays.asList(p.items, p.shuffleOrder, p.shuffleMode, p.repeatMode, p.mode, p.position, p.state, p.id, p.name,
        p.title, p.audioFolder, p.description, p.album, p.artist, p.artwork, p.source);
  }

  /** Row titles as the screen lays them out; the current track (bold) starts with '*'. */
  private static List<String> shownTitles(Audio480047 screen) {
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    // Measuring and laying out at 1080 by 4000 pixels gives room for every shipped row to become a
    // child.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 1080, 4000);
    List<String> titles = new ArrayList<>();
    for (int index = 0; index < recycler.getChildCount(); index++) {
      TextView title = (TextView) recycler.getChildAt(index).findViewById(R.id.track_row_title);
      boolean bold = title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
      titles.add((bold ? "*" : "") + title.getText());
    }
    return titles;
  }

  private static MenuItem refreshItem(Audio480047 screen) {
    // Null when the menu has no refresh item, as when offline.
    return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
  }

  /** The manager with a CANCEL arriving while it reads the saved file or the track resources. */
  public static class CancellingManager extends Audio480047_PlaylistManager {
    /**
     * False until runCancelling arms it after creation.
     */
    boolean armed;

    private void cancel() {
      if (armed) {
        // Delivers the CANCEL synchronously from inside the running job, with a start id of 2.
        onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
      }
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
      FileInputStream in = super.openFileInput(name);
      // Cancels after the file is opened and before anything is read from it.
      cancel();
      return in;
    }

    @Override
    public Resources getResources() {
      final Resources res = super.getResources();
      // While unarmed, the real resources are returned, so creation behaves normally.
      if (!armed) {
        return res;
      }
      // Shares the real assets, metrics and configuration; each string-array read cancels and then
      // returns the real array.
      return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
        @Override
        public String[] getStringArray(int id) {
          cancel();
          return res.getStringArray(id);
        }
      };
    }
  }
}
