/*
 * Binds a Playlist to RecyclerView rows. Each row shows an item's title, or its URI when there is
 * no title, plus its description, and the playlist's current index is highlighted. The adapter
 * keeps no copy of the items: it reads size, items and the current index from the Playlist
 * whenever a row is counted or bound. So after the playlist changes, setPlaylist or another notify
 * call is needed before the rows refresh. Taps and long presses are turned into adapter positions
 * and passed to the two optional listeners.
 */
package com.velnolix.murottal.ayman.suwayd.offline;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The list's rows: one per playlist item, with its title and description. The current item's row
 * is marked with a bold title on a tinted background.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    private static final int CURRENT_ROW_COLOR = 0x3380A0C0;

    /**
     * Told which row was tapped.
     */
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public, so it can be replaced directly, but doing that skips the notifyDataSetChanged that
     * setPlaylist makes.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ItemContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist (or another object for the same one) and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list instead of failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;
        // An item with a null or empty title is shown by its URI, and a missing item gives an
        // empty title.
        holder.titleView.setText(title != null && title.length() > 0 ? title : (item != null ? item.uri : ""));
        holder.descriptionView.setText(description);
        // GONE, rather than an empty text, lets the row collapse to the title alone.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Both styles are set on every bind, not only for the current row, because recycled views
        // keep whatever the last bind gave them.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
    }

    /**
     * A row's views; a tap selects it and a long press opens its context menu.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.audio_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.audio_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position now, which may differ from when it was
            // bound. NO_POSITION means the row is being removed or the data changed before layout,
            // so the tap is dropped.
            int position = getAdapterPosition();
            if (selectListener != null && position != RecyclerView.NO_POSITION) {
                selectListener.onItemSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Same position check as a tap; with no listener or no position the menu stays as the
            // system built it.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION) {
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
