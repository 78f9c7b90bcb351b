/*
 * Lists the saved playlists from PlaylistDao and lets the user create a new one through
 * CreatePlaylistDialog. A first load runs 300 ms after the view is built, and another runs each
 * time the dialog is dismissed. Each load empties the list, queries the store on the thread pool,
 * then refills the same list the adapter holds. The title-bar buttons hand off to the activity's
 * popup menu and side menu.
 */
package com.quavilor.music.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.PlaylistPickerAdapter;
import com.quavilor.music.componentui.LoadingLayout;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.dialog.CreatePlaylistDialog;
import com.quavilor.music.model.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment implements View.OnClickListener {

	MainActivity activity;
	/**
	 * Shared with the adapter; within one view it is cleared and refilled in place, so the adapter
	 * keeps showing it.
	 */
	private List<DownloadTask> playlists;
	private PlaylistDao playlistStore;

	public PlaylistPickerAdapter adapter;

	private LoadingLayout loadingLayout;
	private LinearLayoutManager layoutManager;
	RecyclerView recyclerView;

	private AsyncTask<Void, Void, List<DownloadTask>> loadTask;

	private CreatePlaylistDialog newPlaylistDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (MainActivity) getActivity();
		playlistStore = PlaylistDao.getInstance(activity);

		newPlaylistDialog = new CreatePlaylistDialog(activity);
		// Every dismissal reloads the list, whether or not a playlist was made, so a new playlist
		// shows up.
		newPlaylistDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				loadPlaylists();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
		initViews(rootView);
		// A pending load from an earlier post is removed first, so only one delayed load is
		// queued.
		handler.removeCallbacks(refreshRunnable);
		handler.postDelayed(refreshRunnable, 300);
		return rootView;

	}

	Handler handler = new Handler();
	Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			loadPlaylists();
			// Clears any further queued posts of this runnable.
			handler.removeCallbacks(this);

		}
	};

	protected void initViews(View view) {

		view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);

		view.findViewById(R.id.myButtonAction).setOnClickListener(this);
		view.findViewById(R.id.myButtonAddPlaylist).setOnClickListener(this);

		loadingLayout = (LoadingLayout) view.findViewById(R.id.myLoadingLayout);
		hideLoading();
		playlists = new ArrayList<DownloadTask>();

		adapter = new PlaylistPickerAdapter(activity, playlists);

		recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(activity);

		recyclerView.setLayoutManager(layoutManager);

		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void loadPlaylists() {
		// The list is emptied immediately, before the query runs, and the adapter is told, so it
		// shows nothing until the results arrive.
		playlists.clear();
		adapter.notifyDataSetChanged();
		loadTask = new AsyncTask<Void, Void, List<DownloadTask>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

			}

			@Override
			protected List<DownloadTask> doInBackground(Void... params) {
				return loadInBackground(params);
			}

			@Override
			protected void onPostExecute(List<DownloadTask> data) {
				showPlaylists(data);
			}

			protected List<DownloadTask> loadInBackground(Void... params) {
				// The query runs on the thread pool; its result is applied in showPlaylists on the
				// UI thread.
				return playlistStore.getAllPlaylists();
			}

			protected void showPlaylists(List<DownloadTask> data) {
				hideLoading();
				playlists.clear();

				hideLoading();

				// A null or empty result leaves the list empty and shows the empty message; the
				// adapter is notified in both cases.
				if (data != null && data.size() > 0) {
					playlists.addAll(data);

				} else {
					showEmpty();
				}

				adapter.notifyDataSetChanged();

				super.onPostExecute(data);
			}

		};
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onClick(View view) {

		if (view.getId() == R.id.myButtonAction) {
			activity.showPopupMenu(view, 0);
		} else if (view.getId() == R.id.title_bar_left_menu) {
			activity.resideMenu.openMenu();
		} else if (view.getId() == R.id.myButtonAddPlaylist) {
			newPlaylistDialog.show();
			// The dialog is opened with no song set.
			newPlaylistDialog.setSong(null);
		}
	}

	/**
	 * Puts the empty-list message in place of the spinner and makes the layout visible.
	 */
	protected void showEmpty() {
		loadingLayout.showMessage(activity.getString(R.string.empty_list), false);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingLayout.setLoading(false);
	}

	protected void hideLoading() {
		loadingLayout.setVisibility(View.GONE);
	}

}
