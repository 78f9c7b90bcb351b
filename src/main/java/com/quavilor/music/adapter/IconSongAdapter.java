/*
 * Song list with a thumbnail per row, built on the shared adapter, which draws the playing meter
 * and handles row clicks. After that shared binding, it sets the title, artist and artwork. For
 * listType 5 it highlights the first case-insensitive match of query in the title and hides the
 * overflow button. For other list types the overflow button opens the shared popup menu for that
 * row.
 */
package com.quavilor.music.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilor.music.PlayerActivity;
import com.quavilor.music.R;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;

public class IconSongAdapter extends BaseSongAdapter
{
    String query;

    /**
     * Built from the accent color with its alpha removed. For example, 0xFFFF4081 masked with
     * 0xFFFFFF gives "#FF4081".
     */
    String highlightColor;

    public IconSongAdapter(final PlayerActivity activity,
                                 final List<Track> songs, int listType, SelectionListener listener)
    {
        super(activity, songs, listType, listener);
        this.highlightColor = String.format("#%06X", (0xFFFFFF & activity.accentColor));
    }

    @Override public BaseSongAdapter.SongViewHolder buildViewHolder(final ViewGroup parent,
                                                                               final int viewType)
    {
        View  itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_row_icon, parent, false);
        return new BaseSongAdapter.SongViewHolder(itemView, viewType);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindSongRow((BaseSongAdapter.SongViewHolder) holder, position);
    }

    @Override
    public void bindSongRow(final BaseSongAdapter.SongViewHolder holder, final int position)
    {
        // The shared binding runs first so the playing meter is set before this row's text and
        // image.
        super.bindSongRow(holder, position);

        final Track track = songs.get(position);

        if (track != null)
        {
            if(listType!=5){
                holder.titleView.setText(track.getName());
            }else{
                // With a null or empty query, or no match, the plain name is shown.
                if (query != null && !query.equals("")) {
                    String name = track.getName();
                    String mainText = findMatch(name, query);
                    if (mainText != null && !mainText.equals("")) {
                        String highlightedText = null;
                        // Each exact occurrence of the matched text is held by a mark while the
                        // name is escaped, so markup in the name shows as text, then tagged.
                        String escapedName = TextUtils.htmlEncode(name.replace(mainText, "\uFFFF"));
                        String escapedMatch = TextUtils.htmlEncode(mainText);
                        if (highlightColor != null) {
                            // For name "Hello" and query "ELL", findMatch gives "ell", so the
                            // title becomes "H" + tagged "ell" + "o". Only text with the same case
                            // as the first match is tagged: "Aba" with query "a" tags the leading
                            // "A" but not the final "a".
                            highlightedText = escapedName.replace("\uFFFF", "<font color='" + highlightColor + "'>" + escapedMatch + "</font>");
                        } else {
                            highlightedText = escapedName.replace("\uFFFF", "<font color='red'>" + escapedMatch + "</font>");
                        }
                        holder.titleView.setText(Html.fromHtml(highlightedText));
                    } else {
                        holder.titleView.setText(name);
                    }
                } else {
                    holder.titleView.setText(track.getName());
                }
            }
            holder.descriptionView.setText(track.getArtist());

            if (holder.thumbView != null) {

                if (!track.isLocal()) {

                    // Remote artwork with a non-empty URL is fetched at 128x128. Otherwise the
                    // default song drawable is shown unscaled.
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
                    // With no path, a local track loads the default song drawable directly instead
                    // of building a file URI.
                    if (track.getArtworkUrl() == null || track.getArtworkUrl().equals("")) {
                        Picasso.with(activity)
                                .load(R.drawable.ic_default_song)
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .into(holder.thumbView);
                    } else {
                        Picasso.with(activity)
                                .load(Uri.parse("file://" + track.getArtworkUrl()))
                                .resize(220, 220)
                                .noFade()
                                .centerCrop()
                                .error(R.drawable.ic_default_song)
                                .placeholder(R.drawable.ic_default_song)
                                .into(holder.thumbView);
                    }
                }
            }

            // List type 5 rows have no overflow button, so no popup menu can open from them.
            if(listType!=5){
                holder.overflowButton.setVisibility(View.VISIBLE);
            }else{
                holder.overflowButton.setVisibility(View.GONE);
            }

            holder.overflowButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View view)
                {
                    // Stored before the menu opens because every menu action reads
                    // selectedPosition at click time.
                    selectedPosition = position;

                    showPopupMenu(view);
                }

            });

            // Holders are not reused, so each keeps the listeners built with its own position.
            holder.setIsRecyclable(false);
        }
    }


    @Override
    public int getItemViewType(int position) {

        // Row 0 gets view type 0 and every other row a random type from 1 to 3. buildViewHolder
        // inflates the same layout for each type.
        return position==0?0:new Random().nextInt(3)+1;
    }

    @Override public int getItemCount()
    {
        // A null list gives zero rows.
        return songs != null ? songs.size() : 0;
    }

    // returns the part of name that matches the query, ignoring case
    private String findMatch(String name, String match) {
        // Returns null when there is no match. Name and query are compared char by char, so the
        // index and the query's length hold for name itself.
        if (match == null || match.equals("")) return null;

        int index = -1;
        if (name != null && !name.equals("")) {
            // The loop stops at the first match, because it runs only while index is -1. The bound
            // stops the window from passing the end. For example, "Hello" with "LL" matches at i =
            // 2.
            for (int i = 0; index == -1 && i + match.length() <= name.length(); i++) {
                if (name.regionMatches(true, i, match, 0, match.length())) {
                    index = i;
                }
            }
        }

        // Returns the text as it appears in name, so "Hello" with "LL" gives "ll".
        return (index == -1 ? null : name.substring(index, index + match.length()));
    }
}
