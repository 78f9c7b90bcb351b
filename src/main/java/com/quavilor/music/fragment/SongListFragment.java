/*
 * Shows one of three song lists in a grid, chosen by the "TYPE" argument: favourites and play
 * history come from SongDao, and any other value loads all songs through MusicQuery. The type also
 * sets the adapter's display mode and the title. Shortly after the views are built, an AsyncTask
 * queries the list off the main thread and then, back on it, refills the songs list the adapter
 * shares and updates the shuffle bar and play-all total, or shows the empty message. The shuffle
 * bar copies those songs into PlayQueue and asks MainActivity to refresh its adapters and player.
 */
package com.quavilor.music.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.IconSongAdapter;
import com.quavilor.music.componentui.LoadingLayout;
import com.quavilor.music.componentui.SpacingItemDecoration;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.Utils;

import itool.ads.util.RandomUtil;

import java.util.ArrayList;
import java.util.List;

public class SongListFragment extends Fragment implements View.OnClickListener {

    public IconSongAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so loads update it in place with clear and
     * addAll; it is assigned only in initViews.
     */
    List<Track> songs;
    MainActivity activity;
    SongDao dataStore;
    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;
    private LoadingLayout loadingLayout;
    private RelativeLayout shuffleLayout;
    private TextView playAllText;

    private View subLine;

    private TextView titleText;
    private AsyncTask<Void, Void, List<Track>> loadTask;

    int type = 0; // 0- Favourites, 1- most play, 2 - newly added

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        dataStore = SongDao.getInstance(activity);
        // The fragment must be created with arguments; a missing TYPE key reads as 0.
        type = getArguments().getInt("TYPE");

        // Mode 1 for favourites, 3 for most played and 0 otherwise; the value is only passed on to
        // IconSongAdapter.
        if (type == 0) {
            displayMode = 1;
        } else if (type == 1) {
            displayMode = 3;
        } else {
            displayMode = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container,
                false);
        initViews(view);
        return view;
    }

    /**
     * onCreate overwrites this default before initViews reads it.
     */
    private int displayMode = 1;

    protected void initViews(View view) {
        view.findViewById(R.id.title_bar_left_menu).setOnClickListener(this);
        view.findViewById(R.id.myButtonAction).setOnClickListener(this);
        titleText = ((TextView) view.findViewById(R.id.myTextViewTitle));
        subLine = view.findViewById(R.id.myViewSubLine);
        playAllText = ((TextView) view.findViewById(R.id.myTextViewPlayAll));

        playAllText.setText("Play all (0)");

        shuffleLayout = ((RelativeLayout) view.findViewById(R.id.myLayoutShufle));
        // The shuffle bar and divider stay hidden and disabled until a load returns at least one
        // song.
        shuffleLayout.setVisibility(View.GONE);
        subLine.setVisibility(View.GONE);
        shuffleLayout.setEnabled(false);
        shuffleLayout.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (songs != null && songs.size() > 0) {
                    // With one song the index is 0 without calling RandomUtil; otherwise
                    // RandomUtil picks it from the range 0 to songs.size().
                    int songIndex = songs.size() == 1 ? 0 : RandomUtil.randomIndex(
                            0, songs.size());
                    PlaybackController
                            .setCurrentIndex(activity, songIndex);
                    PlaybackController
                            .setShuffle(activity, true);
                    // Clears the previous track's duration, play position and buffering before the
                    // queue is replaced.
                    PlayQueue.duration = 0;
                    PlayQueue.playTime = 0;
                    PlayQueue.bufferedPercent = 0;

                    // PlayQueue.songs gets its own copy of the entries, so later reloads of this
                    // list do not change the queue.
                    List<Track> temp = new ArrayList<>();
                    temp.addAll(songs);

                    PlayQueue.songs.clear();
                    PlayQueue.songs.addAll(temp);

                    activity.refreshAdapters();
                    activity.refreshPlayer();
                }
            }
        });

        songs = new ArrayList<>();
        adapter = new IconSongAdapter(activity, songs, displayMode,
                new SelectionListener() {

                    public void onSelect(int index) {
                        adapter.notifyDataSetChanged();
                        activity.refreshAdapters();
                        activity.refreshPlayer();
                    }
                });

        // load layout
        recyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);                 // improve performance
        // One column per 320 units of activity.screenWidth, by integer division; e.g. 1080 gives 3
        // columns.
        layoutManager = new GridLayoutManager(activity, activity.screenWidth / 320);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new SpacingItemDecoration(1, Utils.dpToPx(activity, 1), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        updateTitle();
        loadingLayout = ((LoadingLayout) view
                .findViewById(R.id.myLoadingLayout));

        loadingLayout.setOnclick(new OnClickListener() {

            public void onClick(View v) {
            }
        });
        hideLoading();

        handler.postDelayed(reloadRunnable, 300);

    }

    private void updateTitle() {
        if (type == 0) {
            titleText.setText(getString(R.string.favourites));
        } else if (type == 1) {
            titleText.setText(getString(R.string.most_played));
        } else {
            titleText.setText(getString(R.string.newly_added));
        }
    }

    Handler handler = new Handler();

    /**
     * Runs loadSongs, then removes any other pending posts of itself from handler, so repeated
     * posts collapse into one load.
     */
    Runnable reloadRunnable = new Runnable() {
        public void run() {
            loadSongs();
            handler.removeCallbacks(this);
        }
    };

    public void loadSongs() {
        // Each call creates a new task; loadTask keeps only the latest one.
        loadTask = new AsyncTask<Void, Void, List<Track>>() {

            @Override
            protected List<Track> doInBackground(Void... arg0) {
                return queryInBackground(arg0);
            }

            // Called from onPostExecute on the main thread; a null or empty result clears songs
            // and shows the empty message, otherwise songs is replaced by the result.
            protected void showResult(List<Track> list) {
                hideLoading();
                if (list != null && list.size() > 0) {
                    songs.clear();
                    songs.addAll(list);

                    subLine.setVisibility(View.VISIBLE);
                    shuffleLayout.setVisibility(View.VISIBLE);
                    shuffleLayout.setEnabled(true);
                    // The label shows the total duration of the loaded songs, formatted by
                    // Utils.formatTime, not a song count.
                    playAllText
                            .setText("Play all ("
                                    + Utils.formatTime(MusicQuery
                                    .getTotalDuration(songs)) + ")");

                } else {
                    songs.clear();
                    showEmpty();
                    subLine.setVisibility(View.GONE);
                    shuffleLayout.setVisibility(View.GONE);
                    shuffleLayout.setEnabled(false);
                    playAllText.setText("Play all (0)");
                }
                // The adapter notification is posted through refreshHandler and runs after this
                // method returns.
                refreshHandler.sendEmptyMessage(0);
                super.onPostExecute(list);
            }

            @Override
            protected void onPostExecute(List<Track> result) {
                showResult(result);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            protected List<Track> queryInBackground(Void... arg0) {
                List<Track> list = null;
                // Runs on a pool thread, so it only queries SongDao or MusicQuery and touches no
                // views.
                if (type == 0) {
                    list = dataStore.getFavouriteSongs();
                } else if (type == 1) {
                    list = dataStore.getHistorySongs();
                } else {
                    list = MusicQuery.getAllSongs(activity, true);
                }
                return list;
            }

        };
        // THREAD_POOL_EXECUTOR runs this load alongside other AsyncTasks instead of queueing it on
        // the serial default executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();
        }

    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The null check covers calls that arrive before initViews has created the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The loading layout doubles as the empty-state view: it shows the empty-list text with its
     * loading state turned off.
     */
    protected void showEmpty() {
        loadingLayout.showMessage(activity.getString(R.string.empty_list),
                false);
        loadingLayout.setVisibility(View.VISIBLE);
        loadingLayout.setLoading(false);
    }

    protected void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.myButtonAction) {
            activity.showPopupMenu(v, 0);
        } else if (v.getId() == R.id.title_bar_left_menu) {
            activity.resideMenu.openMenu();
        }
    }
}
