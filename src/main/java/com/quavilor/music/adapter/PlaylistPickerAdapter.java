/*
 * Lists DownloadTask playlists as rows with name and song count, hides the album line, and loads
 * covers through Picasso. Tapping a row or its cover opens the song list in MainActivity with a
 * fixed type of 5. The adapter owns an EditPlaylistDialog; when that dialog is dismissed, the list
 * it was given is cleared and refilled from PlaylistDao, so the caller's list object is shared and
 * rewritten. Bound holders are marked non-recyclable, and their click listeners capture the
 * bind-time position.
 */
package com.quavilor.music.adapter;

import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.dialog.EditPlaylistDialog;
import com.quavilor.music.model.DownloadTask;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

/**
 * Picker listing DownloadTask entries as playlists: name, song count and cover, with id forwarded
 * as the third openSongList argument.
 */
public class PlaylistPickerAdapter extends RecyclerView.Adapter {
    int selectedPosition = -1;

    private MainActivity activity;
    /**
     * Must be a mutable list, since the dismiss handler clears and refills it in place.
     */
    List<DownloadTask> playlists;
    private PlaylistDao playlistRepository;
    EditPlaylistDialog playlistDialog;


    public PlaylistPickerAdapter(MainActivity activity, List<DownloadTask> rows) {
        this.activity = activity;
        this.playlists = rows;
        playlistRepository = PlaylistDao.getInstance(activity);
        // There is one dialog per adapter, and its dismiss handler reloads the list each time it
        // closes, whether or not anything changed.
        playlistDialog = new EditPlaylistDialog(activity);
        playlistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing before addAll replaces the contents instead of appending, so each
                // dismissal leaves exactly the rows PlaylistDao returns; notifyDataSetChanged then
                // rebinds every row.
                playlists.clear();
                playlists.addAll(playlistRepository.getAllPlaylists());
                notifyDataSetChanged();
            }
        });
    }


    public static class PickerViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView songsView;
        public TextView albumsView;
        public ImageView coverView;
        public View cardView;

        public PickerViewHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            songsView = (TextView) v.findViewById(R.id.songs);
            coverView = (ImageView) v.findViewById(R.id.myImageViewIcon);
            albumsView = (TextView) v.findViewById(R.id.albums);
            cardView = v.findViewById(R.id.cardView);
        }
    }

    public PickerViewHolder createPickerViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_playlist_row, parent, false);
        return new PickerViewHolder(v, viewType);
    }

    public void bindPickerViewHolder(final PickerViewHolder holder, final int position) {
        final DownloadTask playlist = playlists.get(position);
        if (playlist != null) {
            holder.titleView.setText(playlist.name);
            if (playlist.songCount == 1)
                holder.songsView.setText(playlist.songCount + " song");
            else
                holder.songsView.setText(playlist.songCount + " songs");
            // This picker never shows the album line, whatever the entry.
            holder.albumsView.setVisibility(View.GONE);

            // Cover loading runs only when the inflated row has an icon view.
            if (holder.coverView != null) {
                if (playlist.coverPath != null && !playlist.coverPath.equals("")) {
                    Picasso
                            .with(activity)
                            .load(Uri.parse("file://" + playlist.coverPath))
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
            }
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylistDetail(position);
                }
            });

            holder.coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPlaylistDetail(position);
                }
            });

            // Stops this holder from being reused for another position, which keeps the captured
            // position matched to the shown row.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0; other positions draw a new random type from 1 to 3 on each call,
        // and all types use the same row layout.
        if (position == 0) {
            return 0;
        }
        return new Random().nextInt(3) + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPickerViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPickerViewHolder((PickerViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return (playlists != null ? playlists.size() : 0);
    }

    private void openPlaylistDetail(int position) {
        // Type 5 is passed for every entry; name, id and cover path are read from the list at
        // click time.
        activity.openSongList(5, playlists.get(position).name, playlists.get(position).id, playlists.get(position).coverPath);
    }

}
