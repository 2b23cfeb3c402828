package com.ixnerio.pavdharia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

/**
 * The base screen: sets the content before the subclass looks its views up, and shows the title in
 * the action bar.
 */
public abstract class AndromoActivity extends Activity {

  /** Tells the app's theme by name. */
  public static class ThemeHelper {
    /** True when the app's theme name holds the given name, ignoring case. */
    public boolean isTheme(Context context, String name) {
      // A theme id of 0 means the app sets no theme; looking up entry name 0 would throw, so the
      // check comes first.
      int theme = context.getApplicationInfo().theme;
      return theme != 0 && context.getResources().getResourceEntryName(theme)
          .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs right after super.onCreate, so the views exist before the action bar is set up and
    // before the subclass looks them up.
    setContentView();

    ActionBar bar = getActionBar();
    // A theme without an action bar gives null here.
    if (bar != null) {
      if (isToolbarEnabled()) {
        // Up is shown only on a detail screen whose parent can be reached.
        bar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
      } else {
        bar.hide();
      }
    }
  }

  protected void setToolbarTitle(int titleId) {
    setTitle(titleId);
  }

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();
}
