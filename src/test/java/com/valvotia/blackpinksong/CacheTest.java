/*
 * Exercises the download cache end to end through the player screen's track context menu. A local
 * HTTP server serves a fixed byte pattern for the web track, and AppHost launches the screen and
 * runs the services. Each test picks menu entries by group id, then checks files on disk, cache
 * item status, saved cache files, notifications and local broadcasts. A receiver registered at
 * launch keeps every cache and download-progress broadcast. Later tests cover errors, merging an
 * older cache file and the service switching files mid-download.
 */
package com.valvotia.blackpinksong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The download cache through the player screen's track context menu and the services AppHost runs. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Adapter position of the web track's row in the launched playlist.
   */
  private static final int WEB = 2; // the shipped web track
  private static final String URL = "http://localhost:18089/audio/track3.mp3";
  /**
   * Prefix of the extra keys the cache broadcasts and services use.
   */
  private static final String EXTRA = "com.example.blackpinksong.extra.";

  private HttpServer server;
  /**
   * Counts requests that reached the server, so a test can prove no download went out.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private final byte[] track = new byte[100_000];
  /**
   * Volatile because the server's handler thread reads it; tests set it before launch.
   */
  private volatile int status = 200;
  private volatile String contentType = "audio/mpeg";
  /**
   * Filled on the main looper as broadcasts are delivered during pumping.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private final List<Notification> progressNotifications = new ArrayList<>();
  private Context app;
  private ActivityController<Audio480047> controller;
  /**
   * Set by the media-info provider each time the shadow player loads a source, so tests can tell a
   * file from a stream.
   */
  private DataSource played;
  private Audio480047 screen;

  @Before
  public void setUp() throws IOException {
    // A non-uniform pattern, so a copy with lost or shifted bytes fails assertArrayEquals.
    for (int i = 0; i < track.length; i++) {
      track[i] = (byte) (i * 31);
    }
    // Binds the port used in URL; a backlog of 0 takes the system default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
    server.createContext("/audio/track3.mp3", exchange -> {
      requests.incrementAndGet();
      exchange.getResponseHeaders().set("Content-Type", contentType);
      // Always sends the full body, even for a 404 or an HTML type, so the error tests see the app
      // reject on status or type.
      exchange.sendResponseHeaders(status, track.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(track);
      }
    });
    server.start();
    app = RuntimeEnvironment.getApplication();
    // Marks external storage mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played = source;
      // A 60000 ms duration lets the shadow player prepare the source.
      return new ShadowMediaPlayer.MediaInfo(60000, 0);
    });
  }

  @After
  public void tearDown() {
    // Stops at once and frees the port for the next test's server.
    server.stop(0);
  }

  private void launch() {
    controller = AppHost.launch();
    screen = controller.get();
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) {
      filter.addAction("com.example.blackpinksong.AudioCache.broadcast." + action);
    }
    filter.addAction("com.example.blackpinksong.FileDownloader.broadcast.PROGRESS");
    // Every category of an intent must appear in the filter, so broadcasts carrying
    // CATEGORY_DEFAULT match only with it added.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
        if (intent.getAction().endsWith("PROGRESS")) {
          // The notification is captured at each progress broadcast, because it may be gone by the
          // time the test asserts.
          progressNotifications.add(downloadNotification());
        }
      }
    }, filter);
  }

  /** The context menu a long press on the track's row builds. */
  private Menu menu(int track) {
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // Calling createContextMenu on the row goes through the holder's listener into the screen's
    // callback, as a long press does; the row must already be laid out or the holder lookup
    // returns null.
    recycler.findViewHolderForAdapterPosition(track).itemView.createContextMenu(menu);
    return menu;
  }

  /**
   * Returns the first entry in the group, or null when the menu has none.
   */
  private static MenuItem find(Menu menu, int group) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  /** Opens the track's context menu, picks the entry of the group and lets the app run. */
  private void select(int track, int group) {
    MenuItem item = find(menu(track), group);
    assertNotNull("menu entry of group " + group, item);
    // Calls the screen's handler directly, then pump runs the services and tasks the choice
    // started.
    screen.onContextItemSelected(item);
    AppHost.pump();
  }

  private AudioCacheService cache() {
    return AppHost.cache();
  }

  private File cachedFile() {
    // The path the cache service assigns to the web track.
    return new File(cache().getFilePath(URL));
  }

  private Notification downloadNotification() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Null when no notification with the download id is showing.
    return shadowOf(manager).getNotification(R.id.audio_download_notification);
  }

  /**
   * Returns the latest broadcast whose action ends with the suffix, or null.
   */
  private Intent lastBroadcast(String action) {
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith(action)) {
        found = intent;
      }
    }
    return found;
  }

  // Jobs

  @Test
  public void downloadFetchesTheTrackWithProgressAndSavesTheCache() throws IOException {
    launch();
    select(WEB, 12);

    assertArrayEquals(track, Files.readAllBytes(cachedFile().toPath()));
    assertTrue(cachedFile().getParent().endsWith("audio_cache"));
    assertTrue(cache().isDownloaded(URL));
    assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getItem(URL).status);
    assertFalse(progressNotifications.isEmpty());
    assertNotNull(progressNotifications.get(0));
    // The progress maximum is the response's content length, 100000 bytes.
    assertEquals(track.length, progressNotifications.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertNotNull(lastBroadcast("DOWNLOADED"));
    // Reads the saved file from disk, so persistence is checked and not just the map in memory.
    AudioCacheMap saved = AudioCacheMap.readFrom(app, "audio_cache.dat");
    assertTrue(saved.isDownloaded(URL));
    assertEquals(cachedFile().getPath(), saved.getFilePath(URL));
    // Downloaded: the menu offers play and delete instead of download
    assertNull(find(menu(WEB), 12));
    assertNotNull(find(menu(WEB), 19));
    // A request for the file already on disk leaves no download notification behind
    assertTrue(cache().queueDownload(URL));
    assertNull(downloadNotification());
  }

  @Test
  public void downloadAndPlayLoadsThePlaylistThenPlaysTheTrack() {
    launch();
    // The playlist id is kept, then the service's playlist is cleared, so the play must reload it.
    String playlistId = AppHost.audio().getPlaylist().id;
    AppHost.audio().setPlaylist(null); // the player service has let the screen's list go

    select(WEB, 11);

    assertTrue(cachedFile().exists());
    assertEquals(playlistId, AppHost.audio().getPlaylist().id);
    assertEquals(URL, AppHost.audio().getCurrentItem().url);
    assertTrue(AppHost.audio().isPlaying());
    // The player was given the cached file's path, not the URL.
    assertEquals(DataSource.toDataSource(cachedFile().getPath()), played);
  }

  @Test
  public void playOfADownloadedTrackPlaysItsFileOffline() {
    launch();
    select(WEB, 12);
    // Going offline after the download forces playback from the file.
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

    select(WEB, 14);

    assertEquals(DataSource.toDataSource(cachedFile().getPath()), played);
    assertFalse(AppHost.audio().isStreaming());
    // The item shows PLAYING only once the sync on reopening has run.
    reopen(); // the sync marks the played file
    assertEquals(CacheItem.ItemStatus.PLAYING, cache().getItem(URL).status);
  }

  @Test
  public void cancelStopsAQueuedDownload() {
    launch();
    // Without a pump the download stays queued, and no request has been made when the cancel
    // arrives.
    screen.onContextItemSelected(find(menu(WEB), 12));
    assertEquals(CacheItem.ItemStatus.QUEUED, cache().getItem(URL).status);
    screen.onContextItemSelected(find(menu(WEB), 13));
    // A device runs a service's onStartCommand as it is started, and FileDownloader takes a cancel there;
    // Robolectric (so AppHost) runs an IntentService only through onHandleIntent, so the cancel is handed over here.
    List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
    // The most recently started service intent is the cancel the screen sent.
    Intent cancel = started.get(started.size() - 1);
    assertEquals("com.example.blackpinksong.FileDownloader.action.CANCEL", cancel.getAction());
    IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create();
    downloader.get().onStartCommand(cancel, 0, 1);
    downloader.destroy();
    // Pumping now runs the queued download intent, which must find it cancelled.
    AppHost.pump();

    // No request at all proves the cancel took effect before any network access.
    assertEquals(0, requests.get());
    assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem(URL).status);
    assertFalse(cachedFile().exists());
    assertFalse(cache().isDownloaded(URL));
  }

  @Test
  public void deleteRemovesTheDownloadedFile() {
    launch();
    select(WEB, 12);
    // Captured first, because after the delete the test checks this path.
    File file = cachedFile();

    select(WEB, 19);

    assertFalse(file.exists());
    assertFalse(cache().isDownloaded(URL));
    assertEquals(CacheItem.ItemStatus.READY, cache().getItem(URL).status);
    // The DELETED broadcast reports the removed file's path in TO_PATH.
    assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertNotNull(find(menu(WEB), 12));
  }

  @Test
  public void playPauseStopAndRestartTheCurrentTrack() {
    launch();
    select(WEB, 15); // stream: the web track is not downloaded
    assertTrue(AppHost.audio().isStreaming());
    assertEquals(DataSource.toDataSource(URL), played);
    assertEquals(URL, AppHost.audio().getCurrentItem().url);
    // While the track plays, its play entry is hidden.
    assertNull(find(menu(WEB), 15));

    select(WEB, 16);
    assertTrue(AppHost.audio().isPaused());

    select(WEB, 15);
    assertTrue(AppHost.audio().isPlaying());

    // Advancing 10 seconds moves the position forward, and a play count of 3 is set, so the
    // restart visibly resets both.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    cache().setPlayCount(URL, 3);
    select(WEB, 18);
    assertEquals(0, cache().getItem(URL).playCount);
    assertTrue(AppHost.audio().getPosition() < 1000);

    select(WEB, 17);
    assertTrue(AppHost.audio().isStopped());
    // After a stop, the pause and stop entries are both gone.
    assertNull(find(menu(WEB), 16));
    assertNull(find(menu(WEB), 17));
  }

  @Test
  public void cacheFileIsLoadedOnStartAndSyncedWithTheFiles() throws IOException {
    File kept = new File(app.getFilesDir(), "kept.mp3");
    Files.write(kept.toPath(), track);
    // A saved cache whose entry points at an existing file and is still PLAYING, as if the last
    // run ended mid-play.
    AudioCacheMap map = new AudioCacheMap(null);
    map.setFilePath(URL, kept.getPath());
    map.setFlag(URL, true);
    map.setStatus(URL, CacheItem.ItemStatus.PLAYING); // left over from a run that ended while playing
    map.writeTo(app, "audio_cache.dat");

    launch();
    assertTrue(cache().isDownloaded(URL));
    assertNotNull(find(menu(WEB), 19));
    reopen(); // the sync runs on the loaded map
    assertTrue(cache().isDownloaded(URL));
    // The sync turns the leftover PLAYING into STOPPED while the file exists.
    assertEquals(CacheItem.ItemStatus.STOPPED, cache().getItem(URL).status);

    kept.delete();
    // With the file gone, the next sync clears the downloaded flag and the download entry returns.
    reopen();
    assertFalse(cache().isDownloaded(URL));
    assertNotNull(find(menu(WEB), 12));
  }

  /** The screen goes to the back and comes to the front again. */
  private void reopen() {
    // The screen goes through the lifecycle so its sync runs, and pump lets that work finish.
    controller.pause().stop().restart().resume();
    AppHost.pump();
  }

  // Rules and error paths

  @Test
  public void oldCacheFileIsMergedIntoTheSharedOneAndDeleted() throws IOException {
    // The shared file and the older per-screen file both hold the web track with different
    // statuses; only the older file has the second URL.
    AudioCacheMap shared = new AudioCacheMap(null);
    shared.setStatus(URL, CacheItem.ItemStatus.READY);
    shared.writeTo(app, "audio_cache.dat");
    AudioCacheMap old = new AudioCacheMap(null);
    old.setStatus(URL, CacheItem.ItemStatus.ERROR);
    old.setStatus("http://localhost:18089/old.mp3", CacheItem.ItemStatus.CANCELLED);
    old.writeTo(app, "Audio480047_cache.dat");

    launch();

    assertFalse(app.getFileStreamPath("Audio480047_cache.dat").exists());
    // On a clash the shared entry wins, and entries found only in the older file are added.
    assertEquals(CacheItem.ItemStatus.READY, cache().getItem(URL).status);
    assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem("http://localhost:18089/old.mp3").status);
    assertTrue(AudioCacheService.isNotFound(app, "Audio480047_cache.dat"));
    assertNull(AudioCacheService.getCacheMap("Audio480047_cache.dat"));
    assertTrue(AudioCacheService.hasCache(app, "Audio480047_cache.dat"));
  }

  @Test
  public void cacheFileRoundTripsThroughSaverAndLoader() {
    AudioCacheMap map = new AudioCacheMap(null);
    map.setFilePath(URL, "/data/track3.mp3");
    map.setFlag(URL, true);
    map.setStatus(URL, CacheItem.ItemStatus.PAUSED);
    map.setProgress(URL, 42);
    map.setPlayCount(URL, 7);
    // The map is put in memory for the saver, then removed, so the loader must read it back from
    // disk.
    AudioCacheService.putCacheMap("round.dat", map);
    app.startService(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "round.dat"));
    AppHost.pump();
    AudioCacheService.putCacheMap("round.dat", null);

    app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "round.dat"));
    AppHost.pump();

    CacheItem item = AudioCacheService.getCacheMap("round.dat").getItem(URL);
    // Every field set above survives the write and read.
    assertTrue(item.downloaded);
    assertEquals(CacheItem.ItemStatus.PAUSED, item.status);
    assertEquals("/data/track3.mp3", item.filename);
    assertEquals(42, item.progress);
    assertEquals(7, item.playCount);
  }

  @Test
  public void offlineNoDownloadStarts() {
    launch();
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network makes the device look offline.
    shadowOf(manager).setActiveNetworkInfo(null);

    select(WEB, 12);

    assertEquals(0, requests.get());
    assertFalse(cache().isCached(URL));
    assertNull(downloadNotification());
  }

  @Test
  public void htmlResponseIsRefused() {
    // A 200 response with an HTML type must still be refused.
    contentType = "text/html; charset=utf-8";
    launch();

    select(WEB, 12);

    assertEquals(CacheItem.ItemStatus.ERROR, cache().getItem(URL).status);
    assertFalse(cachedFile().exists());
    // The refusal text is carried in the FILE extra of the ERROR broadcast.
    assertEquals("Download refused: the server sent text/html, not audio",
        lastBroadcast("ERROR").getStringExtra(EXTRA + "FILE"));
    assertNotNull(find(menu(WEB), 12));
  }

  @Test
  public void failedDownloadIsAnError() {
    status = 404;
    launch();

    select(WEB, 12);

    assertEquals(CacheItem.ItemStatus.ERROR, cache().getItem(URL).status);
    assertFalse(cache().isDownloaded(URL));
    assertEquals("Download failed: the server answered 404", lastBroadcast("ERROR").getStringExtra(EXTRA + "FILE"));
  }

  @Test
  public void fileThatCannotBeDeletedIsReported() throws IOException {
    launch();
    select(WEB, 12);
    File file = cachedFile();
    file.delete();
    // The file is replaced by a non-empty folder, so deleting the path fails while it still
    // exists.
    new File(file, "child").mkdirs(); // a folder with content cannot be deleted as a file

    select(WEB, 19);

    assertTrue(file.exists());
    assertEquals("Unable to delete " + file.getPath(), lastBroadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
  }

  @Test
  public void downloadForAMapNoLongerCurrentGoesToTheUpdater() throws IOException {
    launch();
    // The download is queued without a pump, and the service switches to another file before the
    // download runs.
    screen.onContextItemSelected(find(menu(WEB), 12));
    cache().setCurrentFile("other.dat", false); // another screen switches the service to its file

    AppHost.pump();

    // The finished download updates the original file's map, both in memory and on disk, while the
    // service's new current map stays without it.
    assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(URL));
    assertTrue(AudioCacheMap.readFrom(app, "audio_cache.dat").isDownloaded(URL));
    assertFalse(cache().isCached(URL));
    assertEquals(URL, lastBroadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
  }
}
