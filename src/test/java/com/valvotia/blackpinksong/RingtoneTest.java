package com.valvotia.blackpinksong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as the ringtone from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  private Audio480047 screen;

  @Before
  public void setUp() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    screen = AppHost.launch().get();
  }

  @Test
  public void bundledTrackBecomesTheRingtone() {
    select(1, 0);

    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
    File copy = new File(ringtone.getPath());
    assertEquals("track1.wav", copy.getName());
    assertTrue(copy.length() > 0);
  }

  @Test
  public void liveStreamIsRefused() {
    select(1, 3);

    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());
  }

  private void select(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    AppHost.pump();
  }
}
