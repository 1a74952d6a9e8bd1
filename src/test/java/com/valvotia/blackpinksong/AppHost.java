package com.valvotia.blackpinksong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Test helper that does the host's part Robolectric leaves out: it runs the app's services and delivers to them
 * the intents the app starts and binds, as the device would.
 */
final class AppHost {
  /**
   * Static, so startServices or launch must run in each test before audio() or cache() is called.
   */
  private static ServiceController<AudioService> audio;
  private static ServiceController<AudioCacheService> cache;
  private static int startId;
  private static final AtomicInteger asyncTasks = new AtomicInteger();

  private AppHost() {}

  /** Starts the services, lets the screen bind them and opens the screen as the launcher does. */
  static ActivityController<Audio480047> launch() {
    // The services and their binders must exist before setup(), because that is where the screen
    // binds them.
    startServices();
    ActivityController<Audio480047> controller = Robolectric.buildActivity(Audio480047.class).setup();
    // Lets the bind callbacks and any work the screen started finish before the test goes on.
    pump();
    return controller;
  }

  /** Creates the two bound services and maps the screen's bind intents to their binders. */
  static void startServices() {
    Application app = RuntimeEnvironment.getApplication();
    // Statics outlive a test in the same JVM and are reset here, so no playlist or cache map
    // carries over.
    Audio480047_PlaylistManager.setCurrentPlaylist(null);
    setStatic(AudioCacheService.class, "caches", null);
    // The broadcaster is a process singleton: one left from an earlier test is dropped
    if (field(LocalBroadcastManager.class, "mAppContext", LocalBroadcastManager.getInstance(app)) != app) {
      setStatic(LocalBroadcastManager.class, "mInstance", null);
    }
    // Hooked in before the services are created, so their first tasks are counted too.
    countAsyncTasks();
    audio = Robolectric.buildService(AudioService.class).create();
    cache = Robolectric.buildService(AudioCacheService.class).create();
    ComponentName audioName = new ComponentName(app, AudioService.class);
    ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
    // The audio service is bound by its component name, while the cache service is matched by its
    // START intent.
    shadowOf(app).setComponentNameAndServiceForBindService(audioName, audio.get().onBind(new Intent()));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.example.blackpinksong.AudioCache.action.START", null, app, AudioCacheService.class),
        cacheName, cache.get().onBind(new Intent()));
  }

  static AudioService audio() {
    return audio.get();
  }

  static AudioCacheService cache() {
    return cache.get();
  }

  /** Runs the main looper, started services and background tasks until nothing is left to do. */
  static void pump() {
    Application app = RuntimeEnvironment.getApplication();
    // Failing after twenty seconds without settling stops the test from hanging.
    long deadline = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      // Intents are delivered one per round, so the looper runs between them.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        deliver(intent);
      } else if (asyncTasksBusy()) {
        sleep(10);
      } else {
        // Idles again and checks once more, since the last task may have posted work or started a
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(app).peekNextStartedService() == null && !asyncTasksBusy()) {
          return;
        }
      }
    }
    throw new AssertionError("the app did not settle");
  }

  private static void deliver(Intent intent) {
    String className = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
    if (className.equals(AudioService.class.getName())) {
      // One startId sequence keeps increasing across both services for the whole run.
      audio.get().onStartCommand(intent, 0, ++startId);
    } else if (className.equals(AudioCacheService.class.getName())) {
      cache.get().onStartCommand(intent, 0, ++startId);
    } else {
      try {
        // Any other component is taken to be an IntentService, which is run once for this intent
        // and then destroyed.
        Class<? extends IntentService> type = Class.forName(className).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
      } catch (ClassNotFoundException e) {
        throw new AssertionError("no service " + className, e);
      }
    }
  }

  /** Counts the app's AsyncTasks from execute() until they end, as the pool hands them on without a queue. */
  private static void countAsyncTasks() {
    ShadowPausedAsyncTask.overrideExecutor(task -> {
      // Counted at execute(), before the task runs, so pump sees it as busy while it waits in the
      // serial queue.
      asyncTasks.incrementAndGet();
      AsyncTask.SERIAL_EXECUTOR.execute(() -> {
        try {
          task.run();
        } finally {
          // Decremented in finally, so a task that throws still ends its count.
          asyncTasks.decrementAndGet();
        }
      });
    });
  }

  private static boolean asyncTasksBusy() {
    return asyncTasks.get() > 0;
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
    }
  }

  private static void setStatic(Class<?> type, String name, Object value) {
    try {
      field(type, name).set(null, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Object field(Class<?> type, String name, Object owner) {
    try {
      return field(type, name).get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Class<?> type, String name) throws NoSuchFieldException {
    Field field = type.getDeclaredField(name);
    // Needed because the fields read and set here are private.
    field.setAccessible(true);
    return field;
  }
}
