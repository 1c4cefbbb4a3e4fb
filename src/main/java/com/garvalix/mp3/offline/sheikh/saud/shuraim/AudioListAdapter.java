/*
 * RecyclerView adapter that shows an audio screen's playlist, one row per track. It reads count,
 * items, the current index and the player state straight from the Playlist it holds. Playlist
 * changes only show after setPlaylist or another notify call. Taps and long presses report the
 * row's adapter position to the two listeners the activity supplies.
 */
package com.garvalix.mp3.offline.sheikh.saud.shuraim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: title and description of each track, and on the
 * current track a marker that follows the playlist's player state. A tap selects the row; a
 * long press opens the row's context menu, which the activity builds and handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_row_title);
            description = (TextView) row.findViewById(R.id.audio_row_description);
            state = (ImageView) row.findViewById(R.id.audio_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final OnItemSelectedListener itemSelectedListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemSelectedListener itemSelectedListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the new items and the current-track marker both appear.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs against a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition follows inserts and moves made since the bind. It is
                // RecyclerView.NO_POSITION (-1) while the row has no position, and the listener
                // gets that value unchanged.
                itemSelectedListener.onItemSelected(holder.getAdapterPosition());
            }
        });
        // The menu opens on the row's long press and its selection reaches the activity's
        // onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Every field is set on each bind, since holders are reused and would otherwise show an
        // older track's text.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description is hidden with GONE, so it takes no space in the row.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        int marker = 0;
        // Only the current track gets a marker. For example, with current index 2 and state
        // Paused, row 2 shows the pause icon and every other row shows none.
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playerState) {
                case Playing:
                    marker = android.R.drawable.ic_media_play;
                    break;
                case Paused:
                    marker = android.R.drawable.ic_media_pause;
                    break;
                case Preparing:
                    marker = android.R.drawable.ic_popup_sync;
                    break;
                // Any other player state leaves marker at 0, meaning no icon.
                default:
                    break;
            }
        }
        if (marker != 0) {
            holder.state.setImageResource(marker);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // The old icon of a reused row is cleared. INVISIBLE keeps the view's space, so the
            // text does not shift when the marker comes and goes.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }
}
