package com.ixnerio.pavdharia;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in activity_000_classes.
 */
public final class ActivityNames {
	private ActivityNames() {
	}

	/** The label of the activity at that index, or "" when there is none. */
	public static String getTitle(Context context, int activityIndex) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// A negative or too large index gives an empty title instead of an exception.
		if (activityIndex < 0 || activityIndex >= classes.length) {
			return "";
		}
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					new android.content.ComponentName(context.getPackageName(),
							context.getPackageName() + "." + classes[activityIndex]), 0);
			return info.loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			// An activity the package manager doesn't know falls back to its class name from the
			// array, which is relative to the app's package.
			return classes[activityIndex];
		}
	}
}
