package com.ixnerio.pavdharia;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The theme's colour for the attribute, or 0 when the theme has none. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// true resolves references, so an attribute pointing at a colour resource gives that
		// colour.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.data;
		}
		return 0;
	}
}
