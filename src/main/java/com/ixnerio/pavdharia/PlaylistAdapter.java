/*
 * Shows one row per playlist item with its title and description, tinting the current item's row,
 * and passes taps and long presses to the listener and menu creator with the row's adapter
 * position. The playlist may be null, which shows no rows.
 */
package com.ixnerio.pavdharia;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track: its title and description, the current track marked. A tap plays the row, a
 * long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuCreator menuCreator;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			ContextMenuCreator menuCreator, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuCreator = menuCreator;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, since the new list can differ in size, order and current item.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Colour 0 is transparent, which clears the mark from a recycled row.
		holder.itemView.setBackgroundColor(playlist.isCurrentIndex(position) ?
				ContextCompat.getColor(context, R.color.current_row) : 0);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.item_title);
			description = (TextView) view.findViewById(R.id.item_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at tap time, so it follows moves; it can be
			// RecyclerView.NO_POSITION while the row is being removed.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view,
				ContextMenu.ContextMenuInfo menuInfo) {
			// The same position rule as onClick applies to the menu.
			menuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
