/*
 * Asks for a playlist name, creates the playlist and adds any tracks given through setSong or
 * setSongs. A text watcher captures the name into playlistName as the user types. Create checks
 * that the name is set and not already taken before inserting on the thread pool. The background
 * work saves the playlist, reuses or inserts each song's row by path, links it and may update the
 * cover. The main thread then hides progress, closes the dialog and toasts success.
 */
package com.quavilor.music.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.quavilor.music.R;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.model.DownloadTask;
import com.quavilor.music.model.Track;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreatePlaylistDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private PlaylistDao playlistDao;
    private SongDao songDao;
    /**
     * Set only by the text watcher, so it stays null until the field is edited.
     */
    private String playlistName;
    private EditText nameInput;
    private List<Track> songs;
    private ProgressDialog progressDialog;
    private AsyncTask<Void, Void, Void> createTask;

    public CreatePlaylistDialog(Context context) {
        super(context);

        this.context = context;
        playlistDao = PlaylistDao.getInstance(context);
        songDao = SongDao.getInstance(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_create_playlist);
        setCancelable(false);

        this.context = context;
        songs = new ArrayList<>();

        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Please wait...");

        initViews();

    }

    public void setSong(Track song) {
        songs.clear();
        if (song != null) {
            songs.add(song);
        }
        // setText fires the text watcher, so clearing the field recomputes playlistName from the
        // empty text.
        nameInput.setText("");
    }

    public void setSongs(List<Track> songs) {
        this.songs.clear();
        // A null or empty list leaves no tracks, so Create makes an empty playlist.
        if (songs != null && songs.size() > 0) {
            this.songs.addAll(songs);
        }
        nameInput.setText("");
    }

    /**
     * The dialog is not cancelable, so back closes it only because of this explicit dismiss.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    private void initViews() {
        nameInput = (EditText) findViewById(R.id.myEditTextPlaylistName);

        findViewById(R.id.myButtonCancel).setOnClickListener(this);
        findViewById(R.id.myButtonCreate).setOnClickListener(this);
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A NumberFormatException from the helper is swallowed, and playlistName keeps its
                // previous value.
                try {
                    playlistName = Utils.getNonEmptyText(context, nameInput);
                } catch (NumberFormatException e) {
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.myButtonCreate:
                createPlaylistIfValid();
                break;
            case R.id.myButtonCancel:
                dismiss();
                break;

        }
    }

    private void createPlaylistIfValid() {
        // A missing name shows an error on the field and keeps the dialog open.
        if (playlistName == null) {
            Utils.showError(nameInput, context.getString(R.string.can_not_be_null));
            return;
        }

        // Duplicate names are rejected on the main thread before anything is inserted, and the
        // dialog stays open.
        if (playlistDao.findPlaylistByName(playlistName) != null) {
            Toaster.getInstance(context).show(context.getString(R.string.existed_playlist));
            return;
        }

        startCreateTask();
    }

    private void startCreateTask() {
        createTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                return createInBackground(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onCreated(result);
            }

            protected Void createInBackground(Void... params) {
                // The playlist row is inserted first, so its id is available for every link below.
                long playlistId = playlistDao.savePlaylist(playlistName);
                if (songs != null && songs.size() > 0) {
                    for (int i = 0; i < songs.size(); i++) {
                        Track song = songs.get(i);
                        // Null entries are skipped, not treated as failures.
                        if (song != null) {
                            Track existingSong = songDao.findSongByPath(song.getPath());
                            long songId = 0;
                            if (existingSong != null) {
                                songId = existingSong.getId();
                            } else {
                                songId = songDao.saveSong(song);
                            }

                            playlistDao.saveSongToPlaylist(playlistId, songId);
                            // Unlike the other dialogs, any non-null artwork, even empty, sets
                            // the cover; the playlist is looked up again by name to get a current
                            // row.
                            if (song.getArtworkUrl() != null) {
                                DownloadTask playlist = playlistDao.findPlaylistByName(playlistName);
                                if (playlist != null) {
                                    playlist.coverPath = song.getArtworkUrl();
                                    playlistDao.updatePlaylist(playlist);
                                }
                            }
                        }
                    }
                }
                return null;
            }

            // Always reports success. Unlike the other dialogs, no refresh callback is invoked.
            protected void onCreated(Void v) {
                super.onPostExecute(v);
                progressDialog.dismiss();
                dismiss();
                Toaster.getInstance(context).show(context.getString(R.string.successful));
            }
        };
        createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


}
