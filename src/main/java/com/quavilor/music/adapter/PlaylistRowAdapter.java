/*
 * Lists TrackMeta playlists as rows with name, song count, an optional album count and a
 * Picasso-loaded cover. Tapping the row or its cover opens the entry's song list in MainActivity.
 * Whether the album count can show depends on the viewMode given at construction together with
 * each entry's type. Create and bind callbacks hand off to createRowViewHolder and
 * bindRowViewHolder, and bound holders are marked non-recyclable so their position-capturing
 * listeners stay matched.
 */
package com.quavilor.music.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.model.TrackMeta;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class PlaylistRowAdapter extends RecyclerView.Adapter {
    int selectedPosition = -1;

    private MainActivity activity;
    List<TrackMeta> playlists;
    /**
     * Fixed for the adapter's life; only 0 lets the album count show, and any other value hides
     * it.
     */
    private int viewMode;

    public PlaylistRowAdapter(MainActivity activity, List<TrackMeta> rows, int viewMode) {
        this.activity = activity;
        this.playlists = rows;
        this.viewMode = viewMode;
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView songsView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        public RowViewHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            albumsView = (TextView) v.findViewById(R.id.albums);
            songsView = (TextView) v.findViewById(R.id.songs);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    public RowViewHolder createRowViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_row, parent, false);
        return new RowViewHolder(v, viewType);
    }

    public void bindRowViewHolder(final RowViewHolder holder, final int position) {
        final TrackMeta playlist = playlists.get(position);
        if (playlist != null) {
            holder.titleView.setText(playlist.getName());
            // Exactly 1 gives "1 song"; 0 and anything above 1 take the plural.
            if (playlist.getSongCount() == 1)
                holder.songsView.setText(playlist.getSongCount() + " song");
            else
                holder.songsView.setText(playlist.getSongCount() + " songs");
            // Entries of type 0, 3 or 4 never show the album line, whatever the viewMode.
            if (playlist.getType() == 3 || playlist.getType() == 4 || playlist.getType() == 0) {
                holder.albumsView.setVisibility(View.GONE);
            } else {
                // For example, an entry of type 1 with 2 albums shows "2 albums" when viewMode is
                // 0 and no album line when viewMode is 1.
                if (viewMode == 0) {
                    holder.albumsView.setVisibility(View.VISIBLE);
                    // Only exactly 1 album is singular.
                    if (playlist.getAlbumCount() == 1)
                        holder.albumsView.setText(playlist.getAlbumCount() + " album");
                    else
                        holder.albumsView.setText(playlist.getAlbumCount() + " albums");
                } else {
                    holder.albumsView.setVisibility(View.GONE);
                }
            }

            if (playlist.getCoverPath() != null && !playlist.getCoverPath().equals("")) {
                Picasso
                        .with(activity)
                        .load(Uri.parse("file://" + playlist.getCoverPath()))
                        .resize(220, 220)
                        .noFade()
                        .centerCrop()
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .into(holder.coverView);
            } else {
                Picasso
                        .with(activity)
                        .load(R.drawable.ic_default_albulm)
                        .resize(220, 220)
                        .noFade()
                        .centerCrop()
                        .error(R.drawable.ic_default_albulm)
                        .placeholder(R.drawable.ic_default_albulm)
                        .into(holder.coverView);
            }
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist(position);
                }
            });

            // Tapping the cover opens the same song list as tapping the card.
            holder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist(position);
                }
            });

            // Prevents reuse of this holder for another position, so the position captured by the
            // listeners stays valid for the row shown.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0, and other positions get a random type from 1 to 3 on each call;
        // every type inflates the same row layout.
        if (position == 0) {
            return 0;
        }
        return new Random().nextInt(3) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRowViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRowViewHolder((RowViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (playlists != null ? playlists.size() : 0);
    }

    /**
     * Arguments are forwarded in order: type, name, id, cover path.
     */
    private void openPlaylist(int position) {
        // Each value is read from the list when the tap happens, using the position captured at
        // bind.
        activity.openSongList(playlists.get(position).getType(), playlists.get(position).getName(), playlists.get(position).getId(), playlists.get(position).getCoverPath());
    }

}
