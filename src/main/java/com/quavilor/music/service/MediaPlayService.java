/*
 * Runs music playback as a started service that owns one MediaPlayer and drives it from
 * broadcasts, player callbacks, phone-call and headset events. Queue and position data live
 * outside the service: PlayQueue holds the static song list, play time, duration and buffered
 * percent, and PlaybackController stores the current index, playing flag, repeat, shuffle and
 * sleep settings, so each path re-reads the index from there. A play request goes through
 * playCurrent, which records history, then prepareSource, which resets the player and prepares
 * asynchronously. onPrepared then starts audio and the one-second progress loop, and onCompletion
 * picks the next track through advanceQueue. Receivers registered in onStartCommand are
 * unregistered in onDestroy, so the two lists must stay paired.
 */
package com.quavilor.music.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quavilor.music.R;
import com.quavilor.music.config.AppConfig;
import com.quavilor.music.util.PlaybackController;
import com.quavilor.music.util.PlayQueue;
import com.quavilor.music.util.Toaster;
import com.quavilor.music.util.Utils;
import com.quavilor.music.database.PlaylistDao;
import com.quavilor.music.database.SongDao;
import com.quavilor.music.model.Track;
import com.quavilor.music.reciever.NotificationBroadcast;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import itool.ads.network.NetworkHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The service passes itself to the MediaPlayer as every listener, so all player events arrive here
 * on the thread that created the player.
 */
public class MediaPlayService extends Service
		implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/**
	 * Delay in milliseconds between progress ticks, used both when the loop is scheduled and when
	 * it reposts itself.
	 */
	private final int progressIntervalMs = 1000;
	/**
	 * Static so other classes can read it. It becomes false when prepareSource starts a load and
	 * on errors, and true in onPrepared. resume uses it to choose between start and a full reload.
	 */
	public static boolean isPrepared = false;
	/**
	 * Bitmap passed to each showNotification call. A Glide callback or ArtworkTask sets it, and
	 * prepareSource clears it for each new track.
	 */
	private Bitmap artwork;
	/**
	 * Created once in onCreate and reused across tracks through stop and reset. onDestroy releases
	 * it and sets it to null, which is why the callbacks check for null.
	 */
	private MediaPlayer mediaPlayer;
	AudioManager audioManager;
	private NotificationManager notificationManager;
	/**
	 * Built on the thread that constructs the service, so the progress runnable runs on that
	 * thread's looper.
	 */
	private final Handler progressHandler = new Handler();
	PlaylistDao appDatabase;
	/**
	 * Set only when a call pauses audio that was actually playing, so the end of a call resumes
	 * only what the call interrupted.
	 */
	private boolean pausedByCall = false;
	SongDao songDatabase;
	/**
	 * Holds 1 after a plug broadcast and 0 after an unplug. It starts at 1, so nothing pauses
	 * before the first headset broadcast arrives.
	 */
	private int headsetState = 1;
	/**
	 * Holds the latest remote-artwork download so the next prepareSource can cancel it.
	 */
	ArtworkTask artworkTask;

	private TelephonyManager telephonyManager;
	/**
	 * Replaced on each onStartCommand after the previous listener has been detached.
	 */
	private PhoneStateListener phoneListener;

	private ComponentName mediaButtonReceiver;
	/**
	 * Computed in onCreate from MusicQuery.hasIceCreamSandwich. Every remoteClient call is gated
	 * on it.
	 */
	private static boolean remoteControlSupported = false;
	private RemoteControlClient remoteClient;

	// ─── DENSITY ─────────────────────────────────────────────────────────────────

	private static float getDensity(Context context) {
		// Display scale factor. ArtworkTask multiplies 100 by it, so a density of 2.0 gives a
		// 200×200 pixel artwork bitmap.
		return context.getResources().getDisplayMetrics().density;
	}

	// ─── SERVICE LIFECYCLE ──────────────────────────────────────────────────────

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		songDatabase = SongDao.getInstance(this);
		appDatabase = PlaylistDao.getInstance(this);
		// The player must exist before onStartCommand, which calls mediaPlayer.reset() without a
		// null check.
		initPlayer();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		remoteControlSupported = MusicQuery.hasIceCreamSandwich();
		super.onCreate();
	}

	/**
	 * Returning null means clients cannot bind. The service is controlled only through
	 * startService and broadcasts.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// ─── PLAYBACK CONTROL ───────────────────────────────────────────────────────

	public void playCurrent() {
		int currentIndex = PlaybackController.getCurrentIndex(this);

		// An empty or out-of-range queue stops the service instead of throwing. For example, with
		// 3 songs, index 3 stops playback.
		if (PlayQueue.songs == null || currentIndex < 0 || currentIndex >= PlayQueue.songs.size()) {
			stopPlayback();
			return;
		}

		Track track = PlayQueue.songs.get(currentIndex);

		// A track with an empty path also stops the service rather than handing the player an
		// empty source.
		if (track == null || track.getPath().equals("")) {
			stopPlayback();
			return;
		}

		// Update track history
		track.setInHistory(1);
		// For a song already stored, the saved row carries the stored favorite flag and the stored
		// play count plus one. For example, a stored count of 4 is saved as 5.
		Track existingTrack = songDatabase.findSongByPath(track.getPath());
		if (existingTrack != null) {
			track.setPlayCount(existingTrack.getPlayCount() + 1);
			track.setFavorite(existingTrack.isFavorite());
			songDatabase.saveSong(track);
		} else {
			// History is capped at getQuantityRecently. Below the cap a new song is simply saved.
			// At the cap, the last element of getHistorySongs is evicted first, so a limit of 20
			// with 20 entries evicts one and then saves.
			List<Track> historyTracks = songDatabase.getHistorySongs();
			if (historyTracks == null
					|| historyTracks.size() < PlaybackController.getQuantityRecently(this)) {
				songDatabase.saveSong(track);
			} else {
				int size = historyTracks.size();
				// The evicted entry is deleted outright only if it is in no playlist and is not a
				// favorite. Otherwise it stays in the database with its history flag cleared, so
				// playlist and favorite data survive.
				if (appDatabase.countPlaylistsOfSong(historyTracks.get(size - 1).getId()) == 0
						&& !historyTracks.get(size - 1).isFavorite()) {
					songDatabase.deleteSongByPath(historyTracks.get(size - 1).getPath());
				} else {
					historyTracks.get(size - 1).setInHistory(0);
					songDatabase.saveSong(historyTracks.get(size - 1));
				}
				songDatabase.saveSong(track);
			}
		}

		// Local file
		if (track.isLocal()) {
			PlayQueue.sendBufferingBroadcast(this, 1);
			prepareSource(track.getPath());
			PlayQueue.sendLyricUpdate(this, true, getString(R.string.empty_lyric));
		}
		// Network track
		else if (NetworkHelper.getInstance(this).isConnected()) {
			PlayQueue.sendBufferingBroadcast(this, 0);
			// Only spaces are escaped, so that "a b.mp3" becomes "a%20b.mp3". Other characters are
			// passed through unchanged.
			prepareSource(track.getPath().replaceAll(" ", "%20"));

			// Load lyrics if available, else show the empty-lyric message
			if (track.getLyricUrl() != null && !track.getLyricUrl().equals("")) {
				PlayQueue.sendLyricUpdate(this, true, getString(R.string.loading));
				loadLyrics(track.getLyricUrl());
			} else {
				PlayQueue.sendLyricUpdate(this, true, getString(R.string.empty_lyric));
			}
		} else {
			// Without a connection a network track cannot load. The user is told why, and
			// stopPlayback then stops the whole service.
			PlayQueue.sendBufferingBroadcast(this, 2);
			Toaster.getInstance(this).show(getString(R.string.network_not_available));
			PlaybackController.setPlaying(this, false);
			PlayQueue.sendLyricUpdate(this, true, getString(R.string.empty_lyric));
			stopPlayback();
		}
	}

	/**
	 * Clears the playing flag, tells listeners, ends the progress loop and asks the system to stop
	 * the service. onDestroy then releases the player.
	 */
	private void stopPlayback() {
		PlaybackController.setPlaying(this, false);
		PlayQueue.sendActionBroadcast(this);
		progressHandler.removeCallbacks(progressRunnable);
		stopService(new Intent(this, MediaPlayService.class));
		if (remoteControlSupported && remoteClient != null) {
			remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}
	}

	// ─── MEDIA SOURCE ───────────────────────────────────────────────────────────

	private void prepareSource(String source) {
		// Duration is zeroed first, so a completion before any progress tick takes the paused
		// branch of onCompletion instead of advancing the queue.
		PlayQueue.duration = 0;
		PlaybackController.setPlaying(this, true);
		// Whatever stop does in the current state, the reset that follows returns the player to
		// idle, which setDataSource requires.
		mediaPlayer.stop();
		mediaPlayer.reset();
		try {
			// Headers from AppConfig.headers go with every request for the source, local paths
			// included; prepareAsync returns at once and onPrepared starts playback later.
			mediaPlayer.setDataSource(this, Uri.parse(source), AppConfig.headers);
			mediaPlayer.prepareAsync();
			mediaPlayer.setOnPreparedListener(this);

			// Player callbacks are delivered on this service's looper, so onPrepared cannot run
			// before this flag is cleared.
			isPrepared = false;
			// This notification is drawn before artwork is cleared, so it still shows the previous
			// track's bitmap, or none on the first track.
			PlayQueue.showNotification(this, artwork);

			// Clear cached artwork
			artwork = null;

			// Artwork loading starts only when the current track has a non-empty artwork URL. For
			// local tracks the URL itself is not used; the picture comes from the media store by
			// album id.
			if (PlayQueue.songs.get(PlaybackController.getCurrentIndex(this)).getArtworkUrl() != null
					&& !PlayQueue.songs.get(PlaybackController.getCurrentIndex(this)).getArtworkUrl().equals("")) {
				if (PlayQueue.songs.get(PlaybackController.getCurrentIndex(this)).isLocal()) {
					try {
						// Builds the album-art content URI by appending the track's album id. For
						// example, album id 42 gives .../albumart/42.
						Uri uri = ContentUris.withAppendedId(
								Uri.parse("content://media/external/audio/albumart"),
								PlayQueue.songs.get(PlaybackController.getCurrentIndex(this)).getAlbumId());
						// Opening the descriptor only tests that album art exists; it is closed
						// unread, and the image loader fetches the URI itself.
						ParcelFileDescriptor pfd = this.getContentResolver().openFileDescriptor(uri, "r");

						if (pfd != null) {
							pfd.close();
							Glide.with(this.getApplicationContext())
									.load(uri)
									.asBitmap()
									.override(100, 100)
									.into(new SimpleTarget<Bitmap>() {
										@Override
										public void onResourceReady(Bitmap bitmap,
												GlideAnimation<? super Bitmap> animation) {
											if (bitmap != null && !bitmap.isRecycled()) {
												artwork = bitmap;
												PlayQueue.showNotification(MediaPlayService.this, artwork);
											}
										}
									});
						} else {
							// The fallback only fills the remote-control metadata editor. The
							// notification's artwork field stays null for this track.
							loadDefaultArtwork();
						}
					} catch (Error | Exception e) {
						loadDefaultArtwork();
					}

				} else {
					// Remote artwork is fetched on the shared thread pool; the previous track's
					// task is cancelled so that only the current one sets the artwork.
					if (artworkTask != null) {
						artworkTask.cancel(true);
					}
					// The task reads the current index when it runs in the background, not when it
					// is created.
					artworkTask = new ArtworkTask(this);
					artworkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

		} catch (IllegalArgumentException e) {
			PlaybackController.setPlaying(this, false);
			PlayQueue.sendActionBroadcast(this);
			progressHandler.removeCallbacks(progressRunnable);
			Toaster.getInstance(this).show(getString(R.string.could_not_bePlayed));
		} catch (IllegalStateException | IOException e) {
			PlayQueue.sendBufferingBroadcast(this, 1);
			Toaster.getInstance(this).show(getString(R.string.could_not_bePlayed));
			PlaybackController.setPlaying(this, false);
			PlayQueue.sendActionBroadcast(this);
			progressHandler.removeCallbacks(progressRunnable);
		}
	}

	/**
	 * The null check covers callbacks that arrive after onDestroy has released the player.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mediaPlayer != null) {
			if (PlayQueue.songs == null || PlayQueue.songs.size() == 0) {
				stopPlayback();
				return;
			}

			// Progress ticks fill playTime and duration only while audio is playing. Both are
			// positive only if the track really played, so a completion without them is treated as
			// a pause, not an end.
			if (PlayQueue.playTime > 0 && PlayQueue.duration > 0) {
				// Track played to its end: move on in the queue
				PlayQueue.playTime = 0;
				PlayQueue.duration = 0;
				PlayQueue.bufferedPercent = 0;
				// The play is counted for the finished track before advanceQueue changes the
				// current index.
				PlayQueue.countPlayback(this, PlayQueue.songs.get
						(PlaybackController.getCurrentIndex(this)));
				advanceQueue();
			} else {
				PlaybackController.setPlaying(this, false);
				PlayQueue.sendLyricUpdate(this, false, null);
				if (remoteControlSupported && remoteClient != null) {
					updateRemoteMetadata();
					remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * Chooses what follows a finished track. Repeat-one is checked first, then shuffle, then the
	 * next index, then wrap-around, then stopping.
	 */
	private void advanceQueue() {
		Context context = this;
		int repeatMode = PlaybackController.getRepeatMode(context);
		boolean shuffle = PlaybackController.isShuffle(context);
		int currentIdx = PlaybackController.getCurrentIndex(context);
		int queueSize = PlayQueue.songs.size();

		// Repeat mode 2 replays the current track, mode 1 wraps around the queue
		if (repeatMode == 2) {
			// The player is only seeked here, not started. onSeekComplete sees it is not playing
			// and calls resume, which restarts it because isPrepared is still true.
			mediaPlayer.seekTo(0);
			PlayQueue.sendActionBroadcast(context);
			PlayQueue.sendLyricUpdate(context, false, null);

		} else if (shuffle) {
			// Shuffle is checked before the end of the queue, so with shuffle on playback never
			// stops here. Utils.randomIndexExcluding supplies the next index.
			int nextIdx = Utils.randomIndexExcluding(currentIdx, queueSize);
			PlaybackController.setCurrentIndex(context, nextIdx);
			playCurrent();
			PlayQueue.sendActionBroadcast(context);
			PlayQueue.sendLyricUpdate(context, false, null);

		} else if (currentIdx < queueSize - 1) {
			PlaybackController.setCurrentIndex(context, currentIdx + 1);
			playCurrent();
			PlayQueue.sendActionBroadcast(context);
			PlayQueue.sendLyricUpdate(context, false, null);

		} else if (repeatMode == 1) {
			PlaybackController.setCurrentIndex(context, 0);
			playCurrent();
			PlayQueue.sendActionBroadcast(context);
			PlayQueue.sendLyricUpdate(context, false, null);

		} else {
			// At the end without repeat, the player pauses and the queue state is reset, but the
			// service keeps running and the notification is redrawn.
			pause();
			PlaybackController.setPlaying(context, false);
			PlayQueue.reset(context);
			PlayQueue.sendActionBroadcast(context);
			PlayQueue.sendLyricUpdate(context, false, null);
			PlayQueue.showNotification(context, artwork);
			if (remoteControlSupported && remoteClient != null) {
				updateRemoteMetadata();
				remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
	}

	/**
	 * Both handled error codes take the same steps, and any other code falls through with no
	 * action. Returning false makes the player call onCompletion next.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				PlayQueue.sendBufferingBroadcast(this, 2);
				if (NetworkHelper.getInstance(this).isConnected()) {
					Toaster.getInstance(this).show(getString(R.string.error_file));
				} else {
					Toaster.getInstance(this).show(getString(R.string.network_not_available));
				}
				isPrepared = false;
				PlaybackController.setPlaying(this, false);
				PlayQueue.sendLyricUpdate(this, false, null);
				PlayQueue.reset(this);
				PlayQueue.showNotification(this, artwork);
				break;

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				PlayQueue.sendBufferingBroadcast(this, 2);
				if (NetworkHelper.getInstance(this).isConnected()) {
					Toaster.getInstance(this).show(getString(R.string.error_file));
				} else {
					Toaster.getInstance(this).show(getString(R.string.network_not_available));
				}
				isPrepared = false;
				PlaybackController.setPlaying(this, false);
				PlayQueue.sendLyricUpdate(this, false, null);
				PlayQueue.reset(this);
				PlayQueue.showNotification(this, artwork);
				break;
		}
		return false;
	}

	/**
	 * Returning true reports the info event as handled.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				// Playback is paused while the buffer refills and started again at BUFFERING_END,
				// unless the user paused during buffering.
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				// Playback restarts only if the playing flag is still set, so a pause made during
				// buffering is kept.
				if (PlaybackController.isPlaying(this)) {
					mediaPlayer.start();
				}
				break;
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		isPrepared = true;
		// The callback's player is the same instance created in initPlayer.
		mediaPlayer = mp;
		mediaPlayer.start();
		scheduleProgress();
		if (remoteControlSupported && remoteClient != null) {
			updateRemoteMetadata();
			remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
		PlayQueue.sendBufferingBroadcast(this, 1);
		PlayQueue.showNotification(this, artwork);
	}

	// ─── SERVICE START ──────────────────────────────────────────────────────────

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start repeats this setup. setupRemoteControl creates the client only once, and
		// listenPhoneState replaces any earlier listener.
		if (remoteControlSupported) {
			setupRemoteControl();
		}
		listenPhoneState();
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		registerControlReceivers();
		registerReceiver(seekReceiver, new IntentFilter("com.quavilor.music.service.BROADCAST_SEEKBAR"));
		// Reset drops any loaded track, so a start without the NEW extra leaves the player idle
		// until a play broadcast arrives.
		mediaPlayer.reset();
		// Starting the loop while idle is harmless: updateProgress does nothing while the player
		// is not playing.
		scheduleProgress();
		clearNotification();

		boolean autoPlay = false;
		// START_STICKY lets the system restart the service with a null intent. This check handles
		// that, and such a restart does not auto-play.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				autoPlay = bundle.getBoolean("NEW");
			}
		}
		if (autoPlay) {
			playCurrent();
		}
		return START_STICKY;
	}

	/**
	 * Cancels one notification id, then all of this app's notifications, and removes the
	 * foreground state together with its notification.
	 */
	private void clearNotification() {
		notificationManager.cancel(9911);
		notificationManager.cancelAll();
		stopForeground(true);
	}

	@Override
	public void onDestroy() {
		// The player is released and nulled before the receivers are removed. Any callback that
		// still arrives then finds it null and takes the stop branch.
		super.onDestroy();
		PlayQueue.sendBufferingBroadcast(this, 2);
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		clearNotification();
		unregisterControlReceivers();
		unregisterReceiver(seekReceiver);
		progressHandler.removeCallbacks(progressRunnable);
		// Drops a track switch still waiting from a previous or next broadcast.
		switchHandler.removeCallbacks(playRunnable);
		unregisterReceiver(headsetReceiver);
		// Detaches the call listener so call events no longer reach a destroyed service.
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		if (remoteClient != null && audioManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				audioManager.unregisterRemoteControlClient(remoteClient);
			}
		}
	}

	// ─── PHONE STATE ────────────────────────────────────────────────────────────

	private void listenPhoneState() {
		// Detaches the old listener first, so repeated starts keep only one registered listener.
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		phoneListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						// Only audio that this listener paused is resumed when the call ends.
						if (mediaPlayer != null && pausedByCall) {
							pausedByCall = false;
							PlaybackController.setPlaying(MediaPlayService.this, true);
							resume();
						}
						break;
					case TelephonyManager.CALL_STATE_RINGING:
					case TelephonyManager.CALL_STATE_OFFHOOK:
						// Pauses only if both the flag and the player report playing. A track the
						// user had already paused is not restarted after the call.
						if (PlaybackController.isPlaying(MediaPlayService.this) && mediaPlayer != null
								&& mediaPlayer.isPlaying()) {
							pause();
							PlaybackController.setPlaying(MediaPlayService.this, false);
							pausedByCall = true;
						}
						break;
				}
			}
		};
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * A prepared player continues from its position. Otherwise playCurrent reloads the current
	 * track from the start. A null player stops the service.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void resume() {
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				PlaybackController.setPlaying(this, true);
				if (isPrepared) {
					mediaPlayer.start();
					scheduleProgress();
					if (remoteControlSupported && remoteClient != null) {
						updateRemoteMetadata();
						remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
					}
					PlayQueue.showNotification(this, artwork);
				} else {
					playCurrent();
				}
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * The partial wake lock keeps the CPU running during playback with the screen off. This
	 * requires the WAKE_LOCK permission.
	 */
	private void initPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
	}

	// ─── PLAYBACK ───────────────────────────────────────────────────────────────

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void pause() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				if (remoteControlSupported && remoteClient != null) {
					updateRemoteMetadata();
					remoteClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
				}
				PlaybackController.setPlaying(this, false);
				PlayQueue.showNotification(this, artwork);
				// The progress loop stops on pause and is restarted by scheduleProgress when
				// playback starts again.
				progressHandler.removeCallbacks(progressRunnable);
			}
		} else {
			stopPlayback();
		}
	}

	/**
	 * Registers five notification actions. unregisterControlReceivers removes the same five.
	 */
	private void registerControlReceivers() {
		registerReceiver(previousReceiver, new IntentFilter("com.quavilor.music.service.NOTIFY_PREVIOUS"));
		registerReceiver(nextReceiver, new IntentFilter("com.quavilor.music.service.NOTIFY_NEXT"));
		registerReceiver(playReceiver, new IntentFilter("com.quavilor.music.service.NOTIFY_PLAY"));
		registerReceiver(deleteReceiver, new IntentFilter("com.quavilor.music.service.NOTIFY_DELETE"));
		registerReceiver(pauseReceiver, new IntentFilter("com.quavilor.music.service.NOTIFY_PAUSE"));
	}

	private void unregisterControlReceivers() {
		unregisterReceiver(previousReceiver);
		unregisterReceiver(pauseReceiver);
		unregisterReceiver(playReceiver);
		unregisterReceiver(nextReceiver);
		unregisterReceiver(deleteReceiver);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Stores the buffered percentage, from 0 to 100, for other components to read.
		PlayQueue.bufferedPercent = percent;
	}

	/**
	 * advanceQueue and seekFromIntent are the only places that call seekTo. Here the repeat-one
	 * seek is turned back into playback.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (!mp.isPlaying()) {
			resume();
		}
	}

	/**
	 * The seek position in milliseconds comes from the AUDIO_SEEK_POS extra and defaults to 0. The
	 * seek is ignored while the player is not playing.
	 */
	public void seekFromIntent(Intent intent) {
		int position = intent.getIntExtra("AUDIO_SEEK_POS", 0);
		if (mediaPlayer.isPlaying()) {
			progressHandler.removeCallbacks(progressRunnable);
			mediaPlayer.seekTo(position);
			// Rescheduling makes the next tick come one full interval after the seek.
			scheduleProgress();
		}
	}

	// ─── PROGRESS ───────────────────────────────────────────────────────────────

	private void scheduleProgress() {
		// Removing before posting keeps a single chain. Calling this twice still leaves only one
		// progress loop.
		progressHandler.removeCallbacks(progressRunnable);
		progressHandler.postDelayed(progressRunnable, progressIntervalMs);
	}

	/**
	 * The runnable reposts itself on every run, even while paused. Only removeCallbacks ends the
	 * chain.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			progressHandler.postDelayed(this, progressIntervalMs);
		}
	};

	/**
	 * While playing, copies position and duration into PlayQueue and broadcasts them. A duration
	 * of zero or less, such as the -1 MediaPlayer reports when it is unknown, stops the service.
	 * Any exception also stops it.
	 */
	private void updateProgress() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					PlayQueue.playTime = mediaPlayer.getCurrentPosition();
					PlayQueue.duration = mediaPlayer.getDuration();
					if (PlayQueue.duration > 0) {
						// Restores the playing flag if something cleared it while audio kept
						// running.
						if (!PlaybackController.isPlaying(this)) {
							PlaybackController.setPlaying(this, true);
						}
						PlayQueue.sendActionBroadcast(this);
					} else {
						stopPlayback();
					}
				}
			} else {
				stopPlayback();
			}
		} catch (Exception e) {
			stopPlayback();
		}
	}

	// ─── HEADSET ────────────────────────────────────────────────────────────────

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		// Starts false. The sticky plug broadcast delivered on registration sets it true without
		// pausing.
		private boolean plugged = false;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("state")) {
				// Only real transitions change the state. A repeated plug or unplug value leaves
				// both fields as they are.
				if (plugged && intent.getIntExtra("state", 0) == 0) {
					plugged = false;
					headsetState = 0;
				} else if (!plugged && intent.getIntExtra("state", 0) == 1) {
					plugged = true;
					headsetState = 1;
				}
			}
			// The sticky broadcast replayed on registration only updates the state; any other
			// headset broadcast while unplugged pauses again.
			if (isInitialStickyBroadcast()) {
				return;
			}
			// State 0 pauses. Plugging back in does not resume playback.
			switch (headsetState) {
				case 0:
					pauseOnHeadsetUnplug();
					break;
				case 1:
					break;
			}
		}
	};

	private void pauseOnHeadsetUnplug() {
		PlaybackController.setPlaying(this, false);
		// An index past the end means nothing can be paused. For example, with 3 songs, index 3
		// stops the service instead.
		boolean queueExhausted = PlayQueue.songs == null
				|| PlayQueue.songs.size() - 1 < PlaybackController.getCurrentIndex(this);
		if (queueExhausted) {
			stopPlayback();
		} else {
			pause();
			PlayQueue.sendLyricUpdate(this, false, null);
			PlayQueue.reset(this);
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	// ─── REMOTE CONTROL ─────────────────────────────────────────────────────────

	@SuppressLint("NewApi")
	private void setupRemoteControl() {
		this.mediaButtonReceiver = new ComponentName(getApplicationContext(),
				new NotificationBroadcast().getClassName());
		try {
			if (remoteClient == null) {
				this.audioManager.registerMediaButtonEventReceiver(this.mediaButtonReceiver);
				Intent mediaButtonIntent = new Intent("android.intent.action.MEDIA_BUTTON");
				mediaButtonIntent.setComponent(this.mediaButtonReceiver);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
				remoteClient = new RemoteControlClient(pendingIntent);
				audioManager.registerRemoteControlClient(remoteClient);
			}
			remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
					| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
					| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_STOP
					| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Starts an empty editor and delays filling it by 500 ms. Several calls within that time
	 * produce a single fill with the latest editor.
	 */
	@SuppressLint("NewApi")
	private void updateRemoteMetadata() {
		if (remoteClient != null) {
			metadataEditor = remoteClient.editMetadata(true);
			metadataHandler.removeCallbacks(metadataRunnable);
			metadataHandler.postDelayed(metadataRunnable, 500);
		}
	}

	Handler metadataHandler = new Handler();
	/**
	 * Shared by updateRemoteMetadata, metadataRunnable and loadDefaultArtwork. The last checks it
	 * for null because prepareSource can call it before any editor exists.
	 */
	RemoteControlClient.MetadataEditor metadataEditor;

	Runnable metadataRunnable = new Runnable() {
		@Override
		public void run() {
			// Reads the track at run time, so the filled metadata matches the index current 500 ms
			// after the request.
			Track track = PlayQueue.songs.get(PlaybackController.getCurrentIndex(MediaPlayService.this));
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getArtist());
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist());
			metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getName());

			// An album id of -1 skips the media-store lookup and uses the bundled default image.
			if (track.getAlbumId() != -1) {
				try {
					Uri uri = ContentUris.withAppendedId(
							Uri.parse("content://media/external/audio/albumart"),
							track.getAlbumId());
					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
					if (pfd != null) {
						pfd.close();
						Glide.with(getApplicationContext())
								.load(uri)
								.asBitmap()
								.override(100, 100)
								.into(new SimpleTarget<Bitmap>() {
									@Override
									public void onResourceReady(Bitmap bitmap,
											GlideAnimation<? super Bitmap> animation) {
										if (bitmap != null && !bitmap.isRecycled()) {
											try {
												metadataEditor.putBitmap(
														RemoteControlClient
																.MetadataEditor
																.BITMAP_KEY_ARTWORK,
														bitmap);
											} catch (RuntimeException ignored) {
											}
											// The text fields above are committed only by an apply
											// in an artwork callback. They therefore appear on the
											// lock screen together with the bitmap.
											metadataEditor.apply();
										}
									}
								});

					} else {
						loadDefaultArtwork();
					}
				} catch (Error | Exception e) {
					loadDefaultArtwork();
				}

			} else {
				loadDefaultArtwork();
			}

			// Audio focus is requested each time metadata is filled. Focus changes are delivered
			// to onAudioFocusChange.
			audioManager.requestAudioFocus(MediaPlayService.this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			metadataHandler.removeCallbacks(metadataRunnable);
		}
	};

	/**
	 * Loads the bundled song icon at 100×100. Its apply also commits any text already written to
	 * the current editor.
	 */
	private void loadDefaultArtwork() {
		Glide.with(getApplicationContext())
				.load(R.drawable.ic_default_song)
				.asBitmap()
				.override(100, 100)
				.into(new SimpleTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
						if (bitmap != null && !bitmap.isRecycled() && metadataEditor != null) {
							try {
								metadataEditor.putBitmap(RemoteControlClient
										.MetadataEditor
										.BITMAP_KEY_ARTWORK, bitmap);
							} catch (RuntimeException ignored) {
							}
							metadataEditor.apply();
						}
					}
				});
	}

	// ─── LYRICS ─────────────────────────────────────────────────────────────────

	private void loadLyrics(String source) {
	}

	// ─── BROADCAST RECEIVERS ────────────────────────────────────────────────────

	private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentIdx = PlaybackController.getCurrentIndex(context);
			// Covers a missing queue or an index at or past the end. For example, with 2 songs and
			// index 2, the service stops.
			boolean queueEmpty = PlayQueue.songs == null || PlayQueue.songs.size() <= currentIdx;

			if (queueEmpty) {
				stopPlayback();
			} else {
				boolean shuffle = PlaybackController.isShuffle(context);
				if (shuffle) {
					int prevIdx = Utils.randomIndexExcluding(currentIdx, PlayQueue.songs.size());
					PlaybackController.setCurrentIndex(context, prevIdx);
				} else {
					if (currentIdx > 0) {
						PlaybackController.setCurrentIndex(context, currentIdx - 1);
					} else {
						// Going back from the first track wraps to the last. For example, with 4
						// songs, index 0 becomes 3.
						PlaybackController.setCurrentIndex(context, PlayQueue.songs.size() - 1);
					}
				}
				// Zeroing the counters marks the new track as not yet played. playReceiver and
				// onCompletion rely on this.
				PlayQueue.playTime = 0;
				PlayQueue.duration = 0;
				PlayQueue.bufferedPercent = 0;
				PlayQueue.sendLyricUpdate(MediaPlayService.this, true, getString(R.string.loading));
				// The load is delayed 500 ms and any pending one is dropped. Several quick presses
				// load only the final index.
				switchHandler.removeCallbacks(playRunnable);
				switchHandler.postDelayed(playRunnable, 500);
			}
		}
	};

	private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int currentIdx = PlaybackController.getCurrentIndex(context);
			boolean queueEmpty = PlayQueue.songs == null || PlayQueue.songs.size() <= currentIdx;

			if (queueEmpty) {
				clearNotification();
				stopPlayback();
			} else {
				boolean shuffle = PlaybackController.isShuffle(context);
				if (shuffle) {
					int nextIdx = Utils.randomIndexExcluding(currentIdx, PlayQueue.songs.size());
					PlaybackController.setCurrentIndex(context, nextIdx);
				} else {
					// Moving past the last track wraps to the first. For example, with 4 songs,
					// index 3 becomes 0.
					if (currentIdx >= PlayQueue.songs.size() - 1) {
						PlaybackController.setCurrentIndex(context, 0);
					} else {
						PlaybackController.setCurrentIndex(context, currentIdx + 1);
					}
				}
				PlayQueue.playTime = 0;
				PlayQueue.duration = 0;
				PlayQueue.bufferedPercent = 0;
				PlayQueue.sendLyricUpdate(MediaPlayService.this, true, getString(R.string.loading));

				// The optional DELETE and POS extras remove a queue entry after the index has
				// moved. If the removed entry lies before the new index, the index drops by one so
				// it still points at the same track. For example, index 3 with POS 1 becomes 2.
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					boolean deleteFlag = bundle.getBoolean("DELETE");
					int position = bundle.getInt("POS");
					if (deleteFlag && position >= 0 && position < PlayQueue.songs.size()) {
						PlayQueue.songs.remove(position);
						if (position < PlaybackController.getCurrentIndex(context)) {
							PlaybackController.setCurrentIndex(context,
									PlaybackController.getCurrentIndex(context) - 1);
						}
					}
				}
				switchHandler.removeCallbacks(playRunnable);
				switchHandler.postDelayed(playRunnable, 500);
			}
		}
	};

	/**
	 * Shared by the previous and next receivers so both debounce through one pending runnable.
	 * onDestroy removes it.
	 */
	Handler switchHandler = new Handler();
	Runnable playRunnable = new Runnable() {
		@Override
		public void run() {
			playCurrent();
			switchHandler.removeCallbacks(this);
		}
	};

	/**
	 * Zeroes the progress counters and then stops the service through stopPlayback.
	 */
	private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PlaybackController.setPlaying(context, false);
			PlayQueue.playTime = 0;
			PlayQueue.duration = 0;
			PlayQueue.bufferedPercent = 0;
			stopPlayback();
		}
	};

	private BroadcastReceiver playReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The queue is valid only if the index is in range. Otherwise the service stops
			// instead of throwing.
			boolean queueValid = PlayQueue.songs != null
					&& PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context)
					&& PlaybackController.getCurrentIndex(context) >= 0;

			if (queueValid) {
				PlaybackController.setPlaying(context, true);
				if (mediaPlayer != null) {
					if (!mediaPlayer.isPlaying()) {
						// A playTime of 0 means the track has not played since a switch or reset,
						// so it is loaded fresh. Otherwise playback resumes from the paused
						// position.
						if (PlayQueue.playTime == 0) {
							playCurrent();
						} else {
							resume();
						}
					} else if (PlayQueue.playTime == 0) {
						playCurrent();
					}
					// The progress loop is rescheduled here even when the track is still loading;
					// updateProgress skips ticks until the player is playing.
					scheduleProgress();
					PlayQueue.showNotification(MediaPlayService.this, artwork);
					PlayQueue.sendLyricUpdate(context, false, null);
				} else {
					stopPlayback();
				}
			} else {
				stopPlayback();
			}
		}
	};

	private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the upper bound of the index is checked before pausing. An index at or past the
			// end clears the notification and stops the service.
			boolean queueValid = PlayQueue.songs != null
					&& PlayQueue.songs.size() > PlaybackController.getCurrentIndex(context);

			if (queueValid) {
				Bundle bundle = intent.getExtras();
				boolean isAlarmTriggered = false;
				if (bundle != null) {
					isAlarmTriggered = bundle.getBoolean("ALARM");
					// An alarm-triggered pause first clears the stored alarm time and then pauses
					// only if isSleepTimeEnabled still reports true afterwards.
					if (isAlarmTriggered) {
						PlaybackController.setSleepStartTime(context, -1);
						PlaybackController.setSleepMinutes(context, -1);
					}
				}

				// A pause that is not alarm-triggered always goes ahead.
				if (isAlarmTriggered) {
					if (PlaybackController.isSleepTimeEnabled(context)) {
						PlaybackController.setPlaying(context, false);
						pause();
						PlayQueue.sendLyricUpdate(context, false, null);
					}
				} else {
					PlaybackController.setPlaying(context, false);
					pause();
					PlayQueue.sendLyricUpdate(context, false, null);
				}
			} else {
				clearNotification();
				PlaybackController.setPlaying(context, false);
				stopPlayback();
			}
		}
	};

	/**
	 * Registered for the seekbar action in onStartCommand. It passes the intent to seekFromIntent.
	 */
	private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			seekFromIntent(intent);
		}
	};

	// ─── ARTWORK TASK ────────────────────────────────────────────────────────────

	private class ArtworkTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * The context whose density and current index the download uses.
		 */
		Context context;

		public ArtworkTask(Context context) {
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Each download uses a new client with 5-second connect and read timeouts. The URL
			// comes from the track that is current when the task runs.
			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(5, TimeUnit.SECONDS);
				client.setReadTimeout(5, TimeUnit.SECONDS);
				Request request = new Request.Builder()
						.url(PlayQueue.songs.get(PlaybackController.getCurrentIndex(context))
								.getArtworkUrl())
						.build();
				Response response = client.newCall(request).execute();
				InputStream inputStream = response.body().byteStream();
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				// The image is scaled to a square 100 density-independent pixels wide, so density
				// 3.0 gives 300×300. If decoding fails, the resulting exception is caught and null
				// is returned.
				int size = (int) (100 * getDensity(context));
				return Bitmap.createScaledBitmap(bitmap, size, size, true);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * This runs on the main thread. A cancelled task gets onCancelled instead, so a replaced
		 * download never overwrites the newer track's artwork.
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			showArtwork(result);
		}

		/**
		 * Stores the result, even null, and redraws the notification with it.
		 */
		protected void showArtwork(Bitmap result) {
			super.onPostExecute(result);
			artwork = result;
			PlayQueue.showNotification(MediaPlayService.this, artwork);
		}
	}

}
