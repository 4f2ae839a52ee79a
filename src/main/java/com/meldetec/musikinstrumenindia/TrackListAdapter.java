/*
 * Shows the rows of the playlist field, which may be null: it then has no rows and getItem gives
 * null. setPlaylist swaps the list and rebinds every row. Click and context-menu listeners are set
 * once per holder and read the holder's adapter position when they fire, so after rows move they
 * report the row's present position, not the one it was first bound at.
 */
package com.meldetec.musikinstrumenindia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: title, description and a mark on the current track.
 * A tap calls onTrackClick; a long press builds the activity's context menu through
 * onCreateTrackContextMenu, so the activity's onContextItemSelected receives its items.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int position);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	/**
	 * Layout inflated for each row; it must hold the row_title, row_description and row_current
	 * views that TrackHolder looks up.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem shown at that row, or null. */
	public Object getItem(int position) {
		return playlist == null ? null : playlist.get(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as zero rows, so onBindViewHolder, which reads the playlist
		// without a null check, is not reached until one is set.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The menuInfo is not passed on, so the row's position is all the listener gets to
				// tell which track was pressed.
				menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.get(position);
		// Both fields are set on every bind, even to empty text, so a recycled row never keeps the
		// previous row's title or description.
		holder.title.setText(item == null ? "" : item.title);
		holder.description.setText(item == null ? "" : item.description);
		// INVISIBLE rather than GONE keeps the mark's space, so a row's text does not shift when
		// it becomes or stops being the current track.
		holder.current.setVisibility(position == playlist.getCurrentIndex() ? View.VISIBLE : View.INVISIBLE);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final View current;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			current = row.findViewById(R.id.row_current);
		}
	}
}
