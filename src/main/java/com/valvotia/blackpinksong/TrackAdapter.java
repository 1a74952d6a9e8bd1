/*
 * Binds each playlist item to a row holding a title and a description, with the current index
 * shown in bold. Row clicks and context-menu creation are passed to the listener and the callback
 * with the row's adapter position. setPlaylist swaps the list and redraws every row. A null
 * playlist shows no rows.
 */
package com.valvotia.blackpinksong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Shows the playlist's tracks, one row each
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface TrackAdapterListener {
		void onTrackClick(int index);
	}

	public interface TrackAdapterCallback {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/**
	 * Package-private, so other classes in the package can read the playlist the rows are bound
	 * to.
	 */
	Playlist playlist;
	private final LayoutInflater inflater;
	private final TrackAdapterListener listener;
	private final TrackAdapterCallback callback;

	public TrackAdapter(Context context, TrackAdapterListener listener, TrackAdapterCallback callback, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.callback = callback;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is replaced, so every row is rebound rather than a changed range.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as zero rows, so onBindViewHolder is never reached with it.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		// A null item binds both texts as empty rather than failing.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item != null ? item.title : "");
		holder.description.setText(item != null ? item.description : "");
		// The current track is shown in bold
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}

	final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		TrackViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			description = view.findViewById(R.id.track_row_description);
			// Each holder listens for its own row's clicks and context-menu requests.
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// With no listener, clicks are ignored.
			if (listener != null) {
				// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
				// removed; the value is passed on unchanged.
				listener.onTrackClick(getAdapterPosition());
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			// With no callback, the row builds no context menu entries.
			if (callback != null) {
				callback.onCreateTrackContextMenu(menu, getAdapterPosition());
			}
		}
	}
}
