package com.ixnerio.pavdharia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad and leaves the layout
 * empty.
 */
public final class AdManager {
	private AdManager() {
	}

	public static void showContentAd(Activity activity, LinearLayout layout) {
	}
}
