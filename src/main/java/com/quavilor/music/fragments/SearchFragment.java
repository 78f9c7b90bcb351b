/*
 * Searches the music library as the user types and lists the matching tracks. Each non-empty query
 * change cancels the previous search and starts a new AsyncTask that calls MusicQuery.searchMusic
 * on the thread pool. Its results replace the contents of the shared items list, and
 * refreshHandler then tells the adapter to redraw. Picking a result refreshes the activity's
 * adapters and player, closes this screen and expands the player panel; pausing hides the
 * keyboard.
 */
package com.quavilor.music.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.SearchAdapter;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment implements View.OnClickListener{

	private static MainActivity activity;
	View rootView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    public SearchAdapter adapter;
	private AsyncTask<Void, Void, List<Track>> searchTask;
	public SearchView searchView;
	public List<Track> items;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_search,
				container, false);
		initViews(rootView);
		return rootView;
	}

    protected void initViews(View view) {
		view.findViewById(R.id.miImageButtonBack).setOnClickListener(this);
		searchView = (SearchView) view.findViewById(R.id.searchView);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView; results already follow
				// each text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the query cancels a pending search and empties the list right away.
				if(newText != null && ! newText.equals("")){
					search(newText);
				}else{
					if(searchTask != null){
						searchTask.cancel(true);
					}
					items.clear();
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
        // Created after the listener is registered, which is safe because onQueryTextChange only
        // fires once the user types.
        items = new ArrayList<>();
        adapter = new SearchAdapter(activity, items, new SelectionListener() {
			@Override
			public void onSelect(int position) {
				activity.refreshAdapters();
				activity.refreshPlayer();
				activity.closeStackedScreen();
				activity.scheduleExpandPanel();
			}
        });
        recyclerView = (RecyclerView) view.findViewById(R.id.myRecycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

	public void search(final String query) {
		if(searchTask != null){
			// cancel(true) interrupts the running query; a cancelled AsyncTask skips
			// onPostExecute, so stale results never overwrite newer ones.
			searchTask.cancel(true);
		}
		searchTask = new AsyncTask<Void, Void, List<Track>>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected List<Track> doInBackground(Void... params) {
				return searchInBackground(params);
			}

			protected List<Track> searchInBackground(Void... args) {
				return MusicQuery.searchMusic(activity, query);
			}

			@Override
			protected void onPostExecute(List<Track> result) {
				showResults(result);
			}

			protected void showResults(List<Track> list) {
                items.clear();
				// The adapter's query is only updated when something matched; an empty result
				// clears the list but keeps the previous query in the adapter.
				if(list != null && list.size() > 0){
					items.addAll(list);
                    adapter.setQuery(query);
				}
				// The redraw is posted to refreshHandler as a message with what 0, not done
				// directly.
				Message msg = refreshHandler.obtainMessage();
				msg.what = 0;
				refreshHandler.sendMessage(msg);
				super.onPostExecute(list);
			}
		};
		searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Every message, whatever its what value, makes the adapter redraw from items.
	 */
	Handler refreshHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			adapter.notifyDataSetChanged();
		};
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keyboard is closed whenever the screen pauses, including when a result closes it.
		Utils.hideKeyboard(activity, searchView);
	}
	
	@Override
	public void onClick(View v) {
		 if(v.getId() == R.id.miImageButtonBack){
			activity.closeStackedScreen();
		}
	}


}
