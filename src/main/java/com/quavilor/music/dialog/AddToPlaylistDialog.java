/*
 * Adds one or more given tracks to an existing playlist chosen from a spinner, or passes the
 * tracks on to a playlist-creation dialog. setSong or setSongs loads the tracks. Each call also
 * rereads every playlist from PlaylistDao and rebuilds the spinner, which resets the choice to the
 * first entry. The spinner position is kept in selectedIndex, which indexes the playlists list
 * that the background add task reads. The add reuses song rows found by path and links each track,
 * possibly updating the cover. It then toasts, refreshes the caller and closes.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavilor.music.R;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.listener.RefreshListener;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.Toaster;

import java.util.ArrayList;
import java.util.List;

public class AddToPlaylistDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private PlaylistDao playlistDao;
    private SongDao songDao;
    private List<DownloadTask> playlists;
    private String[] playlistNames;
    private LinearLayout playlistLayout;
    private TextView messageView;
    private CreatePlaylistDialog createDialog;
    private TextView addButton;
    /**
     * The dialog owns this list; setSong and setSongs copy into it rather than keeping the
     * caller's list.
     */
    private List<Track> songs;
    private ArrayAdapter spinnerAdapter;
    private Spinner spinner;
    /**
     * Indexes both playlists and playlistNames, and is reset to 0 each time the spinner is
     * rebuilt.
     */
    private int selectedIndex = 0;
    private RefreshListener callback;
    private ProgressDialog progressDialog;
    final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    AsyncTask<Void, Void, Boolean> addTask;

    public AddToPlaylistDialog(Context context, RefreshListener callback) {
        super(context);

        this.context = context;
        playlistDao = PlaylistDao.getInstance(context);
        songDao = SongDao.getInstance(context);
        // One CreatePlaylistDialog is built up front and reused on every Create press.
        createDialog = new CreatePlaylistDialog(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_to_playlist);
        // The dialog is not cancelable, so neither the back key nor an outside touch cancels it by
        // itself.
        setCancelable(false);

        this.context = context;
        songs = new ArrayList<>();
        this.callback = callback;

        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Please wait...");

        initViews();
    }

    public void setSong(Track song) {
        songs.clear();
        songs.add(song);
        // The spinner is refreshed together with the tracks, so playlists created since the last
        // use appear.
        updatePlaylistSpinner();
    }

    public void setSongs(List<Track> songs) {
        this.songs.clear();
        this.songs.addAll(songs);
        updatePlaylistSpinner();
    }

    /**
     * On a non-cancelable dialog the base onBackPressed does not cancel, so the explicit dismiss
     * is what lets back close it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    private void initViews() {
        addButton = (TextView) findViewById(R.id.myButtonAdd);
        playlistLayout = (LinearLayout) findViewById(R.id.myLayoutCurPlaylist);
        messageView = (TextView) findViewById(R.id.myTextViewMessage);
        spinner = (Spinner) findViewById(R.id.mySpinner);

        findViewById(R.id.myButtonCancel).setOnClickListener(this);
        findViewById(R.id.myButtonCreate).setOnClickListener(this);
        findViewById(R.id.myButtonAdd).setOnClickListener(this);
    }

    private void updatePlaylistSpinner() {
        playlists = playlistDao.getAllPlaylists();

        // With no playlists, the add button and spinner row are hidden and only the no-playlist
        // message remains, so Create is the only way forward.
        if (playlists == null || playlists.size() == 0) {
            addButton.setVisibility(View.GONE);
            messageView.setText(context.getString(R.string.no_playlist));
            playlistLayout.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            messageView.setText(context.getString(R.string.select_playlist_or_create_new));
            playlistLayout.setVisibility(View.VISIBLE);
            playlistNames = new String[playlists.size()];
            for (int i = 0; i < playlists.size(); i++) {
                // Spinner labels come from each playlist's name field, kept in the same order as
                // playlists so selectedIndex indexes both.
                playlistNames[i] = playlists.get(i).name;
            }
            selectedIndex = 0;
            // Each spinner row uses the simple_text_adapter layout, with the name placed in its
            // myTextViewTitle view.
            spinnerAdapter = new ArrayAdapter(context, R.layout.simple_text_adapter, R.id.myTextViewTitle, playlistNames);
            spinner.setAdapter(spinnerAdapter);
            // The first playlist is preselected to match selectedIndex = 0.
            spinner.setSelection(selectedIndex, true);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> view, View child, int position, long id) {
                    selectedIndex = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tracks move to the create dialog, and this dialog closes. The refresh callback
            // is not called on this path.
            case R.id.myButtonCreate:
                createDialog.setSongs(songs);
                createDialog.show();
                dismiss();
                break;
            case R.id.myButtonCancel:
                dismiss();
                break;
            case R.id.myButtonAdd:
                addSongsToPlaylist();
                break;
        }
    }

    private void addSongsToPlaylist() {
        addTask = new AsyncTask<Void, Void, Boolean>() {


            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return addInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                onAdded(saved);
            }

            protected Boolean addInBackground(Void... params) {
                boolean saved = false;
                // Every track in the list is added, with no checked filter. saved becomes true for
                // any non-empty list.
                if (songs != null && songs.size() > 0) {
                    for (int i = 0; i < songs.size(); i++) {
                        Track song = songs.get(i);
                        Track existingSong = songDao.findSongByPath(song.getPath());
                        long songId = 0;
                        if (existingSong != null) {
                            songId = existingSong.getId();
                        } else {
                            songId = songDao.saveSong(song);
                        }

                        // The target playlist is looked up from the spinner position for each
                        // track.
                        long playlistId = playlists.get(selectedIndex).id;
                        playlistDao.saveSongToPlaylist(playlistId, songId);
                        // Local tracks always trigger a playlist update; others only when they
                        // carry non-empty artwork. The last such track wins the cover.
                        if (song.isLocal()){
                            if (song.getArtworkUrl() != null && !song.getArtworkUrl().equals("")) {
                                playlists.get(selectedIndex).coverPath = song.getArtworkUrl();
                            }
                            playlistDao.updatePlaylist(playlists.get(selectedIndex));
                        }else {
                            if (song.getArtworkUrl() != null && !song.getArtworkUrl().isEmpty()) {
                                playlists.get(selectedIndex).coverPath = song.getArtworkUrl();
                                playlistDao.updatePlaylist(playlists.get(selectedIndex));
                            }
                        }
                    }

                    saved = true;
                }
                return saved;
            }

            // Runs on the main thread: it hides progress, toasts the outcome, refreshes the caller
            // and closes, whether or not the save succeeded.
            protected void onAdded(Boolean saved) {
                progressDialog.dismiss();
                if (saved) {
                    Toaster.getInstance(context).show(context.getString(R.string.successful));
                } else {
                    Toaster.getInstance(context).show(context.getString(R.string.unsuccessful));
                }
                callback.onRefresh();
                dismiss();
                super.onPostExecute(saved);
            }
        };
        addTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
