/*
 * Starts Audio309325 under Robolectric, lays out its track list at a fixed size, and prints the
 * title, each visible player control by content description, the current and total time, and each
 * laid-out row's title and description. It then checks the title and that the list holds one row
 * fewer than the bundled track title array.
 */
package com.ixnerio.pavdharia;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: opens Audio309325 and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void opensWithTitleControlsAndTracks() {
    // The Host is made before the activity is built, and run only after setup() has taken the
    // activity through its start-up lifecycle.
    Host host = new Host();
    ActivityController<Audio309325> controller = Robolectric.buildActivity(Audio309325.class).setup();
    host.run();
    Audio309325 activity = controller.get();
    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
    // An exact 480 by 1600 measure and layout makes the list bind rows for the items that fit,
    // which the row loop and the final count then read.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);

    System.out.println("Title: " + activity.getTitle());
    StringBuilder controls = new StringBuilder();
    for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop,
        R.id.next, R.id.indicator_repeat}) {
      View control = activity.findViewById(id);
      // Hidden controls are left out, so the line lists only what a user could see.
      if (control.getVisibility() == View.VISIBLE) {
        controls.append(" [").append(control.getContentDescription()).append(']');
      }
    }
    System.out.println("Controls:" + controls + "  "
        + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
        + ((TextView) activity.findViewById(R.id.time_total)).getText());
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
          + " - " + ((TextView) row.findViewById(R.id.item_description)).getText());
    }

    assertEquals("Audio Player", activity.getTitle().toString());
    String[] titles = activity.getResources().getStringArray(R.array.Audio309325_track_titles);
    // The feed can't be reached here, so it adds no episodes and the other tracks stand.
    assertEquals(titles.length - 1, list.getChildCount());
  }
}
