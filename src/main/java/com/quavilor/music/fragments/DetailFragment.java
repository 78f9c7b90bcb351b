/*
 * Shows the tracks of one album, artist, genre, composer or saved playlist, chosen by the "TYPE"
 * argument, with a cover, a track count and a total duration. onCreateView reads the arguments,
 * loads the playlist record for type 5, builds the views, draws the cover and starts loadSongs.
 * loadSongs queries on a thread-pool AsyncTask, then refills the shared items list in place, so
 * the adapter built in setupRecyclerView sees the new rows once refreshHandler calls
 * notifyDataSetChanged. The shuffle row copies items into PlayQueue, and the add-songs dialog
 * reloads the list when it closes.
 */
package com.quavilor.music.fragments;

import android.content.ContentUris;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.TextSongAdapter;
import com.quavilor.music.componentui.LoadingLayout;
import com.quavilor.music.dialog.AddSongsDialog;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.listener.RefreshListener;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Utils;
import com.squareup.picasso.Picasso;


import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DetailFragment extends Fragment implements View.OnClickListener{

	/**
	 * Static, so every instance shares it; each onCreate overwrites it with the hosting activity.
	 */
	private static MainActivity activity;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    public TextSongAdapter adapter;
	private AsyncTask<Void, Void, List<Track>> loadTask;

	private ImageView coverView;
	private TextView descriptionView;
	private TextView playAllView;
	private TextView headerTitleView;
	private TextView titleView;
	private RelativeLayout shuffleLayout;
	private LoadingLayout loadingLayout;
	
	private String title;
	private String thumb;
	private long itemId;
	private int type;
	public List<Track> items;
	private int viewType = 0;

	/**
	 * Set only when type is 5; for other types it stays null, and showAddSongsDialog passes it on
	 * as it is.
	 */
	private DownloadTask playlist;
	private PlaylistDao playlistStore;
	final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		playlistStore = PlaylistDao.getInstance(activity);
		// Runs before onCreateView, so the dialog exists before any click can open it; when it
		// refreshes, the track list is queried again.
		dialog = new AddSongsDialog(activity, new RefreshListener() {
			@Override
			public void onRefresh() {
				loadSongs();
			}
		});
	}
	
	/**
	 * A message with what == 0 refreshes the player and the other fragments; any other value
	 * broadcasts a pause first. The row-selection listener in setupRecyclerView only sends 0.
	 */
	Handler playbackHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
                activity.refreshPlayer();
                activity.refreshFragments();
			}else{
                PlayQueue.sendPauseBroadcast(activity);
                activity.refreshFragments();
			}
		};
	};
	/**
	 * Assigned in onCreate, not here.
	 */
	AddSongsDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        final Bundle extras    = getArguments();
		if(extras != null){
			title = extras.getString("TITLE");
			itemId  = extras.getLong("ID");
			type = extras.getInt("TYPE");
			thumb = extras.getString("THUMB");
		}else{
			title = "";
			itemId = -1;
			type = 0;
			thumb = "";
		}
		// Type 5 picks adapter view type 2 and must fetch the playlist here, because updateCover
		// reads playlist.coverPath for that type.
		if(type != 5){
			viewType = 0;
		}else{
			viewType = 2;
			playlist = playlistStore.findPlaylistById(itemId);
		}
		
		// initViews must run first: it creates coverView, used by updateCover, and items, the
		// adapter and loadingLayout, all used by loadSongs.
		initViews(rootView);
		updateCover();
		loadSongs();
		return rootView;
	}
	
	/**
	 * Types 0, 1, 3 and 4 share one case and load the "THUMB" path when it is non-empty; type 5
	 * reads the playlist's cover path, so playlist must be set before this runs.
	 */
	private void updateCover(){
		switch(type){
			case 0:
				case 1:
					case 3:
						case 4:
							if(thumb != null && ! thumb.equals("")){
								Picasso.with(activity).load(Uri.parse("file://" + thumb)).resize(220, 220).noFade().centerCrop().error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(coverView);
							}else{
								Picasso.with(activity).load(R.drawable.ic_default_albulm).resize(220, 220).noFade().centerCrop().error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(coverView);
							}
							break;
			case 5:
				if(playlist.coverPath != null){
					Picasso.with(activity).load(Uri.parse("file://" + playlist.coverPath)).resize(220, 220).noFade().centerCrop().error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(coverView);
				}else{
					Picasso.with(activity).load(R.drawable.ic_default_albulm).resize(220, 220).noFade().centerCrop().error(R.drawable.ic_default_albulm).placeholder(R.drawable.ic_default_albulm).into(coverView);
				}
				break;
			default:
				coverView.setImageResource(R.drawable.ic_default_albulm);
				break;
		}		
	}
	
    protected void initViews(View view) {
		view.findViewById(R.id.miImageButtonBack).setOnClickListener(this);
		view.findViewById(R.id.myButtonAction).setOnClickListener(this);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		headerTitleView =  (TextView) view.findViewById(R.id.myTextViewTitle);
		descriptionView = (TextView) view.findViewById(R.id.tv_des);
		playAllView = (TextView) view.findViewById(R.id.myTextViewPlayAll);
		// The zero stays until a load finds at least one track.
		playAllView.setText("Play all (" + "0" + ")");
		coverView = (ImageView) view.findViewById(R.id.myImageViewIcon);
		shuffleLayout = (RelativeLayout) view.findViewById(R.id.myLayoutShufle);
		shuffleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(items != null && items.size() > 0){
					int randomIndex = 0;
					if(items.size() == 1){
						randomIndex = 0;
					}else{
						// With more than one track a random start index comes from Utils (never 0); a
						// single track always starts at 0.
						randomIndex = Utils.randomIndexExcluding( 0, items.size());
					}
					PlaybackController.setCurrentIndex(activity, randomIndex);
					PlaybackController.setShuffle(activity, true);
					// The position, buffer and duration counters are zeroed before the queue is
					// replaced.
					PlayQueue.playTime = 0;
					PlayQueue.bufferedPercent = 0;
					PlayQueue.duration = 0;
					// The tracks go through a fresh copy, so PlayQueue.songs holds its own list
					// and is never the same object as items, which later loads clear and refill.
					List<Track> list = new ArrayList<>();
					list.addAll(items);
					PlayQueue.songs.clear();
					PlayQueue.songs.addAll(list);
					activity.refreshPlayer();
					activity.scheduleExpandPanel();
				}
			}
		});

		titleView.setText(title);
		headerTitleView.setText(title);
		// Disabled until showSongs finds at least one track.
		shuffleLayout.setEnabled(false);

        // Created before setupRecyclerView, which hands this exact list to the adapter; later code
        // must clear and refill it rather than assign a new list.
        items = new ArrayList<>();
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        setupRecyclerView();
		loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
		// Hidden first; loadSongs shows it again in onPreExecute. Tapping it starts a new load.
		hideLoading();
		loadingLayout.setOnclick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadSongs();
			}
		});
    }
    
    private void setupRecyclerView() {
        adapter = new TextSongAdapter(activity, items, viewType, new SelectionListener() {
			@Override
			public void onSelect(int position) {
				Message msg = playbackHandler.obtainMessage();
				msg.what = 0;
				playbackHandler.sendMessage(msg);
			}
		});
        recyclerView.setAdapter(adapter);
    }
    
    public void loadSongs() {
		// Each call starts a new task without cancelling earlier ones; the field only keeps the
		// most recent.
		loadTask = new AsyncTask<Void, Void, List<Track>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoading();
			}

			@Override
			protected List<Track> doInBackground(
					Void... params) {
				return loadInBackground(params);
			}

			protected List<Track> loadInBackground(Void... args) {
				List<Track> tracks = null;
				// Type 2, or any type not listed, leaves tracks null, which showSongs handles like
				// an empty result.
				switch (type) {
				case 0:
					tracks = MusicQuery.getSongsByAlbumId(activity, itemId);
					break;
				case 1:
					tracks = MusicQuery.getSongsByArtistId(activity, itemId);
					break;
				case 3:
					tracks = MusicQuery.getSongsByGenreId(activity, itemId);
					break;
				case 4:
					tracks = MusicQuery.getSongsByComposer(activity, title);
					break;
				case 5:
					tracks = playlistStore.getSongsInPlaylist(itemId);
					break;
				}
				return tracks;
			}

			@Override
			protected void onPostExecute(List<Track> result) {
				showSongs(result);
			}

			protected void showSongs(List<Track> list) {
				// This just calls the base onPostExecute, which does nothing; the real work is on
				// the main thread below.
				super.onPostExecute(list);
				hideLoading();
				// Cleared in place, so a failed or empty load also empties the visible list.
				items.clear();
				if (list != null && list.size() > 0) {
					items.addAll(list);
					// For example, 1 track reads "1 song" and 3 tracks read "3 songs"; the empty
					// branch below always says "0 song".
					if(items.size() == 1){
						descriptionView.setText("1 song");
					}else{
						descriptionView.setText(items.size() + " songs");
					}	
					// The summed duration of all loaded tracks is formatted by Utils.formatTime
					// and shown in place of the zero.
					playAllView.setText("Play all (" + Utils.formatTime(MusicQuery.getTotalDuration(items)) + ")");
					shuffleLayout.setEnabled(true);
					
					if(type == 5){
						pickAlbumArt();
					}
				} else {
					playAllView.setText("Play all (" + "0" + ")");
					descriptionView.setText("0 song");
					shuffleLayout.setEnabled(false);
				}
				// The adapter is notified through refreshHandler, one message loop later, not
				// directly.
				refreshHandler.sendEmptyMessage(0);
			}
		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Uses the album art of the first playlist track that has one as the playlist cover.
	private void pickAlbumArt(){
		// With a stored cover path nothing is searched, but the cover is still redrawn below.
		if(playlist.coverPath != null){

		}else{
			if(items != null && items.size() > 0){
				for(int i = 0; i < items.size(); i++){
					Track track = items.get(i);
					// Tracks with a negative album id are skipped.
					if(track.getAlbumId() >= 0){
						Uri uri = null;
						ParcelFileDescriptor pfd = null;
						uri = ContentUris.withAppendedId(albumArtUri, track.getAlbumId());
						try {
							// This lookup runs on the main thread, since pickAlbumArt is called
							// from onPostExecute. A missing art file throws FileNotFoundException,
							// leaves pfd null and moves on to the next track.
							pfd = activity.getContentResolver().openFileDescriptor(uri, "r");
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} 
						if(pfd != null){
							try {
								// The descriptor is only a probe that the art exists and is closed
								// at once.
								pfd.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The first track with art wins: its album id is written to the
							// playlist record and saved through the DAO, and the loop stops.
							playlist.albumId = track.getAlbumId();
							playlistStore.updatePlaylist(playlist);
							break;
						}
					}
				}
			}
		}
		updateCover();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void refreshList(){
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Notifies the adapter on the main looper whatever message arrives; adapter must already
	 * exist.
	 */
	Handler refreshHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		}
	};

	protected void showLoading(){
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(true);
	}

	protected void hideLoading(){
		loadingLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.myButtonAction){
			// Popup menu variant 2 is used while the activity's current tab is 1, variant 1
			// otherwise.
			if(activity.currentTab == 1){
				activity.showPopupMenu(v, 2);
			}else{
				activity.showPopupMenu(v, 1);
			}
		}else if(v.getId() == R.id.miImageButtonBack){
			activity.closeStackedScreen();
		}
	}

	/**
	 * Needs the views from initViews, so calling it before onCreateView throws
	 * NullPointerException.
	 */
	public void setTitle(String newTitle){
        title = newTitle;
		titleView.setText(title);
		headerTitleView.setText(title);
	}

	public void showAddSongsDialog(){
		dialog.setPlaylist(playlist);
		dialog.show();
	}
}
