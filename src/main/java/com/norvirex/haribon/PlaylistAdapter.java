/*
 * ListView adapter that reads its rows straight from a Playlist, using the platform's two-line
 * item layout; setPlaylist swaps the source and refreshes the list.
 */
package com.norvirex.haribon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track: the title, and under it the description. The current track's row also
 * shows the player state.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows an empty list, so getView is never asked for a row in that case.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids don't stay the same across a new playlist.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one; every row has the same layout, so any
        // recycled view fits.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        AudioItem item = playlist.getItem(position);
        String description = item.getDescription() != null ? item.getDescription() : "";
        if (playlist.isCurrentIndex(position)) {
            // Example: the current row, in state Playing with description Live, reads Playing ·
            // Live; with no description it reads just Playing.
            description = description.length() > 0 ? playlist.getState().name() + " · " + description : playlist.getState().name();
        }
        ((TextView)row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView)row.findViewById(android.R.id.text2)).setText(description);
        return row;
    }
}
