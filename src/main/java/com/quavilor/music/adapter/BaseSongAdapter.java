/*
 * Shared row adapter for song lists. It marks the row of the track now playing with a VU meter,
 * turns a row click into a new play queue, and serves a popup menu whose actions depend on
 * listType. Subclasses supply the row layout through buildViewHolder, and they set
 * selectedPosition before calling showPopupMenu, because every menu action reads that index.
 * Playing state comes from PlaybackController and the static PlayQueue list. A click writes to
 * both: it copies this adapter's list into PlayQueue.songs, resets the play time, duration and
 * buffer figures, and calls the SelectionListener with the clicked position.
 */
package com.quavilor.music.adapter;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.PlayerActivity;
import com.quavilor.music.R;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.util.ArrayList;
import java.util.List;

public class BaseSongAdapter extends RecyclerView.Adapter
{

    /**
     * Used for popup menus, playback state and menu actions. For listType 2 it must also be a
     * MainActivity, because the delete action casts it.
     */
    protected PlayerActivity activity;

    /**
     * Kept by reference, so removeItem also changes the list the caller passed in.
     */
    protected List<Track> songs;

    /**
     * -1 means no row has been picked. Every menu action does nothing while this is negative.
     */
    protected int selectedPosition = -1;

    /**
     * Each row click sends this handler one message whose what is the clicked position.
     * handleMessage here only passes it on to the default Handler handling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

        }
    };

    protected SelectionListener listener;

    /**
     * The shown code reads 0 as all songs, 1 favourites, 2 a playlist, 3 history, 4 the play queue
     * and 5 a search list.
     */
    protected int listType;

    public BaseSongAdapter(final PlayerActivity activity,
                                 final List<Track> songs, int listType, SelectionListener listener)
    {
        this.activity = activity;
        this.songs = songs;
        this.listener=listener;
        this.listType = listType;
    }

    @Override public SongViewHolder onCreateViewHolder(final ViewGroup parent,
                                                                               final int viewType)
    {
        return buildViewHolder(parent, viewType);
    }

    /**
     * Returns null here. TextSongAdapter and IconSongAdapter override it to inflate their own row
     * layouts.
     */
    public SongViewHolder buildViewHolder(final ViewGroup parent,
                                                                   final int viewType)
    {
        return null;
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
    {
        bindSongRow((SongViewHolder) holder, position);
    }

    public void bindSongRow(final SongViewHolder holder, final int position)
    {

        // The current index must lie in 0..size-1 of PlayQueue.songs before get is called. For
        // example, a queue of 3 with index 3 fails the size check, so the meter is hidden.
        if(PlayQueue.songs!=null && PlayQueue.songs.size()>PlaybackController.getCurrentIndex(activity) && PlaybackController.getCurrentIndex(activity)>=0){
            // A row counts as current when its file path equals that of the queue's current
            // track. getPath must not be null here.
            if(songs.get(position).getPath().equals(PlayQueue.songs.get(PlaybackController.getCurrentIndex(activity)).getPath())){
                // Outside the queue, any row with the playing path shows the meter. In the queue
                // (type 4) the same path can appear more than once, so the row's position must
                // also equal the current index.
                if(listType!=4) {
                    holder.vuMeter.setVisibility(View.VISIBLE);
                    // The visible meter animates while playing and is stopped while paused.
                    if(PlaybackController.isPlaying(activity)) {
                        holder.vuMeter.resume(true);
                    }else{
                        holder.vuMeter.stop(false);
                    }
                }else{
                    if(position==PlaybackController.getCurrentIndex(activity)) {
                        holder.vuMeter.setVisibility(View.VISIBLE);
                        if(PlaybackController.isPlaying(activity)) {
                            holder.vuMeter.resume(true);
                        }else{
                            holder.vuMeter.stop(false);
                        }
                    }else{
                        holder.vuMeter.setVisibility(View.INVISIBLE);
                        holder.vuMeter.stop(false);
                    }
                }
            }else{
                holder.vuMeter.setVisibility(View.INVISIBLE);
                holder.vuMeter.stop(false);
            }
        }else{
            holder.vuMeter.setVisibility(View.INVISIBLE);
            holder.vuMeter.stop(false);
        }

        // The listener keeps the position it was bound with, so it stays correct only while rows
        // are not shifted without a rebind.
        holder.cardView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(final View view)
            {

                if(PlayQueue.songs != null && PlayQueue.songs.size()>PlaybackController.getCurrentIndex(activity) && PlaybackController.getCurrentIndex(activity)>=0){

                    if(songs.get(position).getPath().equals(PlayQueue.songs.get(PlaybackController.getCurrentIndex(activity)).getPath())) {

                        // Clicking the current track while it plays changes nothing except the
                        // message sent below. While paused, the click restarts playback from this
                        // list.
                        if(!PlaybackController.isPlaying(activity)) {
                            PlaybackController.setCurrentIndex(activity, position);
                            PlaybackController.setPlaying(activity, true);
                            PlayQueue.playTime = 0;
                            PlayQueue.duration = 0;
                            PlayQueue.bufferedPercent = 0;

                            // The copy is taken before clear, so if songs and PlayQueue.songs are
                            // one list its tracks survive the clear.
                            List<Track> track=new ArrayList<>();
                            track.addAll(songs);
                            PlayQueue.songs.clear();
                            PlayQueue.songs.addAll(track);
                            listener.onSelect(position);
                        }
                    }else{
                        // A different track was clicked. The queue becomes this list, so the new
                        // current index lines up with the clicked position.
                        PlaybackController.setCurrentIndex(activity, position);
                        PlaybackController.setPlaying(activity, true);

                        List<Track> track=new ArrayList<>();
                        track.addAll(songs);
                        PlayQueue.songs.clear();
                        PlayQueue.songs.addAll(track);
                        PlayQueue.playTime = 0;
                        PlayQueue.duration = 0;
                        PlayQueue.bufferedPercent = 0;

                        listener.onSelect(position);
                    }
                }else{
                    // No valid current index exists, so the click is handled the same way as
                    // choosing a different track.
                    PlaybackController.setCurrentIndex(activity, position);
                    PlaybackController.setPlaying(activity, true);

                    List<Track> track=new ArrayList<>();
                    track.addAll(songs);
                    PlayQueue.songs.clear();
                    PlayQueue.songs.addAll(track);
                    PlayQueue.playTime = 0;
                    PlayQueue.duration = 0;
                    PlayQueue.bufferedPercent = 0;

                    listener.onSelect(position);
                }
                // Sent on every click, including the one that changes nothing.
                Message msg=handler.obtainMessage();
                msg.what=position;
                handler.sendMessage(msg);
            }
        });
    }

    @Override public int getItemCount()
    {
        return songs.size();
    }


    /**
     * List.remove throws for a position outside the list. The whole list is redrawn afterwards.
     */
    public void removeItem(int position) {
        songs.remove(position);
        notifyDataSetChanged();
    }

    protected void showPopupMenu(View view) {

        PopupMenu popupMenu = new PopupMenu(activity, view);
        MenuInflater inflater = popupMenu.getMenuInflater();

        // The delete item differs per menu: the song menu (type 0), the queue menu (type 4), or
        // the remove menu for every other type.
        if (listType == 0) {
            inflater.inflate(R.menu.menu_song, popupMenu.getMenu());
        } else if (listType == 4) {
            inflater.inflate(R.menu.menu_song_remove_from_queue, popupMenu.getMenu());
         } else {
            inflater.inflate(R.menu.menu_song_remove, popupMenu.getMenu());
        }
        popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
        popupMenu.show();
    }

    /**
     * Reads selectedPosition when an item is clicked, not when the menu is built.
     */
    class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        public MenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean handled = false;

            switch (menuItem.getItemId()) {
                case R.id.action_song_add_to_playlist:
                    if (selectedPosition >= 0) {
                        activity.showPlaylistDialogForSong(songs.get(selectedPosition));
                    }
                    handled = true;
                    break;
                case R.id.action_song_add_to_queue:
                    if (selectedPosition >= 0) {
                        activity.addSong(songs.get(selectedPosition));
                    }
                    handled = true;
                    break;
                case R.id.action_song_ringtone_maker:
                    if (selectedPosition >= 0) {
                        PlayQueue.openSongEditor(activity,activity.ringtoneFlag,songs.get(selectedPosition));
                    }
                    handled = true;
                    break;
                case R.id.action_song_set_ringtone:
                    if (selectedPosition >= 0) {
                        activity.setRingtone(songs.get(selectedPosition));
                    }
                    handled = true;
                    break;
                // What delete does depends on listType: 0 deletes the file, 1 removes a favourite,
                // 2 removes a playlist entry, 3 removes a history entry and 4 the queue entry.
                // Other types do nothing but still mark the click as handled.
                case R.id.action_song_delete:
                    if (selectedPosition >= 0)
                    {
                        if (listType == 0) {
                            activity.confirmDeleteFile(BaseSongAdapter.this, songs.get(selectedPosition), selectedPosition);
                        } else if (listType == 1) {
                            activity.removeFavourite(songs.get(selectedPosition), selectedPosition);
                        } else if (listType == 2) {
                            // The playlist id is read from the activity at click time, so the
                            // activity must be a MainActivity here.
                            activity.removeFromPlaylist(((MainActivity)activity).selectedPlaylistId, songs.get(selectedPosition));
                        }else if (listType == 3) {
                            activity.removeFromHistory(songs.get(selectedPosition));
                        } else if (listType == 4) {
                            activity.removeFromQueue(songs.get(selectedPosition));
                        }
                    }
                    handled = true;
                    break;
                // Unknown ids return false, so the click is reported as not handled.
                default:
                    break;

            }
            return handled;
        }
    }

    /**
     * Each field is null when the inflated layout lacks its id. Icon rows check thumbView for
     * null, and only text rows fill indexView.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder
    {

        public TextView titleView;

        public TextView descriptionView;

        public View cardView;

        public ImageButton overflowButton;

        public VuMeterView vuMeter;

        public TextView indexView;

        public ImageView thumbView;

        public SongViewHolder(final View itemView, int type)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            cardView = itemView.findViewById(R.id.cardView);
            overflowButton = (ImageButton) itemView.findViewById(R.id.overflow);
            vuMeter=(VuMeterView) itemView.findViewById(R.id.vumeter);

            indexView = (TextView)itemView.findViewById(R.id.myTextViewIndex);
            thumbView = (ImageView) itemView.findViewById(R.id.thumb1);
        }

    }


}
