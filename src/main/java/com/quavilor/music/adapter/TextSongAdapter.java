/*
 * Numbered song list without artwork, built on the shared adapter, which sets the playing meter
 * and handles row clicks. After that shared binding, it writes each row's title, artist and
 * 1-based index. It wires the overflow button to record the row as selectedPosition before opening
 * the shared popup menu.
 */
package com.quavilor.music.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilor.music.PlayerActivity;
import com.quavilor.music.R;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;

import java.util.List;

public class TextSongAdapter extends BaseSongAdapter
{

    public TextSongAdapter(final PlayerActivity activity,
                           final List<Track> songs, int listType, SelectionListener listener)
    {
        super(activity, songs, listType, listener);
    }

    @Override public BaseSongAdapter.SongViewHolder buildViewHolder(final ViewGroup parent,
                                                                               final int viewType)

    {

        // viewType is ignored, so every row uses the item_song_row_text layout.
        View  itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row_text, parent, false);
        return new BaseSongAdapter.SongViewHolder(itemView, viewType);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindSongRow((BaseSongAdapter.SongViewHolder) holder, position);
    }

    @Override
    public void bindSongRow(final BaseSongAdapter.SongViewHolder holder, final int position)
    {
        super.bindSongRow(holder, position);

        final Track track = songs.get(position);

        if (track != null)
        {

            holder.titleView.setText(track.getName());
            holder.descriptionView.setText(track.getArtist());
            // Positions count from 0, so the first row shows "1".
            holder.indexView.setText(""+(position+1));

            holder.overflowButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View view)
                {
                    // Set before the menu opens because the shared menu actions read
                    // selectedPosition when an item is clicked.
                    selectedPosition = position;

                    showPopupMenu(view);
                }

            });
        }

        // Holders are not reused, so each keeps the listeners built with its own position.
        holder.setIsRecyclable(false);
    }

    @Override public int getItemCount()
    {
        // A null list gives zero rows.
        return songs != null ? songs.size() : 0;
    }

}
