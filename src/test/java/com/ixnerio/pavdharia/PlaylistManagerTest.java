package com.ixnerio.pavdharia;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Weekly</title>"
      + "<item><title>Episode 1</title><description>The first</description>"
      + "<enclosure url=\"http://podcast.example.com/ep1.mp3\" type=\"audio/mpeg\"/></item>"
      + "<item><title>Episode 2</title><description>The second</description>"
      + "<enclosure url=\"http://podcast.example.com/ep2.mp3\" type=\"audio/mpeg\"/></item>"
      + "</channel></rss>";

  @Test
  public void firstStartExpandsTheFeedIntoEpisodes() throws Exception {
    try (WebServer server = new WebServer().serve("/feed.rss", "application/rss+xml", FEED)) {
      Host host = new Host();
      Audio309325 activity = Robolectric.buildActivity(Audio309325.class).setup().get();
      host.run();
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      assertEquals(5, list.getAdapter().getItemCount());
      assertEquals(PlaylistStatus.SAVED, Audio309325_PlaylistManager.readStatus(activity));
    }
  }
}
