package com.ixnerio.pavdharia;

/**
 * Attribute sets of the app's custom views, in the order the views read them.
 */
public final class Attrs {
	private Attrs() {
	}

	public static final class Styleable {
		private Styleable() {
		}

		/** 0 the mode flags, 1 the height ratio, 2 the ancestor's id, 3 the width ratio. */
		public static final int[] AspectRatioImageView = {
			R.attr.aspectMode, R.attr.heightRatio, R.attr.limitAncestor, R.attr.widthRatio
		};
	}
}
