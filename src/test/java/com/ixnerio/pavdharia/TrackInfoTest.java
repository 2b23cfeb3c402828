/*
 * Tests the track info flow of Audio309325: most tests start the activity, pick "Track info" from
 * a row's context menu, then idle the main looper until a non-progress dialog or a toast appears.
 * The cases are a bundled raw tone whose tags come from shadowed metadata, a remote file, a
 * Shoutcast stream whose 7.html status page the local WebServer serves, a bad status page,
 * recreation while dialogs are up, and TrackInfoLoader's error codes called directly. Each
 * WebServer is opened in try-with-resources, so the proxy properties it sets are cleared when the
 * test ends.
 */
package com.ixnerio.pavdharia;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Track info, and its state across rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Returns the controller rather than the activity, so a test can recreate the screen later.
   */
  private static ActivityController<Audio309325> start() {
    Host host = new Host();
    ActivityController<Audio309325> controller = Robolectric.buildActivity(Audio309325.class).setup();
    host.run();
    return controller;
  }

  /** The context menu's "Track info" on a row. */
  private static void trackInfo(Audio309325 activity, int row) {
    // The item's id carries the row index; the group id is set before the item is passed to the
    // activity's handler.
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
  }

  /**
   * Polls for up to ten seconds. The condition is checked before each pass, so a result that is
   * already there returns at once. Otherwise each pass asserts that time is left, idles the main
   * looper so posted callbacks run, and sleeps 10 ms.
   */
  private static void await(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** The info dialog, once it shows. */
  private static Dialog infoDialog() throws InterruptedException {
    // The progress dialog shows first, so the wait ends only when the latest shown dialog is of
    // another kind.
    await(() -> ShadowDialog.getLatestDialog().isShowing()
        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // Returns null for a hidden field, so tests check for a missing tag with assertNull.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void bundledTrackShowsItsTags() throws Exception {
    // Metadata added under this android.resource URI for raw/tone is what the shadowed retriever
    // returns when that URI is its data source.
    DataSource tone = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
        Uri.parse("android.resource://com.ixnerio.pavdharia/raw/tone"));
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ARTIST, "Tone Maker");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(tone, METADATA_KEY_YEAR, "2024");
    Audio309325 activity = start().get();
    trackInfo(activity, 0);
    Dialog progress = ShadowDialog.getLatestDialog();
    // The progress dialog is already up when the handler returns, before the lookup ends.
    assertTrue(progress instanceof ProgressDialog && progress.isShowing());

    Dialog info = infoDialog();
    assertFalse(progress.isShowing());
    // By the time the info dialog shows, the progress dialog has closed and pendingItem is
    // cleared.
    assertNull(activity.pendingItem);
    assertEquals("Bundled tone", text(info, R.id.track_info_title));
    assertEquals("Artist: Tone Maker", text(info, R.id.track_info_artist));
    assertEquals("Album: Tones", text(info, R.id.track_info_album));
    assertEquals("Year: 2024", text(info, R.id.track_info_year));
    assertEquals("A short tone that ships with the app", text(info, R.id.track_info_description));
  }

  @Test
  public void remoteFileNotDownloadedShowsItsOwnTitleAndDescription() throws Exception {
    Audio309325 activity = start().get();
    trackInfo(activity, 1);
    Dialog info = infoDialog();
    assertEquals("Evening song", text(info, R.id.track_info_title));
    assertEquals("A song on a web server", text(info, R.id.track_info_description));
    assertNull(text(info, R.id.track_info_artist));
  }

  @Test
  public void shoutcastStreamNamesTheSongPlayingNow() throws Exception {
    // The body has seven comma-separated fields, and the dialog shows the seventh, "Artist -
    // Song", after "Now playing: ".
    try (WebServer server = new WebServer().serve("/7.html", "text/html",
        "<html><body>1,1,5,100,1,128,Artist - Song</body></html>")) {
      Audio309325 activity = start().get();
      trackInfo(activity, 2);
      Dialog info = infoDialog();
      assertEquals("Live radio", text(info, R.id.track_info_title));
      assertEquals("Now playing: Artist - Song", text(info, R.id.track_info_shoutcast));
    }
  }

  @Test
  public void badStatusPageIsKeptAndToasted() throws Exception {
    String page = "<html><body>Server offline</body></html>";
    try (WebServer server = new WebServer().serve("/7.html", "text/html", page)) {
      Audio309325 activity = start().get();
      trackInfo(activity, 2);
      Dialog progress = ShadowDialog.getLatestDialog();
      // No info dialog follows a bad page, so the wait is on the toast text instead.
      await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
      assertEquals(page, activity.lastBadHtml);
      assertFalse(progress.isShowing());
      // Same object: no dialog was shown after the progress dialog.
      assertSame(progress, ShadowDialog.getLatestDialog());
    }
  }

  @Test
  public void recreatedScreenShowsTheDialogsAgain() throws Exception {
    ActivityController<Audio309325> controller = start();
    trackInfo(controller.get(), 1);
    // Recreated while the progress dialog is up: the new screen shows it and restarts the lookup,
    // the old one's lookup never runs.
    controller.recreate();
    Dialog info = infoDialog();
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    // Three dialogs were shown in all: the first screen's progress dialog, the one the recreated
    // screen shows, now hidden, and a single info dialog.
    assertEquals(3, shown.size());
    assertTrue(shown.get(1) instanceof ProgressDialog && !shown.get(1).isShowing());

    controller.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    Dialog restored = ShadowDialog.getLatestDialog();
    // A second recreation while the info dialog is up shows a new dialog object with the same
    // title and description.
    assertNotSame(info, restored);
    assertTrue(restored.isShowing());
    assertEquals("Evening song", text(restored, R.id.track_info_title));
    assertEquals("A song on a web server", text(restored, R.id.track_info_description));
  }

  /** A 7.html page not in the form is error -1 with the page; one that can't be read another. */
  @Test
  public void statusPageErrors() throws Exception {
    // The first page lacks the html body wrapper and the second has only six fields. The loop runs
    // once more, with i equal to pages.length, to serve a 404 with an empty body.
    String[] pages = {"1,1,5,100,1,128,Artist - Song", "<html><body>1,1,5,100,1,128</body></html>"};
    try (WebServer server = new WebServer()) {
      for (int i = 0; i <= pages.length; i++) {
        if (i < pages.length) {
          server.serve("/7.html", "text/html", pages[i]);
        } else {
          server.serve("/7.html", 404, "text/html", new byte[0]);
        }
        // Arrays let the anonymous listener and the lambdas store results the loop reads
        // afterwards.
        Object[] error = new Object[2];
        boolean[] failed = new boolean[1];
        // Through the proxy properties WebServer sets, the request for radio.example.com reaches
        // the local server, which answers on /7.html.
        new TrackInfoLoader(new TrackInfoLoader.TrackLoadListener() {
          @Override
          public void onTrackResolved(ResolvedTrack track) {
            fail("resolved " + track.title);
          }

          @Override
          public void onError(String message, int errorCode) {
            error[0] = message;
            error[1] = errorCode;
          }
        }, () -> failed[0] = true).execute("http://radio.example.com:8000/");
        // Waits for the loader's second callback, which sets failed[0]; onError has run by then in
        // every case the loop checks.
        await(() -> failed[0]);
        if (i < pages.length) {
          assertEquals(pages[i], error[0]);
          assertEquals(-1, error[1]);
        } else {
          // Only the range is checked: a page that can't be read gives a code below -1.
          assertTrue((Integer) error[1] < -1);
        }
      }
    }
  }
}
