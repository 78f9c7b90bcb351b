package com.quavilor.music.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Lists search results from one list of tracks; a track whose type is 4 shows as a header
 * row, and any other shows as a row with title, artist, thumbnail and a click action.
 */
public class SearchAdapter extends RecyclerView.Adapter
{
    String query;

    protected MainActivity activity;

    protected List<Track> songs;

    SelectionListener listener;

    String highlightColor;

    public SearchAdapter(final MainActivity activity,
                                 final List<Track> songs, SelectionListener listener)
    {
        this.activity = activity;
        this.songs = songs;

        // Masks off the alpha byte and prints the RGB part as six hex digits for an HTML font tag;
        // for example 0xFF3F51B5 becomes "#3F51B5".
        this.highlightColor = String.format("#%06X", (0xFFFFFF & activity.accentColor));
        this.listener=listener;
    }

    @Override public SearchViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                               final int viewType)
    {
        return buildViewHolder(parent, viewType);
    }

    public SearchViewHolder buildViewHolder(final ViewGroup parent,
                                                                   final int viewType)
    {
        View itemView = null;

        // View type 0 is the header layout, which getItemViewType returns for type 4.
        if(viewType == 0) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_header, parent, false);
       }else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_row, parent, false);
        }
        return new SearchViewHolder(itemView, viewType);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindRow((SearchViewHolder) holder, position);

    }

    public void bindRow(final SearchViewHolder holder, final int position)
    {

        // A null entry binds nothing, so the row keeps whatever the inflated layout shows.
        final Track track = songs.get(position);

        if (track != null)
        {

            // Header rows show only their name, with no highlight, artist, thumbnail or click
            // handler.
            if (track.getType() == 4) {

                holder.titleView.setText(track.getName());

            } else {

                if (query != null && !query.equals("")) {
                    String name = track.getName();
                    // findMatch ignores case, but replace matches exactly, so every occurrence of
                    // the text found at the first match is wrapped in a font tag.
                    String mainText = findMatch(name, query);
                    if (mainText != null && !mainText.equals("")) {
                        String highlightedText = null;
                        // The matches are held by a mark while the name is escaped, so markup
                        // characters in it show as text, then tagged.
                        String escapedName = TextUtils.htmlEncode(name.replace(mainText, "\uFFFF"));
                        String escapedMatch = TextUtils.htmlEncode(mainText);
                        if (highlightColor != null) {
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


                // show description if available
                if (track.getArtist() != null && !track.getArtist().equals(""))
                {
                    holder.descriptionView.setText(track.getArtist());
                    holder.descriptionView.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.descriptionView.setVisibility(View.GONE);
                }

                if (holder.thumbView != null) {
                    if (track.getArtworkUrl() == null || track.getArtworkUrl().equals("")) {
                        // Type 0 falls back to the song icon; every other type falls back
                        // to the album icon. Both branches load the same file URI, so only the
                        // placeholder and error image differ.
                        if (track.getType() == 0) {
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
                                    .error(R.drawable.ic_default_albulm)
                                    .placeholder(R.drawable.ic_default_albulm)
                                    .into(holder.thumbView);
                        }
                    } else {
                        if (track.getType() == 0) {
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
                                    .error(R.drawable.ic_default_albulm)
                                    .placeholder(R.drawable.ic_default_albulm)
                                    .into(holder.thumbView);
                        }
                    }
                }

                holder.cardView.setOnClickListener(new View.OnClickListener()
                {

                    @Override public void onClick(final View view)
                    {

                        // Type 0 replaces the whole play queue with just this track, sets it
                        // as index 0 and resets the queue, shuffle and repeat positions before
                        // telling the listener. Any other type opens a song list instead.
                        if (track.getType() == 0) {
                            PlaybackController.setCurrentIndex(activity, 0);
                            PlaybackController.setPlaying(activity, true);
                            PlayQueue.songs.clear();
                            PlayQueue.songs.add(track);
                            PlayQueue.playTime = 0;
                            PlayQueue.duration = 0;
                            PlayQueue.bufferedPercent = 0;

                            listener.onSelect(position);

                        }else {
                            openResult(position);
                        }

                    }
                });

            }
        }

        // Turned off so RecyclerView never reuses these holders, which keeps each row's click
        // listener and its captured position from being bound to another row.
        holder.setIsRecyclable(false);
    }

    @Override public int getItemCount()
    {
        return songs.size();
    }

    @Override
    public int getItemViewType(final int position) {

        // Needs a non-null track at every position, because getType is called without a
        // check.
        return (songs.get(position).getType()==4?0:1);
    }

    // returns the part of name that matches the query, ignoring case
    private String findMatch(String name, String match) {
        // Returns null for a null or empty query, or when there is no match. Name and query are
        // compared char by char, so the index and the query's length hold for name itself.
        if (match == null || match.equals("")) return null;

        int index = -1;
        if (name != null && !name.equals("")) {
            for (int i = 0; index == -1 && i + match.length() <= name.length(); i++) {
                if (name.regionMatches(true, i, match, 0, match.length())) {
                    index = i;
                }
            }
        }

        return (index == -1 ? null : name.substring(index, index + match.length()));
    }

    /**
     * Sets the query used by the next bind; rows already on screen keep their old highlight until
     * they are bound again.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder
    {

        public TextView titleView;

        public TextView descriptionView;

        public View cardView;

        public ImageView thumbView;

        public SearchViewHolder(final View itemView, int type)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            cardView = itemView.findViewById(R.id.cardView);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb1);

        }

    }

    /**
     * Maps the result type to a list type: 2 gives 0, 1 gives 1 and 3 gives 4. Any other value
     * keeps the default of 0.
     */
    private void openResult(int position) {

        int listType = 0;
        if (songs.get(position).getType() == 2) {
            listType = 0;
        } else if (songs.get(position).getType() == 1) {
            listType = 1;
        } else if (songs.get(position).getType() == 3){
            listType = 4;
        }
        activity.openSongList(listType, songs.get(position).getName(), songs.get(position).getId(), songs.get(position).getArtworkUrl());
    }
}
