/*
 * Shows TrackMeta playlists as grid cards with the name, a song count and a 220 by 220
 * center-cropped cover loaded through Picasso. Tapping the card or the cover opens the playlist's
 * song list in MainActivity. RecyclerView's create and bind callbacks hand off to
 * createColumnViewHolder and bindColumnViewHolder. Each holder bound to a non-null entry is marked
 * non-recyclable, so it keeps the listeners tied to its position.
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

/**
 * Grid adapter for TrackMeta entries shown as playlist cards, with name, song count and cover.
 */
public class PlaylistColumnAdapter extends RecyclerView.Adapter {
    int selectedPosition = -1;

    private MainActivity activity;
    /**
     * Held by reference from the constructor; a null list gives a count of zero.
     */
    List<TrackMeta> playlists;

    public PlaylistColumnAdapter(MainActivity activity, List<TrackMeta> rows) {
        this.activity = activity;
        this.playlists = rows;
    }

    public static class ColumnViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        public ColumnViewHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            albumsView = (TextView) v.findViewById(R.id.albums);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    public ColumnViewHolder createColumnViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_col, parent, false);
        return new ColumnViewHolder(v, viewType);
    }

    public void bindColumnViewHolder(final ColumnViewHolder holder, final int position) {
        final TrackMeta playlist = playlists.get(position);
        // A null entry leaves the card with its inflated defaults and no click listeners.
        if (playlist != null) {
            holder.titleView.setText(playlist.getName());
            // Only a count of exactly 1 is singular, so 0 reads "0 songs".
            if (playlist.getSongCount() == 1)
                holder.albumsView.setText(playlist.getSongCount() + " song");
            else
                holder.albumsView.setText(playlist.getSongCount() + " songs");

            // A non-empty cover path is loaded as a local file URI, and the default artwork covers
            // the placeholder, error and missing-path cases.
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
                // The default artwork also goes through Picasso, so it gets the same resize and
                // crop as a loaded cover.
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

            // The cover gets its own listener, so a tap on the image opens the playlist the same
            // way as a tap on the card.
            holder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylist(position);
                }
            });

            // Keeps RecyclerView from handing this holder to another position, so the position
            // captured by both listeners stays the one shown.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 always gets type 0. Every other position gets a fresh random type from 1 to 3
        // on each call, since nextInt(3) yields 0 to 2. All types inflate the same layout.
        if (position == 0) {
            return 0;
        }
        return new Random().nextInt(3) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createColumnViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindColumnViewHolder((ColumnViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return (playlists != null ? playlists.size() : 0);
    }

    /**
     * Passes type, name, id and cover path straight through to openSongList in that
     * order.
     */
    private void openPlaylist(int position) {
        // The entry is looked up again at click time, so it reflects the list's contents then, not
        // at bind.
        activity.openSongList(playlists.get(position).getType(), playlists.get(position).getName(), playlists.get(position).getId(), playlists.get(position).getCoverPath());
    }

}
