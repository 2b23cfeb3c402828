package com.ixnerio.pavdharia;

/**
 * Receives a tap on a row of a list.
 */
public interface ItemClickListener {
	/**
	 * The row's adapter position, which can be RecyclerView.NO_POSITION (-1) during a layout
	 * change.
	 */
	void onItemClick(int position);
}
