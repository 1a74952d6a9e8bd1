/*
 * Drives the track screen's context menu and checks what each choice leaves behind: broadcasts,
 * system default sounds, dialogs, permission requests, toasts and share intents. setUp grants
 * storage, mounts external storage and records every local broadcast in a shared list. Tests then
 * call select, which builds a menu item and calls AppHost.pump before any assertion runs. In the
 * tests, the menu group picks the action (1 ringtone, 2 notification, 3 alarm, 4 share), and the
 * item id picks the track (0 track1.wav, 1 track2.wav, 2 the web track, 3 the live stream).
 */
package com.valvotia.blackpinksong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound, and sharing it, from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  /**
   * Screen under test, launched fresh for each test in setUp; every helper reads its dialogs,
   * content resolver and shadows.
   */
  private Audio480047 screen;
  /**
   * Broadcast action suffixes in arrival order, such as "RINGTONE_SET" or "ERROR"; each test
   * starts with an empty list.
   */
  private final List<String> broadcasts = new ArrayList<>();

  @Before
  public void setUp() {
    // Storage is granted and mounted by default so selections go straight through; tests that need
    // a refusal undo one of these.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    screen = AppHost.launch().get();
    IntentFilter filter = new IntentFilter("com.valvotia.blackpinksong.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.valvotia.blackpinksong.SetRingtoneService.ERROR");
    // LocalBroadcastManager matches an intent only if the filter holds every category the intent
    // carries, so this lets intents with the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only the suffix is kept, so assertions compare short names such as "RINGTONE_SET".
        broadcasts.add(intent.getAction().replace("com.valvotia.blackpinksong.SetRingtoneService.", ""));
      }
    }, filter);
  }

  @Test
  public void eachKindOfSoundIsCopiedRegisteredAndMadeTheDefault() throws IOException {
    select(1, 0);
    select(2, 1);
    select(3, 0);

    assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    // track1.wav is used twice, as ringtone and as alarm, so each kind must get its own copy in
    // its own folder.
    assertSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "track1.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
    assertSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "track2.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    assertSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "track1.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
  }

  @Test
  public void unreachableWebTrackReportsAnError() {
    // Item 2 is the web track; no copy is made, so no notification default is set.
    select(2, 2);

    assertEquals(List.of("ERROR"), broadcasts);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void writeSettingsScreenIsAskedAndTheRequestResumesOnlyWithThePermission() {
    setCanWriteSettings(false);
    select(2, 1);
    assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
    confirm();
    ShadowActivity activity = shadowOf(screen);
    // peek leaves the started intent queued and only checks that the settings screen opened for
    // this package.
    Intent settings = activity.peekNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:com.valvotia.blackpinksong", settings.getDataString());

    setCanWriteSettings(true);
    // The result code is 0, yet the request resumes, so the outcome hangs on the write-settings
    // check and not on the code.
    activity.receiveResult(settings, 0, null);
    AppHost.pump();
    assertEquals(List.of("RINGTONE_SET"), broadcasts);

    // Returning without the permission drops the request, so a later grant does not resume it
    setCanWriteSettings(false);
    select(3, 0);
    confirm();
    settings = activity.getNextStartedActivityForResult().intent;
    activity.receiveResult(settings, 0, null);
    setCanWriteSettings(true);
    // A second result after the grant must not revive the request that was dropped.
    activity.receiveResult(settings, 0, null);
    AppHost.pump();
    assertEquals(List.of("RINGTONE_SET"), broadcasts);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void storagePermissionIsExplainedRequestedAndFinishesTheSameKindOfSound() {
    // Denying storage with the rationale flag set makes the screen explain before it asks.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    select(3, 1);
    assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
    confirm();
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    // The request code equals the menu group, here 3 for alarm, so the result can finish the same
    // kind of sound.
    assertEquals(3, request.requestCode);

    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    AppHost.pump();
    assertEquals(List.of("RINGTONE_SET"), broadcasts);
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);

    // Without the rationale the system is asked at once; a refusal sets nothing
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
    select(1, 0);
    request = shadowOf(screen).getLastRequestedPermission();
    // Ringtone was chosen as group 1, so the code is 1; the denial below adds no broadcast.
    assertEquals(1, request.requestCode);
    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    AppHost.pump();
    assertEquals(List.of("RINGTONE_SET"), broadcasts);
  }

  @Test
  public void refusalsNameTheReason() {
    select(1, 3);
    assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

    // With no phone radio, setting a ringtone is refused with its own message.
    shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    select(1, 0);
    assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

    // With storage removed, notification is refused by name; none of the three refusals
    // broadcasts.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    select(2, 0);
    assertEquals("No external storage: unable to set the notification sound", ShadowToast.getTextOfLatestToast());
    assertEquals(List.of(), broadcasts);
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    select(4, 2);

    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // The message carries the track's stream URL after a "Listening to " prefix; the assertion
    // message prints the whole text on failure.
    assertTrue(text, text.startsWith("Listening to ") && text.endsWith(" http://localhost:18089/audio/track3.mp3"));
  }

  /**
   * Checks that the default for type points to a media row with the expected name and folder, with
   * exactly one kind flag set, and with the same bytes as the bundled asset. For an alarm,
   * IS_ALARM must be 1 and IS_RINGTONE and IS_NOTIFICATION 0.
   */
  private void assertSound(int type, String folder, String name, String kind) throws IOException {
    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
    try (Cursor row = screen.getContentResolver().query(sound, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals(name, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
      assertEquals(folder, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
      for (String column : kinds) {
        assertEquals(column, column.equals(kind) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(column)));
      }
    }
    try (InputStream copy = screen.getContentResolver().openInputStream(sound);
        InputStream track = screen.getAssets().open("Audio480047/playlist_910674_495624_480047/" + name)) {
      assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
    }
  }

  private void setCanWriteSettings(boolean allowed) {
    // MODE_ERRORED denies the write-settings op for this app's uid and package; MODE_ALLOWED
    // grants it.
    shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    AppHost.pump();
  }

  private String dialogMessage() {
    // Reads the text of the standard message view of the latest dialog.
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
  }

  private void select(int group, int track) {
    // The item id selects the track and the group id selects the action, as the tests above use
    // them.
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.onContextItemSelected(item);
    AppHost.pump();
  }
}
