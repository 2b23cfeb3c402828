package com.ixnerio.pavdharia;

/**
 * Null-safe helpers for objects.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	/** True when both are null or a equals b. */
	public static boolean equal(Object a, Object b) {
		// Checks a first, so equals is never called on null.
		return a == null ? b == null : a.equals(b);
	}
}
