/*
 * Checks the context menu actions on playlist rows: setting a track as ringtone, notification or
 * alarm sound, and sharing it. select() hands the activity a menu item whose group chooses the
 * action (1 ringtone, 2 notification, 3 alarm, 4 share, 12 download later) and whose id is the
 * row. Results are read back through RingtoneManager's default for each type and through the media
 * store's audio rows, each listed with its folder and kind flags. The tests walk the storage
 * permission request, its rationale dialog and the write settings screen, and use a local
 * WebServer for the remote track, whose file must be downloaded before it can be set.
 */
package com.ixnerio.pavdharia;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View.MeasureSpec;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** A track set as ringtone, notification or alarm sound, and shared. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
  /**
   * The storage permission each sound action needs; requests for it use the action's group as the
   * request code, 2 for notification and 3 for alarm.
   */
  private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
  private Host host;
  private Audio309325 activity;

  @Before
  public void start() {
    host = new Host();
    activity = Robolectric.buildActivity(Audio309325.class).setup().get();
    host.run();
  }

  /** Picks a context menu entry as the menu hands it over: the group and the row. */
  private void select(int group, int row) {
    // The item id carries the row, so select(3, 1) asks for row 1 as the alarm sound.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
  }

  private void allowWriteSettings(boolean allowed) {
    // Sets the write settings app op for this app's uid and package; MODE_ERRORED stands for not
    // allowed.
    shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
        Process.myUid(), activity.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void click(int button) {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    // Only the main looper is idled here, not the Host, so intents started from the dialog wait
    // until a later host.run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Uri defaultSound(int type) {
    return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
  }

  private byte[] read(Uri sound) throws Exception {
    try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
      return in.readAllBytes();
    }
  }

  /** The media store's audio rows: each one's folder, then its ringtone, notification, alarm flags. */
  private String mediaStore() {
    StringBuilder rows = new StringBuilder();
    try (Cursor row = activity.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[] {
        Media.RELATIVE_PATH, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM}, null, null, null)) {
      while (row.moveToNext()) {
        rows.append(row.getString(0).replace("/", "")).append(':').append(row.getInt(1))
            .append(row.getInt(2)).append(row.getInt(3)).append(' ');
      }
    }
    return rows.toString();
  }

  @Test
  public void bundledTrackBecomesEachKindOfSound() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    byte[] tone = activity.getResources().openRawResource(R.raw.tone).readAllBytes();
    int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    String[] kinds = {"ringtone", "notification sound", "alarm sound"};
    // Row 0 is the bundled tone; group i + 1 picks the kind whose type and toast wording share
    // index i.
    for (int i = 0; i < 3; i++) {
      select(i + 1, 0);
      assertArrayEquals(tone, read(defaultSound(types[i])));
      assertEquals("Bundled tone is now the " + kinds[i], ShadowToast.getTextOfLatestToast());
    }
    // Each kind gets its own media store row in its own folder, flagged for that kind alone.
    assertEquals("Ringtones:100 Notifications:010 Alarms:001 ", mediaStore());
  }

  @Test
  public void withoutWriteSettingsTheSettingsScreenIsAskedFirst() throws Exception {
    shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    allowWriteSettings(false);
    ShadowActivity screen = shadowOf(activity);
    select(1, 0);
    // The positive button of the explanation dialog opens the system write settings screen for
    // this package.
    click(DialogInterface.BUTTON_POSITIVE);
    Intent asked = screen.getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
    assertEquals("package:com.ixnerio.pavdharia", asked.getDataString());
    // The settings screen answers RESULT_CANCELED whatever the user chose there.
    screen.receiveResult(asked, Activity.RESULT_CANCELED, null);
    // Returning while the permission is still denied sets nothing.
    assertEquals("", mediaStore());
    assertNull(defaultSound(TYPE_RINGTONE));

    select(1, 0);
    click(DialogInterface.BUTTON_POSITIVE);
    // Allowed before the result comes back, so the same cancelled answer now lets the ringtone be
    // set.
    allowWriteSettings(true);
    screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("Ringtones:100 ", mediaStore());
    assertTrue(read(defaultSound(TYPE_RINGTONE)).length > 0);
  }

  @Test
  public void storageRequestRefusedChangesNothing() {
    select(2, 0);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(2, request.requestCode);
    assertArrayEquals(STORAGE, request.requestedPermissions);
    // Request code 2 matches the notification group; a denial leaves both the media store and the
    // default untouched.
    activity.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("", mediaStore());
    assertNull(defaultSound(TYPE_NOTIFICATION));
  }

  @Test
  public void rationaleDeclinedAsksNothingAcceptedAsksForStorage() {
    // With a rationale due, the alarm action shows a dialog before asking anything.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
    select(3, 0);
    // Declining the dialog drops the pending action, so no request is made and the later grant
    // sets nothing.
    click(DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    // Nothing is pending any more, so a stray grant sets nothing.
    activity.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("", mediaStore());

    select(3, 0);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    activity.onRequestPermissionsResult(3, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
    // Accepting asks with request code 3, and the grant then sets track 0 as the alarm sound.
    assertEquals("Alarms:001 ", mediaStore());
  }

  /** The groups of the entries that a long press on the first row offers. */
  private String menuGroups() {
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // Laying the list out at 480 by 800 creates the row views that a long press needs.
    list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.getChildAt(0).createContextMenu(menu);
    // Groups are padded with spaces on both sides, so contains(" 1 ") matches only a whole group
    // number.
    StringBuilder groups = new StringBuilder(" ");
    for (int i = 0; i < menu.size(); i++) {
      groups.append(menu.getItem(i).getGroupId()).append(' ');
    }
    return groups.toString();
  }

  @Test
  public void ringtoneEntryNeedsAPhone() {
    assertTrue(menuGroups().contains(" 1 2 3 4 "));
    // With no phone, the ringtone entry, group 1, is left out of the menu while the others stay.
    shadowOf(activity.getSystemService(TelephonyManager.class))
        .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    String groups = menuGroups();
    assertTrue(groups.contains(" 2 3 4 "));
    assertFalse(groups.contains(" 1 "));
  }

  @Test
  public void shareSendsWhatIsPlaying() {
    // Sets metadata on the activity's own row 1 item, so the shared text includes album, artist
    // and year after the title and before the URI.
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    AudioItem song = playlist.getItem(1);
    song.album = "Dusk";
    song.artist = "The Band";
    song.year = "2001";
    select(4, 1);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("text/plain", sent.getType());
    assertEquals("Listening to Evening song (Dusk, The Band, 2001) "
        + "http://media.example.com/audio/evening.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void remoteTrackIsDownloadedBeforeItIsSet() throws Exception {
    byte[] song = "ID3 not really a song".getBytes("UTF-8");
    // Serves bytes at the path of track 1's URI, so setting the remote track as a sound must
    // download it first.
    try (WebServer server = new WebServer().serve("/audio/evening.mp3", 200, "audio/mpeg", song)) {
      shadowOf(activity.getApplication()).grantPermissions(STORAGE);
      select(3, 1);
      // The sound is not set at once; the download runs apart from the main looper.
      assertNull(defaultSound(TYPE_ALARM));
      long end = System.currentTimeMillis() + 10000;
      // Polls for up to ten seconds, running the Host every 20 ms so started intents and main
      // looper callbacks are handled as the download completes.
      while (defaultSound(TYPE_ALARM) == null && System.currentTimeMillis() < end) {
        Thread.sleep(20);
        host.run();
      }
      assertArrayEquals(song, read(defaultSound(TYPE_ALARM)));
      assertEquals("Evening song is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }
  }

  @Test
  public void aSoundWhoseDownloadFailedIsNotSetLater() throws Exception {
    // No path is served at first, so the download for the alarm fails and a toast reports it.
    try (WebServer server = new WebServer()) {
      shadowOf(activity.getApplication()).grantPermissions(STORAGE);
      select(3, 1);
      host.run();
      CacheTest.await(() -> "Could not download Evening song".equals(ShadowToast.getTextOfLatestToast()));
      server.serve("/audio/evening.mp3", 200, "audio/mpeg", new byte[] {'I', 'D', '3'});
      // "Download later": the download comes in, and no sound waits for it.
      select(12, 1);
      host.run();
      AudioCacheService cache = host.service(AudioCacheService.class);
      CacheTest.await(() -> cache.getStatus(CacheTest.URI) == CacheItem.CacheStatus.DOWNLOADED);
      // The download later finishes, and the default alarm still stays unset, because the failed
      // request no longer waits for it.
      host.run();
      assertNull(defaultSound(TYPE_ALARM));
    }
  }
}
