/*
 * Shows a Playlist in a RecyclerView. getItemCount and onBindViewHolder read the current playlist.
 * Each TrackViewHolder turns a click or long press on its row into a call on the screen's
 * listeners, passing the row's adapter position. The playlist can be swapped at any time through
 * setPlaylist, which redraws every row, while the inflater, the listeners and the row layout stay
 * fixed from construction.
 */
package com.E.L.I.lab.dev3939.andapps051;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each, in the screen's row layout, whose TextViews title and
 * description show the item's title and description. A click on a row plays it through the
 * screen's OnTrackClickListener. A long press opens the row's context menu: the screen's
 * ItemMenuListener adds its items, then a downloadable track gets Download and play (group 11),
 * Download (group 12) and Delete download (group 19) items (item id = position) that the screen's
 * onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * The only state that changes after construction. It may be null, and the list is then empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, ItemMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Null when there is no playlist or no item at the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is reported as changed, because the old and new playlists may differ
        // anywhere.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist means RecyclerView never calls onBindViewHolder, which
        // reads the playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description is set to GONE, so the row keeps no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens rather than stored, so it stays right
            // after rows are inserted or removed.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items are added first, so they come before the download items in the
            // menu.
            menuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            // getItem gives null for a position with no item. Live streams never get download
            // items, even when they are marked downloadable.
            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                // The item id carries the row position, and the group picks the action.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
