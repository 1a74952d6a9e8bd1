package com.valvotia.blackpinksong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The context menu's "track info" (group 6) for bundled, web and live-stream tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  // Shipped tracks: 0 and 1 bundled, 2 a web file, 3 the live stream
  private static final int ASSET = 0, WEB = 2, STREAM = 3;

  private HttpServer server;
  private final AtomicInteger statsRequests = new AtomicInteger();
  private volatile String statsPage = "";
  /**
   * An open latch (count 0), so the handler answers at once unless a test installs a closed one.
   */
  private volatile CountDownLatch statsGate = new CountDownLatch(0);
  private ActivityController<Audio480047> controller;

  @Before
  public void setUp() throws Exception {
    // Tracks point at localhost:18089, so this server answers both the web track and the stream's
    // statistics page.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
    // Counts every fetch, so tests can check that the statistics are not fetched again.
    server.createContext("/7.html", exchange -> {
      statsRequests.incrementAndGet();
      try {
        // Waits at most 10 seconds, so a gate that is never opened cannot hold the server thread
        // for good.
        statsGate.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = statsPage.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    controller = AppHost.launch();
  }

  @After
  public void tearDown() {
    // Opens any held gate, so a waiting handler can answer before the server stops.
    statsGate.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void bundledTrackShowsTheFileMetadata() throws Exception {
    // The metadata shadow keys a file descriptor by this transform, so metadata added for "asset@"
    // plus the asset's start offset matches when the bundled file is opened by descriptor.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor file =
        controller.get().getAssets().openFd("Audio480047/playlist_910674_495624_480047/track1.wav")) {
      addMetadata(DataSource.toDataSource("asset@" + file.getStartOffset()));
    }

    Dialog dialog = showTrackInfo(ASSET);

    assertEquals("Tone Title", text(dialog, R.id.title_text));
    assertEquals("Tone Artist", text(dialog, R.id.artist_text));
    assertEquals("Tone Album", text(dialog, R.id.album_text));
    assertEquals("2024", text(dialog, R.id.year_text));
    assertEquals("A short quiet tone bundled with the app", text(dialog, R.id.description_text));
    assertNull(text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void missingBundledFileShowsWhatIsKnown() {
    // The screen shows the playlist the service holds
    AppHost.audio().getPlaylist().getItem(1).url = "missing.wav";

    Dialog dialog = showTrackInfo(1);

    assertEquals("Placeholder Tone Two", text(dialog, R.id.title_text));
    assertEquals("A second short quiet tone bundled with the app", text(dialog, R.id.description_text));
    assertNull(text(dialog, R.id.artist_text));
  }

  @Test
  public void webTrackShowsTheMetadataReadFromItsUrl() {
    // Keyed by the same URL the web track plays from.
    addMetadata(DataSource.toDataSource("http://localhost:18089/audio/track3.mp3"));

    Dialog dialog = showTrackInfo(WEB);

    assertEquals("Tone Title", text(dialog, R.id.title_text));
    assertEquals("Tone Artist", text(dialog, R.id.artist_text));
    assertEquals("A track downloaded from the web", text(dialog, R.id.description_text));
  }

  @Test
  public void liveStreamShowsTheServerStatistics() {
    // Fields in order: listeners 12, status 1 (online), peak 30, max 100, unique 9, bitrate 128,
    // then the song, commas and all; the HTML tags are stripped.
    statsPage = "<html><body>12,1,30,100,9,128,Band, The - Song, Part 2</body></html>";

    Dialog dialog = showTrackInfo(STREAM);

    // The lines are joined with the platform line separator, so the expected text uses it too.
    String cr = System.getProperty("line.separator");
    assertEquals("Live Stream Four" + cr + cr + "Band, The - Song, Part 2", text(dialog, R.id.title_text));
    assertEquals("Online" + cr + "12 listeners (9 unique)" + cr + "Peak listeners: 30" + cr
        + "Max listeners: 100" + cr + "128 kbps", text(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", text(dialog, R.id.description_text));
    assertNull(text(dialog, R.id.artist_text));
  }

  @Test
  public void infoDialogSurvivesRotation() {
    // Status 0 reads "Offline"; the empty song leaves only the track name as the title.
    statsPage = "0,0,3,50,0,64,";
    Dialog before = showTrackInfo(STREAM);
    ((ScrollView) before.findViewById(R.id.scrollview)).scrollTo(0, 40);

    // Dialog id 2 is the track info dialog.
    restoreDialogAfterRotation(2);

    Dialog dialog = ShadowDialog.getLatestDialog();
    assertNotSame(before, dialog);
    assertEquals("Live Stream Four", text(dialog, R.id.title_text));
    assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Offline"));
    assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
    // The restored dialog reuses the saved statistics instead of fetching them again.
    assertEquals(1, statsRequests.get());
  }

  @Test
  public void malformedStatisticsPageShowsTheTrackWithoutStatistics() {
    // Only five fields, so the statistics are left out but the dialog still opens.
    statsPage = "<html><body>12,1,30,100,9</body></html>";

    Dialog dialog = showTrackInfo(STREAM);

    assertTrue(dialog.isShowing());
    assertEquals("Live Stream Four", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertEquals("A live stream", text(dialog, R.id.description_text));
  }

  @Test
  public void urlWithoutStatisticsIsNotFetchedAgainEvenAfterRestart() {
    // "twelve" is not a number, so this URL is remembered as having no statistics, and that memory
    // outlives the recreated activity.
    statsPage = "twelve,1,30,100,9,128,Song";
    showTrackInfo(STREAM);
    assertEquals(1, statsRequests.get());
    ShadowDialog.getLatestDialog().cancel();

    controller.recreate();
    AppHost.pump();
    Dialog dialog = showTrackInfo(STREAM);

    assertEquals(1, statsRequests.get());
    assertTrue(dialog.isShowing());
    assertEquals("Live Stream Four", text(dialog, R.id.title_text));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheFetch() {
    statsPage = "12,1,30,100,9,128,Song";
    // A closed gate holds the response, so the fetch is still running when the progress dialog is
    // cancelled.
    statsGate = new CountDownLatch(1);
    Audio480047 activity = controller.get();
    activity.onContextItemSelected(menuItem(STREAM));
    ExpandTask task = activity.pendingTask;
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);

    progress.cancel();
    // Runs the cancel handling before the held response is released.
    shadowOf(Looper.getMainLooper()).idle();
    statsGate.countDown();
    AppHost.pump();

    assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    assertTrue(task.isCancelled());
    assertFalse(progress.isShowing());
    assertFalse(activity.showingTrackInfo);
    // No dialog appears once the late response arrives.
    assertSame(progress, ShadowDialog.getLatestDialog());
  }

  /**
   * Rotates the screen. On a device the new activity re-creates its open managed dialog while its
   * state is restored, before services connect; Robolectric's ShadowActivity keeps its own dialog
   * table instead, so that step is done here.
   */
  private void restoreDialogAfterRotation(int dialogId) {
    controller.recreate().get().showDialog(dialogId);
    AppHost.pump();
  }

  private static void addMetadata(DataSource source) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone Title");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
  }

  private static RoboMenuItem menuItem(int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    // Group 6 is "track info"; the item id is the track index.
    item.setGroupId(6);
    return item;
  }

  private Dialog showTrackInfo(int track) {
    controller.get().onContextItemSelected(menuItem(track));
    AppHost.pump();
    return ShadowDialog.getLatestDialog();
  }

  /** Text of a visible view of the dialog, null when the view is hidden. */
  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }
}
