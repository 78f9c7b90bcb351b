/*
 * Runs a music player screen around a sliding-up panel that holds a collapsed control bar and an
 * expanded view with a cover pager, a seek bar, transport buttons and a queue list. Playback state
 * lives outside the activity, in the static PlayQueue fields and in the PlaybackController index
 * and flags. The activity reads that state, edits the queue on add, remove and delete, and drives
 * MediaPlayService either by starting it with a "NEW" extra or by PlayQueue broadcasts. Three
 * receivers registered in onCreate bring service updates back, and several Handlers debounce
 * refreshes so bursts of events collapse into one update. initViews binds the views but is not
 * called from onCreate, so it must run before onResume, where restoreState uses them.
 */
package com.quavilor.music;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;
import com.quavilor.music.adapter.BaseSongAdapter;
import com.quavilor.music.adapter.IconSongAdapter;
import com.quavilor.music.componentui.MusicPlayer;
import com.quavilor.music.componentui.PlayPauseView;
import com.quavilor.music.componentui.RepeatButton;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.dialog.AddToPlaylistDialog;
import com.quavilor.music.dialog.Dialogs;
import com.quavilor.music.dialog.SleepTimerDialog;
import com.quavilor.music.listener.ActionListener;
import com.quavilor.music.listener.IndexListener;
import com.quavilor.music.listener.RefreshListener;
import com.quavilor.music.listener.SelectionListener;
import com.quavilor.music.listener.ToggleListener;
import com.quavilor.music.model.Track;
import com.quavilor.music.service.MediaPlayService;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;
import itool.ads.ad.AdHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements View.OnClickListener, RefreshListener {
    /**
     * Playlist store consulted to count how many playlists still reference a song before its
     * SongDao row may be deleted.
     */
    protected PlaylistDao playlistStore;
    protected FragmentManager fragmentManager;
    /**
     * Assigned to this in onCreate. The runnables, listeners and helpers below read it, so none of
     * them may run before onCreate.
     */
    public Context context;
    /**
     * Resolved from the theme's colorAccent in initViews and used to tint the heart and transport
     * buttons. It stays 0 until then.
     */
    public int accentColor;
    public MusicPlayer musicPlayer;
    public SlidingUpPanelLayout slidingLayout;
    public IconSongAdapter songAdapter;
    /**
     * Screen width in dp, raised to at least 360 in onCreate. For example, a 320 dp screen is
     * stored as 360.
     */
    public int screenWidth = 360;
    /**
     * Passed to PlayQueue.openSongEditor from the detail menu. It is set to false in onCreate and
     * not changed anywhere else in this class.
     */
    public boolean ringtoneFlag;
    protected AdHelper adHelper;
    /**
     * Carries refreshRunnable for scheduleUiRefresh, which removes any pending copy before
     * posting, so at most one refresh is waiting at a time.
     */
    Handler uiHandler = new Handler();
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAdapters();
            uiHandler.removeCallbacks(this);
        }
    };
    Handler scheduleHandler = new Handler();
    Handler autoHandler = new Handler();
    /**
     * Posted two seconds after the current track is favourited. It pushes that track through
     * PlayQueue.countFavorite() if the current index still points inside the queue.
     */
    Runnable autoRunnable = new Runnable() {
        @Override
        public void run() {
            // Bounds guard: the index must be non-negative and below the queue size. For example,
            // index 3 with a queue of size 3 skips the call.
            if (PlaybackController.getCurrentIndex(context) >= 0 && PlayQueue.songs != null && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
                Track track = PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
                PlayQueue.countFavorite(context, track);
            }
            autoHandler.removeCallbacks(autoRunnable);
        }
    };
    /**
     * View references filled in by initViews. They are null before that runs, and every handler
     * below that touches them depends on it.
     */
    private TextView textCurTime;
    private TextView textMaxTime;
    private SeekBar seekBar;
    private PlayPauseView playPauseView;
    private ProgressBar progressLoading;
    private ImageButton btnNext;
    private ImageButton btnPrev;
    private ImageButton btnNextSmall;
    private ImageButton btnPrevSmall;
    private ImageButton buttonShuffle;
    private RepeatButton repeatButton;
    private ImageButton buttonFavourite;
    private ImageButton buttonMore;
    private View viewFooter;
    private TextView textSongTitle;
    private TextView textSongDescription;
    private JazzyViewPager coverPager;
    private LinearLayout dragLayout;
    /**
     * Whether the queue list is shown. updateRecyclerVisibility applies it, and it resets to false
     * on every panel state change and on every queue item selection.
     */
    private boolean recyclerVisible = false;
    private AddToPlaylistDialog playlistDialog;
    /**
     * Handles BROADCAST_BUFFER. A "buffering" extra of 0 shows the spinner for non-local tracks,
     * and any other value, or an intent with no extras, hides it. Bundle.getInt returns 0 for a
     * missing key, so extras without "buffering" count as buffering.
     */
    private BroadcastReceiver bufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int curState = extras.getInt("buffering");
                if (curState == 0) {
                    // The queue lookup can throw when the queue is null or the index is out of
                    // range. In that case the spinner is left as it is and the refresh below still
                    // runs.
                    try {
                        if (!PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).isLocal()) {
                            progressLoading.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }

                    scheduleUiRefresh();
                } else {
                    progressLoading.setVisibility(View.INVISIBLE);
                    scheduleUiRefresh();
                }

            } else {
                progressLoading.setVisibility(View.INVISIBLE);
                scheduleUiRefresh();
            }
        }
    };
    /**
     * Posted by schedulePlayerUpdate after 200 ms. It calls refreshPlayer, which binds the current
     * index and starts or resumes the service for it.
     */
    Runnable updatePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleHandler.removeCallbacks(updatePlayerRunnable);
            refreshPlayer();
        }
    };
    /**
     * Cover pager adapter holding its own copy of the queue, refilled through updateSongs.
     */
    CoverPagerAdapter coverAdapter;
    RecyclerView recyclerView;
    /**
     * Created in onCreate, then refreshed and shown from the detail menu's sleep item.
     */
    SleepTimerDialog sleepDialog;
    /**
     * Handles BROADCAST_ACTION by showing or hiding the panel and footer according to whether the
     * current index points inside the queue.
     */
    private BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFooterVisibility();
        }
    };
    private int counter = 0;
    /**
     * Handles UPDATE_UI. It syncs the seek bar, times and play state at once, defers the adapter
     * refresh, and hides the spinner whenever the controller reports that playback is stopped.
     */
    private BroadcastReceiver uiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePlayback();
            scheduleUiRefresh();
            if (!PlaybackController.isPlaying(context)) {
                progressLoading.setVisibility(View.INVISIBLE);
            }
        }
    };
    /**
     * Built once in createServiceIntent. Each start site puts its "NEW" extra again before
     * startService, and putExtras overwrites the earlier value, so each start carries its own
     * flag.
     */
    Intent serviceIntent;
    /**
     * Shown by SetRingtoneTask while the ringtone is being set, then dismissed when the task
     * finishes.
     */
    ProgressDialog progressDialog;

    /**
     * Debounces cover pager swipes. Each swipe reposts pageRunnable 500 ms ahead, so flicking
     * through several covers quickly starts only the last one.
     */
    private Handler pageHandler = new Handler();
    private Runnable pageRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends play/pause with false, refreshes the adapters, then lets schedulePlayerUpdate
            // bind the newly selected index 200 ms later.
            PlayQueue.sendPlayOrPause(context, false);
            refreshAdapters();
            schedulePlayerUpdate();
            pageHandler.removeCallbacks(this);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Created here so that SetRingtoneTask can show and dismiss it later.
        progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage("Please wait...");
        progressDialog.setTitle(null);
        // Converts the pixel width to dp before the 360 floor is applied.
        screenWidth = (int) Utils.pxToDp(Utils.getScreenWidth(this), this);
        if (screenWidth < 360) {
            screenWidth = 360;
        }
        // Set before the receivers are registered and before anything else that reads context is
        // scheduled.
        context = this;
        // These receivers stay registered from here until onDestroy, including while the activity
        // is paused. Their handlers touch views, so initViews must have run before the first
        // broadcast arrives.
        registerReceiver(uiReceiver, new IntentFilter("com.quavilor.music.service.UPDATE_UI"));
        registerReceiver(visibilityReceiver, new IntentFilter("com.quavilor.music.service.BROADCAST_ACTION"));
        registerReceiver(bufferReceiver, new IntentFilter("com.quavilor.music.service.BROADCAST_BUFFER"));

        // serviceIntent must exist before onResume, because restoreState passes it to
        // startService.
        createServiceIntent();


        this.playlistStore = PlaylistDao.getInstance(this);
        ringtoneFlag = false;
        // With no saved theme the current index is reset to 0. This checks getCurTheme(), not
        // getCurrentIndex().
        if (PlaybackController.getCurTheme(this) == -1) {
            PlaybackController.setCurrentIndex(this, 0);
        }
        // The dismiss listener is empty, so closing the sleep timer dialog has no side effect
        // here.
        sleepDialog = new SleepTimerDialog(this);
        sleepDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        // Fragment manager kept for subclasses, since nothing in this class reads it.
        fragmentManager = this.getSupportFragmentManager();
        initAds();
    }

    /**
     * Creates the ad helper and loads it at once. The panel listener shows it on every panel state
     * change.
     */
    private void initAds() {
        adHelper = AdHelper.create(this, "");
        adHelper.load();
    }

    /**
     * Clamps a negative saved theme to 0, persists the clamp, then applies that theme.
     */
    public void applyTheme() {
        int themeIndex = PlaybackController.getCurTheme(this);
        if (themeIndex < 0) {
            themeIndex = 0;
            PlaybackController.setCurTheme(this, 0);
        }
        Utils.applyTheme(this, themeIndex);
    }


    /**
     * GONE rather than INVISIBLE, so a hidden queue list takes no layout space. It needs
     * recyclerView, so it is only valid after initRecyclerView.
     */
    private void updateRecyclerVisibility() {
        if (recyclerVisible) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);

        }
    }

    /**
     * Deletes the track's file after confirmation. Here the path is held in getPath(). The
     * matching MediaStore row is removed first. Only if File.delete() succeeds is the queue fixed
     * up, the adapter row removed and the database entry dropped; otherwise a failure toast is
     * shown and nothing else changes.
     */
    public void confirmDeleteFile(final BaseSongAdapter adapter, final Track track, final int position) {
        Dialogs.showConfirmDialog(this, "Are you sure want to delete file " + track.getName()
                + " from SD card?", "Delete File", "Agree", "Cancel", new ActionListener() {
            @Override
            public void onAction() {
                int index = -1;
                File file = new File(track.getPath());
                if (file != null) {
                    // The content URI is chosen from the file path, and rows are matched by the
                    // DATA column against the absolute path. This row is removed before the file
                    // delete is attempted, whatever that delete returns.
                    Uri trackUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                    PlayerActivity.this.getContentResolver().delete(trackUri, MediaStore.MediaColumns.DATA + "=?",
                            new String[]{file.getAbsolutePath()});
                    if (file.delete()) {
                        Toaster.getInstance(context).show(getString(com.quavilor.music.R.string.success_delete));


                        // Queue fix-up, done only for a non-empty queue and a non-negative current
                        // index, and mirroring removeFromQueue. If the deleted track is the
                        // current one, the current index is kept unless it was the last slot,
                        // which wraps to 0. Otherwise the first queue entry with the same path is
                        // removed, and the current index drops by one if that entry lay before it.
                        if (PlayQueue.songs != null && PlayQueue.songs.size() > 0) {
                            int currentPosition = PlaybackController.getCurrentIndex(context);
                            if (currentPosition >= 0) {
                                if (PlayQueue.songs.get(currentPosition).getPath()
                                        .equals(track.getPath())) {
                                    if (currentPosition == PlayQueue.songs.size() - 1) {
                                        currentPosition = 0;
                                    }
                                    // Removes at the stored index, not at currentPosition, because
                                    // currentPosition may already have been wrapped to 0. For
                                    // example, with size 5 and current 4, item 4 is removed and
                                    // the index becomes 0.
                                    PlayQueue.songs.remove(PlaybackController.getCurrentIndex(context));
                                    PlaybackController.setCurrentIndex(context, currentPosition);
                                    PlayQueue.sendPlayOrPause(context, false);

                                    schedulePlayerUpdate();
                                } else {
                                    for (int i = 0; i < PlayQueue.songs.size(); i++) {
                                        if (track.getPath().equals(PlayQueue.songs.get(i).getPath())) {
                                            index = i;
                                            break;
                                        }
                                    }
                                    if (index >= 0) {
                                        PlayQueue.songs.remove(index);
                                        if (index < currentPosition) {
                                            // Keeps the index on the same track. For example,
                                            // removing index 1 while current is 3 moves current to
                                            // 2.
                                            PlaybackController.setCurrentIndex(context, currentPosition - 1);
                                        }

                                    }
                                }
                            }
                        }

                        // The adapters are refreshed from the queue first, then the caller's list
                        // row at position is removed and the SongDao row is deleted by path.
                        refreshAdapters();
                        adapter.removeItem(position);
                        SongDao.getInstance(context).deleteSongByPath(track.getPath());
                    } else {
                        Toaster.getInstance(context).show(getString(com.quavilor.music.R.string.delete_failed));
                    }
                }
            }
        }, new ActionListener() {

            @Override
            public void onAction() {
            }
        }, true);
    }

    /**
     * A song entry stays in SongDao while any playlist still references it or it is in the history
     * (inHistory 1); only when neither holds is the row deleted. Otherwise only its favourite flag
     * (isFavorite) is cleared. Playlists are counted by getId(), which serves as the song's
     * key here.
     */
    public void removeFavourite(Track item, int position) {
        SongDao ts = SongDao.getInstance(context);
        // The playlist count uses the id and the history flag comes from the passed item, not from
        // a fresh database lookup. For example, no playlists with inHistory 0 deletes the row,
        // while one playlist keeps it with isFavorite false.
        if (playlistStore.countPlaylistsOfSong(item.getId()) == 0 && item.getInHistory() == 0) {
            ts.deleteSongByPath(item.getPath());
        } else {
            item.setFavorite(false);
            ts.saveSong(item);
        }
        // Subclass hook, so a visible favourites list can reload.
        onFavouriteChanged();
    }


    /**
     * Unlinks the song from playlist id only if it already has a SongDao row. The row is then
     * deleted only when it is not marked favourite, is in no other playlist and is not in the history.
     */
    public void removeFromPlaylist(long id, Track item) {
        SongDao ts = SongDao.getInstance(context);
        // The database row, not the passed item, supplies the favourite and history flags for the
        // deletion test below.
        Track existingTrack = ts.findSongByPath(item.getPath());
        if (existingTrack != null) {
            // The song is unlinked before the count, so the count excludes this playlist. A song
            // that was only in this playlist then counts 0.
            playlistStore.removeSongFromPlaylist(id, item.getId());
            if (existingTrack.isFavorite() == false && playlistStore.countPlaylistsOfSong(item.getId()) == 0 && existingTrack.getInHistory() == 0) {
                ts.deleteSongByPath(item.getPath());
            }
        }
        // The subclass hook runs even when no row was found and nothing changed.
        onSongListChanged();
    }


    /**
     * Removes the first queue entry whose path matches item and keeps the current index on the
     * same track where it can. Removing the current track keeps its index, which then points at
     * the following track, except that removing the last slot wraps the index to 0. For example,
     * queue [A,B,C,D] with current 1 (B) and removing D leaves current 1. Removing A moves current
     * to 0, still B. Nothing happens when the queue is null, empty or has a negative current
     * index.
     */
    public void removeFromQueue(Track item) {
        int index = -1;
        if (PlayQueue.songs != null && PlayQueue.songs.size() > 0) {
            int currentPosition = PlaybackController.getCurrentIndex(context);
            if (currentPosition >= 0) {
                if (PlayQueue.songs.get(currentPosition).getPath()
                        .equals(item.getPath())) {
                    if (currentPosition == PlayQueue.songs.size() - 1) {
                        currentPosition = 0;
                    }
                    PlayQueue.songs.remove(PlaybackController.getCurrentIndex(context));
                    PlaybackController.setCurrentIndex(context, currentPosition);
                    // The current track was removed, so the player is told to stop the old track
                    // and the new current one is bound 200 ms later.
                    PlayQueue.sendPlayOrPause(context, false);

                    schedulePlayerUpdate();
                } else {
                    for (int i = 0; i < PlayQueue.songs.size(); i++) {
                        if (item.getPath().equals(PlayQueue.songs.get(i).getPath())) {
                            index = i;
                            break;
                        }
                    }
                    if (index >= 0) {
                        PlayQueue.songs.remove(index);
                        if (index < currentPosition) {
                            PlaybackController.setCurrentIndex(context, currentPosition - 1);
                        }

                    }
                }
            }
        }
        // Runs in every case, including when nothing was removed.
        refreshAdapters();
    }


    /**
     * Drops the song row when no playlist uses it and it is not a favourite. Otherwise it is kept,
     * with inHistory reset to 0; inHistory 0 is the condition the favourite toggle checks before
     * deleting a row.
     */
    public void removeFromHistory(Track item) {
        SongDao ts = SongDao.getInstance(context);
        // Uses the passed item's favourite flag. A song in a playlist or marked favourite keeps
        // its row with only the history mark cleared.
        if (playlistStore.countPlaylistsOfSong(item.getId()) == 0 && item.isFavorite() == false) {
            ts.deleteSongByPath(item.getPath());
        } else {
            item.setInHistory(0);
            ts.saveSong(item);
        }
        // Fires the favourite hook, not onSongListChanged, so subclasses reload through the same
        // path as a favourite change.
        onFavouriteChanged();
    }

    public void setRingtone(Track track) {
        // Runs on the thread pool executor, so it does not queue behind other AsyncTasks on the
        // default serial executor.
        new SetRingtoneTask(track.getPath()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Expects PlayQueue.songs to be non-null and initViews to have run. Into an empty queue the
     * track becomes index 0 and refreshPlayer starts it. Into a non-empty queue it is appended
     * only if contains() finds no equal Track, and playback is left alone.
     */
    public void addSong(Track track) {
        if (PlayQueue.songs.size() == 0) {
            PlayQueue.songs.add(track);
            songAdapter.notifyDataSetChanged();
            PlaybackController.setCurrentIndex(context, 0);
            if (PlayQueue.songs.size() > 0) {
                coverAdapter.updateSongs(PlayQueue.songs);
            }
            // setCurrentItem is only called with an index the pager currently holds.
            if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
            }
            refreshPlayer();
            scheduleUiRefresh();

        } else {
            if (!PlayQueue.songs.contains(track)) {
                PlayQueue.songs.add(track);
                songAdapter.notifyDataSetChanged();
                if (PlayQueue.songs.size() > 0) {
                    coverAdapter.updateSongs(PlayQueue.songs);
                }
                if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                    coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
                }
            }

        }


    }

    /**
     * Unlike addSong there is no duplicate check, so every element is appended. With an empty
     * queue and an empty list the index is set to 0, but refreshPlayer finds no track at 0 and
     * hides the panel.
     */
    public void addSongs(List<Track> tracks) {
        if (PlayQueue.songs.size() == 0) {
            PlayQueue.songs.addAll(tracks);
            songAdapter.notifyDataSetChanged();
            PlaybackController.setCurrentIndex(context, 0);
            if (PlayQueue.songs.size() > 0) {
                coverAdapter.updateSongs(PlayQueue.songs);
            }
            if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
            }
            refreshPlayer();
            scheduleUiRefresh();

        } else {
            PlayQueue.songs.addAll(tracks);
            songAdapter.notifyDataSetChanged();
            if (PlayQueue.songs.size() > 0) {
                coverAdapter.updateSongs(PlayQueue.songs);
            }
            if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
            }

        }


    }

    /**
     * playlistDialog is created in initViews, so both dialog methods require it to have run.
     */
    public void showPlaylistDialogForSong(Track track) {
        playlistDialog.setSong(track);
        playlistDialog.show();

    }

    public void showPlaylistDialogForSongs(List<Track> tracks) {
        playlistDialog.setSongs(tracks);
        playlistDialog.show();
    }

    /**
     * Binds every view and listener. accentColor is resolved before the transport buttons are
     * tinted, coverAdapter exists before any listener refreshes it, and songAdapter is built
     * before initRecyclerView attaches it.
     */
    protected void initViews() {

        // Toggles favourite for the current track. Requires a valid current index; an empty queue
        // throws here. If a database row exists its flag is flipped. Unfavouriting deletes the row
        // only when no playlist references it and inHistory is 0, otherwise the row is kept with
        // the flag cleared. With no row, a new favourite row is created. The queue copy is updated
        // to match so the heart icon follows the stored state.
        buttonFavourite = (ImageButton) findViewById(R.id.myImageViewFavourite);
        buttonFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Track track = PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
                SongDao ts = SongDao.getInstance(context);
                Track trackdb = ts.findSongByPath(track.getPath());
                if (trackdb != null) {
                    trackdb.setFavorite(!trackdb.isFavorite());
                    if (trackdb.isFavorite()) {
                        ts.saveSong(trackdb);
                    } else if (playlistStore.countPlaylistsOfSong(trackdb.getId()) == 0 && trackdb.getInHistory() == 0) {
                        ts.deleteSongByPath(trackdb.getPath());
                    } else {
                        trackdb.setFavorite(false);
                        ts.saveSong(trackdb);
                    }
                    PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).setFavorite(trackdb.isFavorite());
                } else {
                    track.setFavorite(true);
                    ts.saveSong(track);
                    PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).setFavorite(track.isFavorite());
                }

                // The icon follows the queue copy's flag, which was just set to the stored result.
                if (PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).isFavorite()) {
                    buttonFavourite.setImageResource(R.drawable.ic_heart);
                    buttonFavourite.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    // Two seconds after favouriting, autoRunnable syncs the current queue track
                    // through PlayQueue.countFavorite(). Un-favouriting cancels a pending sync so a
                    // quick toggle back does not push a stale state.
                    autoHandler.removeCallbacks(autoRunnable);
                    autoHandler.postDelayed(autoRunnable, 2000);
                } else {
                    buttonFavourite.setImageResource(R.drawable.ic_heart_outline);
                    autoHandler.removeCallbacks(autoRunnable);
                    buttonFavourite.clearColorFilter();
                }
                // Subclass hook, run after every toggle.
                onFavouriteChanged();
            }
        });
        textSongTitle = (TextView) findViewById(R.id.myTextViewSongTile);
        textSongDescription = (TextView) findViewById(R.id.myTextViewSongDes);
        // Selecting the title lets a marquee-ellipsized TextView scroll, and onPause and onResume
        // turn this off and on through musicPlayer.
        textSongTitle.setSelected(true);
        buttonMore = (ImageButton) findViewById(R.id.myImageButtonMore);
        buttonMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailActionPopup(v);
            }
        });


        // Reads colorAccent from the theme active at this point, so any theme change must be
        // applied before initViews for the tint to match.
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorAccent, value, true);
        accentColor = value.data;
        viewFooter = findViewById(R.id.myViewFooter);
        progressLoading = (ProgressBar) findViewById(R.id.myProgressBarLoading);
        progressLoading.setVisibility(View.INVISIBLE);
        musicPlayer = (MusicPlayer) findViewById(R.id.myMusicPlayer);
        dragLayout = (LinearLayout) findViewById(R.id.dragView);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The mini player doubles as the handle for dragging the panel.
        slidingLayout.setDragView(musicPlayer);
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // The subclass hook runs before this class's own handling of the new state.
                PlayerActivity.this.onPanelStateChanged(newState);
                if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    musicPlayer.setState(MusicPlayer.Mode.MODE_CONTROL);
                    if (textSongTitle != null) {
                        textSongTitle.setSelected(true);
                    }
                    musicPlayer.setTitleSelected(true);
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    // When expanding, the heart and title are resynced and the cover pager is
                    // refilled and moved to the current index, because the queue may have changed
                    // while collapsed.
                    updateFavouriteInfo();
                    musicPlayer.setState(MusicPlayer.Mode.MODE_INFOR);
                    songAdapter.notifyDataSetChanged();
                    if (PlayQueue.songs.size() > 0) {
                        coverAdapter.updateSongs(PlayQueue.songs);
                    }
                    if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                        coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
                    }
                    if (textSongTitle != null) {
                        textSongTitle.setSelected(true);
                    }
                    musicPlayer.setTitleSelected(false);

                }
                // The ad is shown on every state change the panel reports, and the queue list is
                // hidden whenever the panel moves.
                adHelper.show();
                recyclerVisible = false;
                musicPlayer.setNowPlaying(false);
                updateRecyclerVisibility();
            }
        });
        // Tapping the faded area over the content collapses the panel.
        slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        textCurTime = (TextView) findViewById(R.id.myTextViewCurTime);
        textMaxTime = (TextView) findViewById(R.id.myTextViewMaxTime);
        seekBar = (SeekBar) findViewById(R.id.mySeekBar);
        playPauseView = (PlayPauseView) findViewById(R.id.myTogglePlaying);
        buttonShuffle = (ImageButton) findViewById(R.id.myToggleShuffle);
        buttonShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored shuffle flag. The button background reflects the new value, and
                // a toast names it.
                if (PlaybackController.isShuffle(context)) {
                    PlaybackController.setShuffle(context, false);
                    buttonShuffle.setBackgroundResource(R.drawable.ic_shuffle_grey);
                    Toaster.getInstance(context).show(getString(R.string.shuffer_off));
                } else {
                    PlaybackController.setShuffle(context, true);
                    buttonShuffle.setBackgroundResource(R.drawable.ic_shuffle_active);
                    Toaster.getInstance(context).show(getString(R.string.shuffer_on));
                }
                Utils.animateRotateScale(buttonShuffle);
            }
        });
        repeatButton = (RepeatButton) findViewById(R.id.myRepeatButton);
        repeatButton.setOnRepeatButtonClickListener(new IndexListener() {

            @Override
            public void onIndexChange(int repeatIndex) {
                PlaybackController.setRepeatMode(context, repeatIndex);
                // Repeat index 0, 1 and 2 map to off, all and one. Any other value is still saved
                // but shows no toast.
                switch (repeatIndex) {
                    case 0:
                        Toaster.getInstance(context).show(getString(R.string.repeat_off));
                        break;
                    case 1:
                        Toaster.getInstance(context).show(getString(R.string.repeat_all));
                        break;
                    case 2:
                        Toaster.getInstance(context).show(getString(R.string.repeat_one));
                        break;
                }
                Utils.animateRotateScale(repeatButton);
            }
        });

        // The shuffle icon and repeat mode start from the stored settings, so they survive
        // restarts.
        if (PlaybackController.isShuffle(this)) {
            buttonShuffle.setBackgroundResource(R.drawable.ic_shuffle_active);
        } else {
            buttonShuffle.setBackgroundResource(R.drawable.ic_shuffle_grey);
        }
        repeatButton.setRepeatMode(PlaybackController.getRepeatMode(this));
        // The seek bar is restored only while playing with a known duration, and otherwise keeps
        // its layout defaults until updatePlayback runs.
        if (PlaybackController.isPlaying(this) && PlayQueue.duration > 0) {
            seekBar.setProgress(PlayQueue.playTime);
            seekBar.setMax(PlayQueue.duration);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek. The setProgress calls in updatePlayback report fromUser
                // false, so they do not feed back into a seek.
                if (fromUser) {
                    seekTo(progress);
                }

            }
        });
        // Pressing play with no running service starts it with "NEW" set to true instead of
        // resuming, since there is no player to resume. Pausing always goes through
        // PlayQueue.sendPauseBroadcast().
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playPauseView.isPlaying()) {
                    playPauseView.play();
                    if (!Utils.isServiceRunning(context, MediaPlayService.class.getName())) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NEW", true);
                        serviceIntent.putExtras(bundle);
                        startService(serviceIntent);
                    } else {
                        // playPauseView.play() ran just before this, so isPlaying() is true here
                        // and the service is told to play.
                        PlayQueue.sendPlayOrPause(context, playPauseView.isPlaying());
                    }
                } else {
                    PlayQueue.sendPauseBroadcast(context);
                    playPauseView.pause();
                }
                scheduleUiRefresh();
            }
        });

        // The play/pause icon starts from the stored playing flag.
        if (PlaybackController.isPlaying(this)) {
            playPauseView.play();
        } else {
            playPauseView.pause();
        }

        // The full-size and small prev/next buttons all route to this activity's onClick, which
        // switches on the view id.
        btnPrev = (ImageButton) findViewById(R.id.myImageButtonPrev);
        btnPrev.setOnClickListener(this);
        btnNext = (ImageButton) findViewById(R.id.myImageButtonNext);
        btnNext.setOnClickListener(this);
        btnPrev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btnNext.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);


        btnPrevSmall = (ImageButton) findViewById(R.id.myImageButtonPrevSmall);
        btnPrevSmall.setOnClickListener(this);
        btnNextSmall = (ImageButton) findViewById(R.id.myImageButtonNextSmall);
        btnNextSmall.setOnClickListener(this);
        btnPrevSmall.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btnNextSmall.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        coverPager = (JazzyViewPager) findViewById(R.id.mySubViewPage);
        // The transition effect is looked up by enum constant name, so a misspelt name throws
        // IllegalArgumentException.
        JazzyViewPager.TransitionEffect animation = JazzyViewPager.TransitionEffect.valueOf("Accordion");
        coverPager.setTransitionEffect(animation);
        // ViewPager raises limits below 1 to 1, so neighbouring covers are still kept.
        coverPager.setOffscreenPageLimit(0);
        // The pager starts empty with its own list, which updateSongs later refills with copies of
        // the queue.
        ArrayList<Track> coverTracks = new ArrayList<Track>();
        coverAdapter = new CoverPagerAdapter(coverTracks);
        coverPager.setAdapter(coverAdapter);
        coverPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                // A programmatic setCurrentItem to the already stored index also fires this
                // callback, and the check ignores it so that syncing the pager does not restart
                // playback.
                if (index != PlaybackController.getCurrentIndex(context)) {
                    // The index is stored at once, while playback of it is deferred 500 ms by
                    // pageRunnable.
                    PlaybackController.setCurrentIndex(context, index);
                    pageHandler.removeCallbacks(pageRunnable);
                    pageHandler.postDelayed(pageRunnable, 500);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        initPanelListeners();

        playlistDialog = new AddToPlaylistDialog(context, this);
        // Picking a queue item rebinds the player to the stored index and hides the queue list.
        songAdapter = new IconSongAdapter(this, PlayQueue.songs, 4, new SelectionListener() {
            @Override
            public void onSelect(int index) {
                refreshPlayer();
                recyclerVisible = false;
                musicPlayer.setNowPlaying(false);
                updateRecyclerVisibility();
            }
        });
        initRecyclerView();
    }

    private void initPanelListeners() {
        // The mini player's play toggle mirrors the big button. Turning on with no service running
        // starts it with "NEW" true, and any other case broadcasts the requested state.
        musicPlayer.setOnPlayToggleListener(new ToggleListener() {

            @Override
            public void onToggle(boolean on) {
                if (on) {
                    if (!Utils.isServiceRunning(context, MediaPlayService.class.getName())) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NEW", true);
                        serviceIntent.putExtras(bundle);
                        startService(serviceIntent);
                    } else {
                        PlayQueue.sendPlayOrPause(context, on);
                    }
                } else {
                    PlayQueue.sendPlayOrPause(context, on);
                }
                scheduleUiRefresh();

            }
        });


        musicPlayer.setPanelOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only COLLAPSED expands, and any other state collapses.
                if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                } else {
                    slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });


        // The queue toggle shows or hides the list directly, and the next panel state change
        // resets it to hidden.
        musicPlayer.setOnQueueToggleListener(new ToggleListener() {

            @Override
            public void onToggle(boolean on) {
                recyclerVisible = on;
                updateRecyclerVisibility();

            }
        });

        musicPlayer.setOnClickListenerClose(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
    }

    /**
     * Works in two passes. The first sets the heart from the SongDao row, and the second sets it
     * again from the queue copy's flag, so the queue copy decides what is finally shown. With no
     * valid current index the heart is shown empty, and the title and artist are left untouched.
     */
    private void updateFavouriteInfo() {
        if (PlayQueue.songs != null && PlaybackController.getCurrentIndex(context) >= 0
                && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
            Track track = PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
            buttonFavourite.setVisibility(View.VISIBLE);
            SongDao ts = SongDao.getInstance(context);
            Track trackStore = ts.findSongByPath(PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).getPath());
            if (trackStore != null) {
                if (trackStore.isFavorite()) {
                    buttonFavourite.setImageResource(R.drawable.ic_heart);
                    buttonFavourite.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                } else {
                    buttonFavourite.setImageResource(R.drawable.ic_heart_outline);
                    buttonFavourite.clearColorFilter();
                }
            } else {
                buttonFavourite.setImageResource(R.drawable.ic_heart_outline);
                buttonFavourite.clearColorFilter();
            }


            if (PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).isFavorite()) {
                buttonFavourite.setImageResource(R.drawable.ic_heart);
                buttonFavourite.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            } else {
                buttonFavourite.setImageResource(R.drawable.ic_heart_outline);
                buttonFavourite.clearColorFilter();
            }

            // The title and artist come from the queue copy, not the database row.
            textSongTitle.setText(track.getName());
            textSongDescription.setText(track.getArtist());
        } else {
            buttonFavourite.clearColorFilter();
            buttonFavourite.setImageResource(R.drawable.ic_heart_outline);
            buttonFavourite.setVisibility(View.VISIBLE);
        }
    }

    private void seekTo(int position) {
        // Seeking while paused first runs refreshPlayer, which zeroes the counters and starts or
        // resumes the current track, so a paused seek also resumes playback.
        if (!playPauseView.isPlaying()) {
            refreshPlayer();
        }
        PlayQueue.sendSeekBroadcast(this, position);
    }

    /**
     * Shows the spinner at once for non-local tracks, then defers refreshPlayer by 200 ms. Several
     * prev/next presses within that window bind only the final index. If the current-track lookup
     * throws, for example on an empty queue, the spinner step is skipped.
     */
    public void schedulePlayerUpdate() {
        try {
            if (!PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)).isLocal()) {
                progressLoading.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }


        scheduleHandler.removeCallbacks(updatePlayerRunnable);
        scheduleHandler.postDelayed(updatePlayerRunnable, 200);
    }

    public void refreshPlayer() {
        int index = PlaybackController.getCurrentIndex(this);
        // The counters are zeroed so that the seek bar and times show 0 until the service reports
        // progress for the new track.
        PlayQueue.playTime = (0);
        PlayQueue.duration = (0);
        PlayQueue.bufferedPercent = (0);

        // A valid index binds the track, reveals the panel if hidden, and starts the service with
        // "NEW" true or broadcasts play. Otherwise the panel and footer are hidden.
        if (PlayQueue.songs != null && index >= 0 && PlayQueue.songs.size() > index) {
            musicPlayer.bindTrack(PlayQueue.songs.get(index));
            if (dragLayout.getVisibility() != View.VISIBLE) {
                dragLayout.setVisibility(View.VISIBLE);
                viewFooter.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
            if (!Utils.isServiceRunning(this, MediaPlayService.class.getName())) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("NEW", true);
                serviceIntent.putExtras(bundle);
                startService(serviceIntent);
            } else {
                PlayQueue.sendPlayBroadcast(this);
            }
            // This runs right after the reset, so the UI first shows zero progress.
            updatePlayback();
        } else {
            if (dragLayout.getVisibility() != View.GONE) {
                dragLayout.setVisibility(View.GONE);
                viewFooter.setVisibility(View.GONE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
    }

    private void createServiceIntent() {
        try {
            this.serviceIntent = new Intent(this, MediaPlayService.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same visibility rules as updatePlayback's branches, but it never binds a track or resets the
     * counters. It shows or hides the panel and footer, then delegates to updatePlayback when a
     * track exists.
     */
    private void updateFooterVisibility() {
        int index = PlaybackController.getCurrentIndex(this);
        if (index >= 0 && PlayQueue.songs != null && PlayQueue.songs.size() > index) {
            if (dragLayout.getVisibility() != View.VISIBLE) {
                dragLayout.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            if (viewFooter.getVisibility() != View.VISIBLE) {
                viewFooter.setVisibility(View.VISIBLE);
            }
            updatePlayback();
        } else {
            if (dragLayout.getVisibility() != View.GONE) {
                dragLayout.setVisibility(View.GONE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
            if (viewFooter.getVisibility() != View.GONE) {
                viewFooter.setVisibility(View.GONE);
            }

        }
    }

    /**
     * With a valid current index this copies the counters into the seek bar, times and play icon
     * and reveals the panel if hidden. Otherwise it hides the panel and footer. The favourite row
     * is refreshed in both cases.
     */
    private void updatePlayback() {
        if (PlaybackController.getCurrentIndex(this) >= 0 && PlayQueue.songs != null
                && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(this)) {

            musicPlayer.refreshTrack();
            musicPlayer.setPlay(PlaybackController.isPlaying(this));
            seekBar.setProgress(PlayQueue.playTime);
            seekBar.setMax(PlayQueue.duration);
            // Percent times duration over 100. For example, 40% of 200000 ms gives 80000. The
            // product fits an int only while bufferedPercent times duration stays at or below
            // 2147483647, which for 100% means durations up to 21474836 ms.
            seekBar.setSecondaryProgress((PlayQueue.bufferedPercent * PlayQueue.duration) / 100);

            // Holds whole seconds, not minutes. For example, 125000 ms becomes 125 before
            // formatting.
            int curminutes = (PlayQueue.playTime / 1000);
            textCurTime.setText("" + Utils.formatTime(curminutes));
            int maxminutes = (PlayQueue.duration / 1000);
            textMaxTime.setText("" + Utils.formatTime(maxminutes));
            // The play/pause view is changed only when it disagrees with the controller's state.
            if (PlaybackController.isPlaying(this)) {
                if (!playPauseView.isPlaying()) {
                    playPauseView.play();
                }
            } else if (playPauseView.isPlaying()) {
                playPauseView.pause();
            }
            if (dragLayout.getVisibility() != View.VISIBLE) {

                dragLayout.setVisibility(View.VISIBLE);
                viewFooter.setVisibility(View.VISIBLE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

        } else {
            if (dragLayout.getVisibility() != View.GONE) {

                dragLayout.setVisibility(View.GONE);
                viewFooter.setVisibility(View.GONE);
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        }
        updateFavouriteInfo();

    }

    /**
     * Runs on every resume. If the service is not running it is started with "NEW" false and the
     * panel is hidden. If the service is running with a valid index the panel is shown collapsed
     * with the current track bound. Otherwise the panel is hidden. A running service therefore
     * always returns the panel to collapsed.
     */
    private void restoreState() {
        if (!Utils.isServiceRunning(this, MediaPlayService.class.getName())) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("NEW", false);
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
            dragLayout.setVisibility(View.GONE);
            viewFooter.setVisibility(View.GONE);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            musicPlayer.setPlay(false);
        } else if (PlaybackController.getCurrentIndex(context) >= 0 && PlayQueue.songs != null
                && PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)) {
            dragLayout.setVisibility(View.VISIBLE);
            viewFooter.setVisibility(View.VISIBLE);
            musicPlayer.bindTrack(PlayQueue.songs.get(PlaybackController.getCurrentIndex(context)));
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            updatePlayback();
        } else {
            dragLayout.setVisibility(View.GONE);
            viewFooter.setVisibility(View.GONE);
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }


    }

    /**
     * Sends play without checking that the service is running, then updates the icon directly.
     */
    public void startPlayback() {
        PlayQueue.sendPlayOrPause(context, true);
        scheduleUiRefresh();
        playPauseView.play();
    }

    @Override
    public void onClick(View v) {
        // Prev wraps from 0 to the last slot and next wraps from the last slot to 0. For example,
        // with 4 songs prev at 0 gives 3 and next at 3 gives 0. With shuffle on, both pick
        // Utils.randomIndexExcluding(index, quantity). On an empty queue prev stores -1 and next
        // stores 0, and refreshPlayer then hides the panel.
        int index = PlaybackController.getCurrentIndex(context);
        int quantity = PlayQueue.songs.size();
        switch (v.getId()) {

            case R.id.myImageButtonPrevSmall:
            case R.id.myImageButtonPrev:

                if (PlaybackController.isShuffle(context)) {
                    index = Utils.randomIndexExcluding(index, quantity);
                } else {
                    if (index > 0) {
                        index--;
                    } else {
                        index = PlayQueue.songs.size() - 1;
                    }
                }
                PlaybackController.setCurrentIndex(context, index);

                // The old track is paused or stopped through sendPlayOrPause(false), and the new
                // index is started by refreshPlayer once schedulePlayerUpdate's 200 ms delay
                // passes.
                PlayQueue.sendPlayOrPause(context, false);
                refreshAdapters();
                schedulePlayerUpdate();

                break;
            case R.id.myImageButtonNextSmall:
            case R.id.myImageButtonNext:
                if (PlaybackController.isShuffle(context)) {
                    index = Utils.randomIndexExcluding(index, quantity);
                } else {
                    if (index < PlayQueue.songs.size() - 1) {
                        index++;
                    } else {
                        index = 0;
                    }
                }
                PlaybackController.setCurrentIndex(context, index);
                PlayQueue.sendPlayOrPause(context, false);
                refreshAdapters();
                schedulePlayerUpdate();
                break;

        }

    }

    /**
     * Each call pushes the pending refreshAdapters 500 ms later, so a burst of broadcasts yields
     * one adapter refresh.
     */
    public void scheduleUiRefresh() {
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.postDelayed(refreshRunnable, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each receiver was registered in onCreate, and they are unregistered together here.
        unregisterReceiver(visibilityReceiver);
        unregisterReceiver(uiReceiver);
        unregisterReceiver(bufferReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the title marquee while the activity is in the background.
        musicPlayer.setTitleSelected(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        musicPlayer.setTitleSelected(true);
        // restoreState re-reads service and queue state each time the activity comes to the front,
        // since the service may have changed both meanwhile.
        restoreState();
        scheduleUiRefresh();
    }

    /**
     * Empty hooks overridden by subclasses. The panel listener calls this one, the favourite
     * toggle, removeFavourite and removeFromHistory call onFavouriteChanged, and
     * removeFromPlaylist calls onSongListChanged.
     */
    protected void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
    }

    protected void onFavouriteChanged() {
    }

    protected void onSongListChanged() {
    }

    protected void refreshAdapters() {
        // Does nothing until initViews has created songAdapter. When the queue is empty the pager
        // keeps its previous list, and exceptions from the pager step are caught so the list
        // refresh still stands.
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
            try {
                if (PlayQueue.songs.size() > 0) {
                    coverAdapter.updateSongs(PlayQueue.songs);
                }
                if (coverAdapter.getCount() > PlaybackController.getCurrentIndex(context)) {
                    coverPager.setCurrentItem(PlaybackController.getCurrentIndex(context));
                }
            } catch (Exception e) {

            }
        }
    }

    private void initRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Fixed size tells RecyclerView that item changes do not resize the list itself. The list
        // starts with whatever recyclerVisible currently holds.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(songAdapter);
        updateRecyclerVisibility();
    }

    /**
     * Inflates menu_song_detail, and DetailMenuListener handles the choice.
     */
    public void showDetailActionPopup(View v) {
        final PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_song_detail, popup.getMenu());
        popup.setOnMenuItemClickListener(new DetailMenuListener());
        popup.show();
    }


    public void openFeedback() {

        startActivity(new Intent(this, FeedbackActivity.class));
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
    }

    class DetailMenuListener implements PopupMenu.OnMenuItemClickListener {

        public DetailMenuListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The current track is read before the switch, so every menu item, including sleep,
            // settings and feedback, needs a valid current index. The null checks below only cover
            // a null element in the queue.
            final Track track = PlayQueue.songs.get(PlaybackController.getCurrentIndex(context));
            switch (item.getItemId()) {

                case R.id.action_sleep_time:
                    sleepDialog.refreshTime();
                    sleepDialog.show();
                    return true;

                case R.id.action_setting:
                    openSettings();
                    return true;

                case R.id.action_feedback:
                    openFeedback();
                    return true;

                case R.id.action_song_add_to_playlist:
                    if (track != null) {
                        showPlaylistDialogForSong(track);
                    }
                    return true;

                case R.id.action_song_ringtone_maker:
                    if (track != null) {
                        // ringtoneFlag is passed through unchanged to the song editor.
                        PlayQueue.openSongEditor(context, ringtoneFlag, track);
                    }
                    return true;
                case R.id.action_song_set_ringtone:
                    if (track != null) {
                        setRingtone(track);
                    }
                    return true;

            }
            // Unknown ids return false so that other menu handling can still run.
            return false;
        }
    }

    /**
     * Pages are built from the adapter's own list. coverImage and pageText are overwritten by each
     * instantiateItem call, so they refer only to the most recently built page.
     */
    public class CoverPagerAdapter extends PagerAdapter {
        private List<Track> songs;
        private ImageView coverImage;
        private TextView pageText;
        private LayoutInflater inflater = null;

        public CoverPagerAdapter(List<Track> songs) {
            this.songs = songs;
        }

        /**
         * Copies into the adapter's own list rather than keeping the caller's. Passing
         * PlayQueue.songs is safe because clear() affects only the adapter's list. The argument
         * must not be that same list, or clear() would empty it before addAll().
         */
        public void updateSongs(List<Track> songs) {
            this.songs.clear();
            this.songs.addAll(songs);
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager destroy and rebuild every page on
            // notifyDataSetChanged, so each updateSongs redraws the covers and their position
            // labels.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) PlayerActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.viewpage_cover_flow, container, false);
            coverImage = (ImageView) view.findViewById(R.id.myImageViewCover);
            pageText = (TextView) view.findViewById(R.id.myTextViewPage);
            // One-based label. For example, position 2 of 5 songs shows "3/5".
            pageText.setText((position + 1) + "/" + songs.size());
            // getArtworkUrl() holds a filesystem path that is loaded as a file URI. A null or
            // empty value shows the default album image, and load failures show the default song
            // image.
            if (songs.get(position).getArtworkUrl() != null && !songs.get(position).getArtworkUrl().equals("")) {
                Picasso.with(context).load(Uri.parse("file://" + songs.get(position).getArtworkUrl())).error(R.drawable.ic_default_song)
                        .placeholder(R.drawable.ic_default_song).into(coverImage);
            } else {
                Picasso.with(context).load(R.drawable.ic_default_albulm).error(R.drawable.ic_default_song)
                        .placeholder(R.drawable.ic_default_song).into(coverImage);
            }

            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Registers the page with JazzyViewPager under its position for the transition effect,
            // and destroyItem later finds the view again by that position.
            coverPager.setObjectForPosition(view, position);
            return view;
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return songs != null ? songs.size() : 0;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(coverPager.findViewFromObject(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // When the pager hands over an OutlineContainer, the page view is its first child, so
            // that child is compared with the object.
            if (view instanceof OutlineContainer) {
                return ((OutlineContainer) view).getChildAt(0) == object;
            } else
                return view == object;
        }
    }

    /**
     * Sets the track at songPath as the default ringtone off the UI thread. The progress dialog is
     * shown before the work and dismissed afterwards, followed by a success or failure toast.
     */
    class SetRingtoneTask extends AsyncTask<Void, Void, Boolean> {
        String songPath;

        public SetRingtoneTask(String songPath) {
            this.songPath = songPath;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, so only Utils.setDefaultRingtone's result crosses back
            // to the UI thread.
            return Utils.setDefaultRingtone(context, songPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showRingtoneResult(result);
        }

        protected void showRingtoneResult(Boolean result) {
            progressDialog.dismiss();
            // The Boolean is unboxed here, and true selects the success toast.
            if (result) {

                Toaster.getInstance(context).show(getString(R.string.success_set_ringtone));
            } else {
                Toaster.getInstance(context).show(getString(R.string.fail_set_ringtone));
            }
        }
    }
}
