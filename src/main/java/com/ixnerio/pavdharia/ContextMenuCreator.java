package com.ixnerio.pavdharia;

import android.view.ContextMenu;

/**
 * Fills the context menu of a row of a list.
 */
public interface ContextMenuCreator {
	/**
	 * Adds the entries for the row at position to menu.
	 */
	void onCreateItemContextMenu(ContextMenu menu, int position);
}
