/*
 * Shows each track of a Playlist as a row with its title, and shows the player's state name only
 * on the current row. A tap on a row calls TrackSelectedListener with the row's index, and a long
 * press calls TrackMenuBuilder with that index. Rows read the playlist each time they are bound,
 * so a new cursor or new tracks appear only after the rows are refreshed, as setPlaylist does. A
 * null playlist shows no rows.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist. A tap selects a track, a long press opens the track's context menu,
 * and the current row is marked with the player's state.
 */
public class AudioTrackAdapter extends RecyclerView.Adapter<AudioTrackAdapter.TrackViewHolder> {
    /**
     * The index passed is the playlist index, since each row is bound to the item at its own
     * position.
     */
    public interface TrackSelectedListener {
        void onTrackSelected(int itemIndex);
    }

    public interface TrackMenuBuilder {
        void buildTrackMenu(ContextMenu menu, int listIndex);
    }

    /**
     * Looks up the two text views once per inflated row, so each bind only sets their content.
     */
    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView stateView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            stateView = itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectedListener selectedListener;
    private final TrackMenuBuilder menuBuilder;
    /**
     * Package-visible, so it can be replaced without a refresh; getItemCount treats null as an
     * empty list.
     */
    Playlist playlist;

    public AudioTrackAdapter(Context context, TrackSelectedListener selectedListener,
            TrackMenuBuilder menuBuilder, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself; the parent is still
        // passed so the row's layout parameters apply.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // getItem gives null for an index outside the list, so the title falls back to empty text
        // instead of throwing.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item != null ? item.title : "");
        holder.stateView.setText(current ? playlist.playerState.name() : "");
        // Set on every bind, so a recycled row never keeps the mark of the row it showed before.
        holder.itemView.setActivated(current);
        // Both listeners are set again on every bind, so a recycled row reports the position it
        // was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedListener.onTrackSelected(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuBuilder.buildTrackMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }
}
