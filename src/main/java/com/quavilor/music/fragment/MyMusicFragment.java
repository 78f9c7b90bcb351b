/*
 * Shows the music library in one of five views chosen from a title popup: albums as a grid,
 * artists, genres or composers as rows, or plain songs as a list with a shuffle bar. The music
 * type is stored by PlaybackController and read again on every load, so loadMedia, updateTitle and
 * the menu listener all agree on it. A load starts 300 ms after the view is built and again
 * whenever the type changes. Each load cancels the one before, queries on the thread pool and
 * swaps the RecyclerView's adapter and layout manager on the UI thread. Shuffle copies the loaded
 * songs into the shared PlayQueue and starts playback.
 */
package com.quavilor.music.fragment;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.IconSongAdapter;
import com.quavilor.music.adapter.PlaylistColumnAdapter;
import com.quavilor.music.adapter.PlaylistRowAdapter;
import com.quavilor.music.componentui.LoadingLayout;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.model.TrackMeta;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.Utils;

import itool.ads.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class MyMusicFragment extends Fragment implements View.OnClickListener {

	View rootView;
	private MainActivity activity;
	private RecyclerView recyclerView;
	private PlaylistRowAdapter listAdapter;
	private IconSongAdapter songAdapter;
	/**
	 * Backing list of songAdapter and the source that shuffle reads; showSongs clears and refills
	 * this same instance, so the adapter keeps seeing it.
	 */
	private List<Track> songs;
	private LinearLayoutManager layoutManager;
	/**
	 * Set only when the album grid is shown, and left pointing at the last album adapter after the
	 * view switches to another type.
	 */
	public PlaylistColumnAdapter columnAdapter;

	/**
	 * Both task handles are kept so loadMedia can cancel the previous load of either kind before
	 * starting a new one.
	 */
	private AsyncTask<Void, Void, List<Track>> loadSongsTask;
	private LoadMediaTask loadMediaTask;

	private LoadingLayout loadingLayout;
	private RelativeLayout shuffleLayout;
	private ImageButton searchButton;
	private TextView playAllText;

	private LinearLayout titleLayout;
	private TextView titleText;
	private ImageView dropDownIcon;
	private View subLine;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_my_music, container, false);
		activity = (MainActivity) getActivity();
		initViews(rootView);

		// Loading is posted with a 300 ms delay, so it runs after onCreateView has returned the
		// inflated view.
		handler.postDelayed(refreshRunnable, 300);

		return rootView;

	}

	Handler handler = new Handler();
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			loadMedia();

			// Drops any other pending posts of this runnable, so one run covers all queued posts.
			handler.removeCallbacks(this);

		}
	};

	protected void initViews(View view) {
		titleLayout = (LinearLayout) view.findViewById(R.id.myTitleLayout);
		titleLayout.setOnClickListener(this);

		titleText = (TextView) view.findViewById(R.id.myTextViewTitle);
		dropDownIcon = (ImageView) view.findViewById(R.id.myImageViewDropDown);
		dropDownIcon.setColorFilter(activity.accentColor, PorterDuff.Mode.SRC_IN);
		subLine = view.findViewById(R.id.myViewSubLine);
		playAllText = (TextView) view.findViewById(R.id.myTextViewPlayAll);
		// Until songs are loaded, the shuffle bar and its divider are hidden and disabled and the
		// count reads zero.
		playAllText.setText("Play all (0)");
		shuffleLayout = (RelativeLayout) view.findViewById(R.id.myLayoutShufle);
		shuffleLayout.setVisibility(View.GONE);
		subLine.setVisibility(View.GONE);
		shuffleLayout.setEnabled(false);

		shuffleLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A null or empty list does nothing, so the play queue is left as it was.
				if (songs != null && songs.size() > 0) {
					int playIndex = 0;
					// A single song starts at index 0; otherwise RandomUtil draws the start index
					// from the list size.
					if (songs.size() == 1) {
						playIndex = 0;
					} else {
						playIndex = RandomUtil.randomIndex(0, songs.size());
					}

					// Start index and shuffle mode are stored before refreshPlayer is called at
					// the end of this handler.
					PlaybackController.setCurrentIndex(activity, playIndex);
					PlaybackController.setShuffle(activity, true);

					// The queue position counters are reset before the queue is refilled. That way
					// playback never reads a position left over from an earlier queue.
					PlayQueue.playTime = 0;
					PlayQueue.duration = 0;
					PlayQueue.bufferedPercent = 0;

					// The queue gets its own list of the songs, so a later reload that clears this
					// fragment's list leaves the queue's contents in place.
					List<Track> tempSongs = new ArrayList<Track>();
					tempSongs.addAll(songs);
					PlayQueue.songs.clear();
					PlayQueue.songs.addAll(tempSongs);

					activity.refreshPlayer();
					activity.scheduleExpandPanel();
				}
			}
		});

		searchButton = (ImageButton) view.findViewById(R.id.myButtonSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.openSearch();
			}
		});

		view.findViewById(R.id.myButtonAction).setOnClickListener(this);

		recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);

		loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
		hideLoading();
		loadingLayout.setOnclick(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);

		// Created once per view; showSongs reuses this adapter and only changes the contents of
		// its list.
		songs = new ArrayList<Track>();
		songAdapter = new IconSongAdapter(activity, songs,
				0, new SelectionListener() {

					// Picking a song asks the activity to refresh the player and its fragments.
					@Override
					public void onSelect(int position) {
						activity.refreshPlayer();
						activity.refreshFragments();
					}
				});

		// The title matches the stored music type as soon as the view exists, before any data
		// loads.
		updateTitle();
	}

	/**
	 * Grid columns come from one per 160 of screenWidth, capped at 4 and raised to 2 when fewer
	 * than 2 fit; for example 480 gives 3, 1280 gives 8 then 4, and 300 gives 1 then 2. Counts of
	 * 2 or 3 are kept as they are.
	 */
	private void setupLayoutManager(boolean isColumn) {
		if (isColumn) {
			int spanNum = activity.screenWidth / 160;
			if (spanNum >= 4) {
				spanNum = 4;
			} else if (spanNum > 1) {

			} else {
				spanNum = 2;
			}

			// A new manager is built on every call, because the view switches between grid and
			// list from one load to the next.
			layoutManager = new GridLayoutManager(activity, spanNum);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
		} else {
			layoutManager = new LinearLayoutManager(activity);
			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setItemAnimator(new DefaultItemAnimator());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == titleLayout) {
			// The view-type popup only opens while the activity's backStackDepth is 0.
			if (activity.backStackDepth == 0) {
				showPopupMenu(v);
			}

		} else if (v.getId() == R.id.myButtonAction) {
			activity.showPopupMenu(v, 0);
		} else if (v.getId() == R.id.title_bar_left_menu) {
			activity.resideMenu.openMenu();
		}
	}

	/**
	 * Loads songs through MusicQuery.getAllSongs on the thread pool; isRecentlyAdded is passed
	 * straight through, and loadMedia always passes false.
	 */
	private void loadSongs(final boolean isRecentlyAdded) {
		loadSongsTask = new AsyncTask<Void, Void, List<Track>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The spinner is shown on the UI thread before the query starts and hidden again
				// in showSongs.
				showLoading();
			}

			@Override
			protected List<Track> doInBackground(Void... params) {
				return loadInBackground(params);
			}

			@Override
			protected void onPostExecute(List<Track> data) {
				showSongs(data);
			}

			protected List<Track> loadInBackground(Void... params) {
				return MusicQuery.getAllSongs(activity, isRecentlyAdded);
			}

			protected void showSongs(List<Track> data) {

				hideLoading();

				if (data != null && data.size() > 0) {
					// Switches back to a linear list in case the album grid was active, then
					// refills the shared songs list in place so songAdapter sees the new data.
					setupLayoutManager(false);
					songs.clear();
					songs.addAll(data);
					songAdapter.notifyDataSetChanged();
					recyclerView.setAdapter(songAdapter);
					subLine.setVisibility(View.VISIBLE);
					shuffleLayout.setVisibility(View.VISIBLE);
					shuffleLayout.setEnabled(true);
					// The Play all label shows the summed duration of the loaded songs, formatted
					// by Utils.formatTime.
					playAllText.setText("Play all (" + Utils.formatTime(MusicQuery.getTotalDuration(songs)) + ")");
				} else {

					// An empty adapter replaces whatever the previous type displayed, so its rows
					// are not left under the empty message.
					recyclerView.setAdapter(new PlaylistColumnAdapter(activity, new ArrayList<TrackMeta>()));

					showEmpty();
					subLine.setVisibility(View.GONE);
					shuffleLayout.setVisibility(View.GONE);
					shuffleLayout.setEnabled(false);
					playAllText.setText("Play all (0)");
				}

				super.onPostExecute(data);
			}
		};
		loadSongsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void loadMedia() {

		// A load still running for the type chosen before is cancelled, so it cannot show last.
		if (loadMediaTask != null) {
			loadMediaTask.cancel(false);
		}
		if (loadSongsTask != null) {
			loadSongsTask.cancel(false);
		}

		// Music type 2 lists plain songs; every other type lists grouped media
		if (PlaybackController.getMusicType(activity) != 2) {
			// Shuffle is disabled in both branches while loading; only showSongs enables it again,
			// and only when songs arrive.
			shuffleLayout.setEnabled(false);
			// The type is captured when the task is created, so a later change of the stored type
			// does not alter what this task loads or how it shows it.
			loadMediaTask = new LoadMediaTask(PlaybackController.getMusicType(activity));
			loadMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			shuffleLayout.setEnabled(false);
			loadSongs(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	protected void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(true);
	}

	protected void showEmpty() {
		loadingLayout.showMessage(activity.getString(R.string.empty_list), false);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(false);
	}

	protected void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Only the songs adapter is redrawn; the album, artist, genre and composer adapters are left
	 * alone.
	 */
	public void refresh() {
		if (songAdapter != null) {
			songAdapter.notifyDataSetChanged();
		}
	}

	private void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(activity, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.menu_action_music_type, popup.getMenu());

		popup.setOnMenuItemClickListener(new ViewTypeMenuListener());

		popup.show();
	}

	/**
	 * Each item switches to its music type only when it differs from the stored one, then saves
	 * it, updates the title and reloads; picking the current type is consumed without a reload.
	 * Items not listed return false, so the click is not consumed.
	 */
	class ViewTypeMenuListener implements PopupMenu.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem arg0) {
			switch (arg0.getItemId()) {
			case R.id.action_album:
				if (PlaybackController.getMusicType(activity) != 0) {
					PlaybackController.setMusicType(activity, 0);
					updateTitle();
					loadMedia();
				}

				return true;

			case R.id.action_artist:
				if (PlaybackController.getMusicType(activity) != 1) {
					PlaybackController.setMusicType(activity, 1);
					updateTitle();
					loadMedia();
				}
				return true;
			case R.id.action_songs:
				if (PlaybackController.getMusicType(activity) != 2) {
					PlaybackController.setMusicType(activity, 2);
					updateTitle();
					loadMedia();
				}
				return true;
			case R.id.action_genres:
				if (PlaybackController.getMusicType(activity) != 3) {
					PlaybackController.setMusicType(activity, 3);
					updateTitle();
					loadMedia();
				}
				return true;

			case R.id.action_composer:
				if (PlaybackController.getMusicType(activity) != 4) {
					PlaybackController.setMusicType(activity, 4);
					updateTitle();
					loadMedia();
				}
				return true;

			}

			return false;
		}

	}

	/**
	 * Types outside 0 to 4 leave the title text as it was.
	 */
	private void updateTitle() {
		if (PlaybackController.getMusicType(activity) == 0) {
			titleText.setText(getString(R.string.album));
		} else if (PlaybackController.getMusicType(activity) == 1) {
			titleText.setText(getString(R.string.artist));
		} else if (PlaybackController.getMusicType(activity) == 2) {
			titleText.setText(getString(R.string.songs));
		} else if (PlaybackController.getMusicType(activity) == 3) {
			titleText.setText(getString(R.string.genres));
		} else if (PlaybackController.getMusicType(activity) == 4) {
			titleText.setText(getString(R.string.composer));
		}
	}

	/**
	 * Loads grouped media for one music type off the UI thread and installs the adapter that
	 * matches that type.
	 */
	private class LoadMediaTask extends AsyncTask<Void, Void, List<TrackMeta>> {

		int type;

		@Override
		protected List<TrackMeta> doInBackground(Void... params) {
			return loadMediaInBackground(params);
		}

		@Override
		protected void onPostExecute(List<TrackMeta> list) {
			showMedia(list);
		}

		public LoadMediaTask(int type) {
			this.type = type;
		}

		/**
		 * loadMedia never creates this task for type 2, so the final branch serves composers (type
		 * 4) and any other value.
		 */
		protected List<TrackMeta> loadMediaInBackground(Void... params) {

			if (type == 0) {
				return MusicQuery.getAlbums(activity);
			} else if (type == 1) {
				return MusicQuery.getArtists(activity);

			} else if (type == 3) {
				return MusicQuery.getGenres(activity);

			} else {
				return MusicQuery.getComposers(activity);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void showMedia(List<TrackMeta> media) {

			super.onPostExecute(media);

			hideLoading();
			// Grouped views hide the shuffle bar and its divider whatever the result.
			subLine.setVisibility(View.GONE);
			shuffleLayout.setVisibility(View.GONE);

			if (media != null && media.size() > 0) {
				// Albums use the grid from setupLayoutManager(true); artists, genres and composers
				// share the row adapter in a linear list.
				if (type == 0) {
					setupLayoutManager(true);
					columnAdapter = new PlaylistColumnAdapter(activity, media);
					recyclerView.setAdapter(columnAdapter);
				} else if (type == 1 || type == 3 || type == 4) {
					setupLayoutManager(false);
					listAdapter = new PlaylistRowAdapter(activity, media, 0);
					recyclerView.setAdapter(listAdapter);
				}

			} else {
				// As in showSongs, an empty adapter clears the previous rows before the empty
				// message appears.
				recyclerView.setAdapter(new PlaylistColumnAdapter(activity, new ArrayList<TrackMeta>()));
				showEmpty();
			}
		}
	}

}
