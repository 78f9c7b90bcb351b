/*
 * Shows tracks as rows with a checkbox, so the user can mark several at once. A row's box reads
 * its state from the Track on bind and writes it back on change. Because the flag lives on the
 * Track objects in the caller's list, the caller reads the selection from those same objects once
 * the CompletionListener fires. Tapping anywhere on the card toggles the box, which leads to the
 * same write and callback.
 */
package com.quavilor.music.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.PlayerActivity;
import com.quavilor.music.R;
import com.quavilor.music.listener.CompletionListener;
import com.quavilor.music.model.Track;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Checkbox list where each box reads and writes the track's checked flag, and the listener is told
 * after every change.
 */
public class CheckSongAdapter extends RecyclerView.Adapter
{

    protected PlayerActivity activity;

    protected List<Track> songs;

    /**
     * May be null; changes are then stored on the tracks without any callback.
     */
    private CompletionListener selectionListener;

    public CheckSongAdapter(final PlayerActivity activity,
                            final List<Track> songs, CompletionListener listener)
    {
        this.activity = activity;
        this.songs = songs;
        this.selectionListener = listener;
    }

    @Override public CheckViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                               final int viewType)
    {
        return buildViewHolder(parent, viewType);
    }

    /**
     * viewType is ignored, so every row uses the item_song_check layout.
     */
    public CheckViewHolder buildViewHolder(final ViewGroup parent,
                                                                   final int viewType)
    {
        View				itemView = null;


            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_check, parent, false);
            return new CheckViewHolder(itemView, viewType);

    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindCheckRow((CheckViewHolder) holder, position);
    }

    public void bindCheckRow(final CheckViewHolder holder, final int position)
    {

        // A null track skips all binding and listener setup for that row.
        final Track track = songs.get(position);

        if (track != null)
        {
            holder.titleView.setText(track.getName());
            holder.descriptionView.setText(track.getArtist());

            if (holder.thumbView != null)
            {

                if (!track.isLocal()) {

                    // A remote track with a non-empty artwork URL is fetched at 128x128. Otherwise
                    // the default song drawable is shown.
                    if (track.getArtworkUrl() != null && !track.getArtworkUrl().equals("")) {
                        Picasso.with(activity)
                                .load(track.getArtworkUrl())
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .resize(128, 128)
                                .into(holder.thumbView);
                    } else {
                        Picasso.with(activity).load(R.drawable.ic_default_song).into(holder.thumbView);
                    }
                } else {
                    if (track.getArtworkUrl() == null || track.getArtworkUrl().equals("")) {
                        Picasso.with(activity)
                                .load(Uri.parse("file://"+track.getArtworkUrl()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .into(holder.thumbView);
                    } else {
                        Picasso.with(activity)
                                .load(Uri.parse("file://"+track.getArtworkUrl()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .into(holder.thumbView);
                    }
                }
            }


            // The previous row's listener is removed first, so binding the stored state does not
            // write into that row's track.
            holder.checkBox.setOnCheckedChangeListener(null);
            // Restores the stored state. Because the listener was cleared just before, this does
            // not fire a callback.
            holder.checkBox.setChecked(track.isChecked());

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                    track.setChecked(isChecked);
                    if(selectionListener!=null){
                        selectionListener.onComplete();
                    }
                }
            });

            holder.cardView.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(final View view)
                {
                    // Reading the box rather than the track keeps the toggle in step with what the
                    // user sees.
                    boolean checked = holder.checkBox.isChecked();

                    // The change fires onCheckedChanged, which tells the listener.
                    holder.checkBox.setChecked(!checked);
                }
            });
        }

        // Reuse is allowed here, unlike the other adapters. This relies on the old listener being
        // removed before setChecked runs.
        holder.setIsRecyclable(true);
    }

    @Override public int getItemCount()
    {
        // songs must not be null, since size is called without a check.
        return songs.size();
    }

    public static class CheckViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * Each view field is null when item_song_check lacks its id, and thumbView is checked for
         * that before use.
         */
        public TextView titleView;

        public TextView descriptionView;

        public View cardView;

        public ImageView thumbView;

        public CheckBox checkBox;

        public CheckViewHolder(final View itemView, int type)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            cardView = itemView.findViewById(R.id.cardView);
            checkBox = (CheckBox) itemView.findViewById(R.id.myCheckBoxSelect);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb1);
        }

    }



}
