/*
 * Shows each song that MusicQuery.getAllSongs returns in a full-screen checkable list. When Done
 * is pressed, it writes the checked tracks into the playlist set by setPlaylist. The constructor
 * builds the views and starts a background load that refills the songs list, which the adapter was
 * handed. The adapter's completion callback and the select-all row both recompute the title count,
 * the select-all label and the action bar from each track's checked flag. The save runs in the
 * background and reuses existing song rows. It links each row to the playlist and may update the
 * cover, then it toasts, calls the refresh callback and closes.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavilor.music.PlayerActivity;
import com.quavilor.music.R;
import com.quavilor.music.adapter.CheckSongAdapter;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.listener.CompletionListener;
import com.quavilor.music.listener.RefreshListener;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MusicQuery;
import com.quavilor.music.util.Toaster;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen picker that lists the device's songs with checkboxes and adds the checked ones to
 * the playlist given by setPlaylist. A track's checked flag holds its checkbox state.
 */
public class AddSongsDialog extends Dialog implements View.OnClickListener {

    private PlayerActivity activity;
    private TextView selectAllView;
    private DownloadTask playlist;
    private ProgressDialog progressDialog;
    private SongDao songDao;
    private PlaylistDao playlistDao;
    final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * This one list instance is handed to the adapter in initViews. It is only ever cleared and
     * refilled in place, never reassigned.
     */
    private List<Track> songs;
    private LinearLayoutManager layoutManager;
    private AsyncTask<Void, Void, Boolean> saveTask;
    private AsyncTask<Void, Void, List<Track>> loadTask;
    private LinearLayout actionLayout;
    private View deselectAllLayout;
    private RecyclerView recyclerView;
    private CheckSongAdapter adapter;
    private CheckBox selectAllCheckBox;
    private TextView titleView;
    private RefreshListener callback;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog. Each
     * message it receives triggers a full adapter refresh.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adapter.notifyDataSetChanged();

        }
    };

    public AddSongsDialog(Context context, RefreshListener callback) {
        // The dialog uses the platform's black, title-less theme instead of the default dialog
        // frame.
        super(context, android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout.activity_add_songs);

        // The context must be a PlayerActivity, or this cast throws ClassCastException.
        this.activity = (PlayerActivity) context;
        songDao = SongDao.getInstance(context);
        playlistDao = PlaylistDao.getInstance(context);
        this.callback = callback;

        // This progress dialog is shown only while the save task runs.
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Please wait...");

        // initViews also starts the song load, so loading begins when the dialog is constructed,
        // not when it is shown.
        initViews();

    }

    private void initViews() {
        selectAllView = (TextView) findViewById(R.id.myTextViewSelectAll);
        titleView = (TextView) findViewById(R.id.myTextViewTitle);
        actionLayout = (LinearLayout) findViewById(R.id.myLayoutAction);
        deselectAllLayout = findViewById(R.id.myLayoutDeselectAll);
        selectAllCheckBox = (CheckBox) findViewById(R.id.myCheckBoxSelectAll);

        findViewById(R.id.myLayoutDeselectAll).setOnClickListener(this);
        findViewById(R.id.miImageButtonBack).setOnClickListener(this);
        findViewById(R.id.myButtonClose).setOnClickListener(this);
        findViewById(R.id.myButtonDone).setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        songs = new ArrayList<>();
        // On each completion report, the title count and the select-all state are recomputed from
        // the tracks' flags. For example, with 10 tracks and 10 checked, the box is ticked and the
        // label reads Deselect all; with 9 checked, both revert.
        adapter = new CheckSongAdapter(activity, songs, new CompletionListener() {

            @Override
            public void onComplete() {
                if (songs != null && songs.size() > 0) {
                    int totalSelection = updateSongCount();
                    selectAllCheckBox.setChecked(totalSelection == songs.size());
                    updateSelectAllText(totalSelection == songs.size());
                    // Only a positive count changes visibility in this branch. A count of zero
                    // leaves the action bar as it was; only an empty list hides it.
                    if (totalSelection > 0) {
                        actionLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    actionLayout.setVisibility(View.GONE);
                }
            }
        });
        layoutManager = new LinearLayoutManager(activity);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        titleView.setText("Songs");

        // The song list starts empty and is filled when the load completes on the main thread.
        loadSongs(false);
    }

    /**
     * Must be called before Done is pressed: the save reads playlist.id and throws
     * NullPointerException if no playlist was set.
     */
    public void setPlaylist(DownloadTask playlist) {
        this.playlist = playlist;

        // The dialog can be reused, so every track is reset to unchecked for each new target
        // playlist.
        if (songs != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                songs.get(i).setChecked(false);
            }
            // With every flag cleared the count is 0, so the title becomes Songs(0). Because 0
            // never equals a non-zero size, the label becomes Select all.
            int totalSelection = updateSongCount();
            updateSelectAllText(totalSelection == songs.size());
        } else {
            updateSelectAllText(false);
        }

        adapter.notifyDataSetChanged();
        selectAllCheckBox.setChecked(false);
    }

    /**
     * true shows Deselect all, meaning every track is checked; false shows Select all.
     */
    private void updateSelectAllText(boolean check) {
        if (check) {
            selectAllView.setText("Deselect all");
        } else {
            selectAllView.setText("Select all");
        }
    }

    /**
     * Counts checked tracks and writes it into the title, e.g. 3 checked of 10 gives
     * "Songs(3)".
     */
    private int updateSongCount() {
        int count = 0;
        if (songs != null && songs.size() > 0) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).isChecked()) {
                    count++;
                }
            }
        }
        titleView.setText("Songs(" + count + ")");
        return count;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myButtonClose:
                dismiss();
                break;
            case R.id.myButtonDone:
                addSelectedSongs();
                break;
            case R.id.miImageButtonBack:
                dismiss();
                break;
            // The checkbox is toggled first, and its new state is copied into every track. If not
            // all tracks were checked, one press checks all of them; a second press unchecks all.
            case R.id.myLayoutDeselectAll:
                boolean checked = selectAllCheckBox.isChecked();
                selectAllCheckBox.setChecked(!checked);
                if (songs != null && songs.size() > 0) {
                    for (int i = 0; i < songs.size(); i++) {
                        songs.get(i).setChecked(selectAllCheckBox.isChecked());
                    }
                }
                updateSelectAllText(selectAllCheckBox.isChecked());
                updateSongCount();
                // Action bar visibility follows the new select-all state, not the count.
                if (selectAllCheckBox.isChecked()) {
                    actionLayout.setVisibility(View.VISIBLE);
                } else {
                    actionLayout.setVisibility(View.GONE);
                }
                // Every row is redrawn through the handler, so the checkboxes match the flags just
                // set.
                handler.sendEmptyMessage(0);
                break;
        }

    }

    /**
     * Queries songs off the main thread and swaps them into the shared list on the main thread.
     * checkAll is passed straight to the query, and its only caller passes false.
     */
    private void loadSongs(final boolean checkAll) {
        loadTask = new AsyncTask<Void, Void, List<Track>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<Track> doInBackground(Void... params) {
                return MusicQuery.getAllSongs(activity, checkAll);
            }

            @Override
            protected void onPostExecute(List<Track> result) {
                onSongsLoaded(result);
            }

            protected void onSongsLoaded(List<Track> result) {
                // Clearing first means a null or empty result leaves an empty list rather than the
                // previous tracks.
                songs.clear();
                if (result != null && result.size() > 0) {
                    songs.addAll(result);
                }
                adapter.notifyDataSetChanged();
                super.onPostExecute(result);
            }
        };
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of queuing
        // it behind them on the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the background save of the checked tracks; onPreExecute shows the progress dialog
     * first.
     */
    private void addSelectedSongs() {
        saveTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return saveInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                onSaved(saved);
            }

            protected Boolean saveInBackground(Void... params) {
                boolean saved = false;

                // saved becomes true for any non-empty list, even when no track is checked. An
                // empty list reports failure.
                if (songs != null && songs.size() > 0) {

                    for (int i = 0; i < songs.size(); i++) {
                        Track song = songs.get(i);
                        if (song.isChecked()) {
                            // An existing row is reused so the same track is not inserted twice;
                            // its id is read from getId here.
                            Track existingSong = songDao.findSongByPath(song.getPath());
                            long songId = 0;
                            if (existingSong != null) {
                                songId = existingSong.getId();
                            } else {
                                songId = songDao.saveSong(song);
                            }

                            // The playlist id is taken from id on the playlist object.
                            long playlistId = playlist.id;
                            // The link uses the song row id, whether that row was found or just
                            // inserted.
                            playlistDao.saveSongToPlaylist(playlistId, songId);
                            // For local songs the playlist is rewritten even when there is no
                            // artwork; for others only when it is non-empty. The last checked
                            // song with artwork sets the cover.
                            if (song.isLocal()) {
                                if (song.getArtworkUrl() != null && !song.getArtworkUrl().equals("")) {
                                    playlist.coverPath = song.getArtworkUrl();
                                }
                                playlistDao.updatePlaylist(playlist);
                            } else {
                                if (song.getArtworkUrl() != null && !song.getArtworkUrl().isEmpty()) {
                                    playlist.coverPath = song.getArtworkUrl();
                                    playlistDao.updatePlaylist(playlist);
                                }
                            }
                        }
                    }
                    saved = true;
                }
                return saved;
            }

            // Runs on the main thread. It hides the progress dialog and toasts the outcome. It
            // then calls the refresh callback and closes the picker in both cases.
            protected void onSaved(Boolean saved) {
                progressDialog.dismiss();
                if (saved) {
                    Toaster.getInstance(activity).show(activity.getString(R.string.successful));
                } else {
                    Toaster.getInstance(activity).show(activity.getString(R.string.unsuccessful));
                }
                callback.onRefresh();
                dismiss();
                super.onPostExecute(saved);
            }
        };
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
