/*
 * Adapts a Playlist to a RecyclerView, building each row from rowLayout. Each holder remembers the
 * position it was last bound to and passes it to the selection or context menu listener. A null
 * playlist shows no rows. setPlaylist swaps the list and redraws every row, so the activated
 * highlight follows the current index.
 */
package com.pelralor.lagu.lagu.persebaya;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title; the current track's row is activated.
 * A tap selects the track and a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface TrackSelectionListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackSelectionListener selectionListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param rowLayout The layout of a row, whose root is the title's TextView
     */
    public AudioListAdapter(Context context, TrackSelectionListener selectionListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectionListener = selectionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // The position is stored at bind time, so a tap reports the position the row was last
        // bound to.
        holder.position = position;
        // This is reached only while getItemCount is positive, so playlist is not null here.
        holder.title.setText(playlist.getItem(position).title);
        // Activation is set only on bind, so a new current index shows only after the adapter is
        // notified, for example through setPlaylist.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * A row, which passes its taps and context menu on with its position.
     */
    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        int position;

        TrackHolder(View row) {
            super(row);
            // The row layout's root must be a TextView, or this cast throws ClassCastException.
            title = (TextView) row;
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Neither listener is checked for null, so both passed to the constructor must be set
            // before rows are tapped or long-pressed.
            selectionListener.onTrackSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, position);
        }
    }
}
