package com.quavilor.music.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.quavilor.music.EditSoundActivity;
import com.quavilor.music.MainActivity;
import com.quavilor.music.R;
import com.quavilor.music.config.AppConfig;
import com.quavilor.music.model.Track;
import com.quavilor.music.network.RemoteServiceProvider;
import com.quavilor.music.service.MediaPlayService;
import com.quavilor.music.service.MusicQuery;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayQueue {
	public static List<Track> songs;
	public static String lyric = "";
	public static int bufferedPercent = 0;
	public static int playTime = 0;
	public static int duration = 0;

	public static void reset(Context context) {
		playTime = 0;
		duration = 0;
		bufferedPercent = 0;
	}

	public static void sendPlayBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				"com.quavilor.music.service.NOTIFY_PLAY"));
	}

	public static void sendPauseBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				"com.quavilor.music.service.NOTIFY_PAUSE"));
	}

	public static void sendNextBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				"com.quavilor.music.service.NOTIFY_NEXT"));
	}

	public static void sendPreviousBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				"com.quavilor.music.service.NOTIFY_PREVIOUS"));
	}

	public static void sendDeleteBroadcast(Context context) {
		context.sendBroadcast(new Intent(
				"com.quavilor.music.service.NOTIFY_DELETE"));
	}

	public static void sendSeekBroadcast(Context context, int progress) {
		Intent broadCastIntent = new Intent(
				"com.quavilor.music.service.BROADCAST_SEEKBAR");
		broadCastIntent.putExtra("AUDIO_SEEK_POS", progress);
		context.sendBroadcast(broadCastIntent);
	}

	public static void sendPlayOrPause(Context context, boolean isPlay){
		if (isPlay) {
			sendPlayBroadcast(context);
		}else{
			sendPauseBroadcast(context);
		}
	}
	
	public static void sendBufferingBroadcast(Context context, int percent){
		Intent broadCastIntent = new Intent(
				"com.quavilor.music.service.BROADCAST_BUFFER");
		broadCastIntent.putExtra("buffering", percent);
		context.sendBroadcast(broadCastIntent);
	}
	
	public static void sendActionBroadcast(Context context){
		Intent broadCastIntent = new Intent(
				"com.quavilor.music.service.BROADCAST_ACTION");
		context.sendBroadcast(broadCastIntent);
	}
	
	public static void sendLyricUpdate(Context context, boolean isLoading, String text){
		Intent broadCastIntent = new Intent(
				"com.quavilor.music.service.UPDATE_UI");
		Bundle bundle = new Bundle();
		if (text != null) {
			lyric = text;
			bundle.putString("LYRIC", text);
		}
		bundle.putBoolean("NEW_LYRIC", isLoading);
		broadCastIntent.putExtras(bundle);
		context.sendBroadcast(broadCastIntent);
	}
	
	public static void countPlayback(Context context, Track song){
		if (song != null && !song.isLocal()) {
			RemoteServiceProvider.getRemoteServices(false).getSubmitCount("", AppConfig.submitKey,
					"push_count_action_item",
					"playback_count", context.getPackageName(),
					song	.getItemId(),
					itool.ads.util.DeviceUtils.getDeviceId(context),
					itool.ads.util.DeviceUtils.getCountryCode(context),
					new Callback<Object>() {
				
						@Override
						public void success(Object arg0, Response arg1) {
							
						}
						
						@Override
						public void failure(RetrofitError arg0) {
							
						}
					});
		}
	}
	
	public static void countFavorite(Context context, Track song){
		if (song != null && !song.isLocal()) {
			RemoteServiceProvider.getRemoteServices(false).getSubmitCount("", AppConfig.submitKey,
					"push_count_action_item",
					"favoritings_count", context.getPackageName(), song
							.getItemId(),
					itool.ads.util.DeviceUtils.getDeviceId(context),
					itool.ads.util.DeviceUtils.getCountryCode(context), new Callback<Object>() {
						
						@Override
						public void success(Object arg0, Response arg1) {
						}
						
						@Override
						public void failure(RetrofitError arg0) {
							
						}
					});
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static void showNotification(final Context context, Bitmap bitmap) {
		final int index = PlaybackController.getCurrentIndex(context);
		String songName = songs.get(index).getName();
		String artistName = songs.get(index).getArtist();
		
		Intent intent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("NEW", false);
		intent.putExtras(bundle);
		PendingIntent pIntent = PendingIntent.getActivity(
				context.getApplicationContext(), (int) (Math.random() * 100),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		RemoteViews notificationView = new RemoteViews(context
				.getApplicationContext().getPackageName(), R.layout.custom_notification);
		RemoteViews bigNotificationView = new RemoteViews(context
				.getApplicationContext().getPackageName(),
				R.layout.big_notification);

		Notification notification = new NotificationCompat.Builder(
				context.getApplicationContext())
				.setSmallIcon(R.drawable.ic_notification_small)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentIntent(pIntent).build();
		bindNotificationButtons(context, notificationView);
		bindNotificationButtons(context, bigNotificationView);
        
		notification.contentView = notificationView;
		if (MusicQuery.hasJellyBean()) {
			notification.bigContentView = bigNotificationView;
		}

		if (PlaybackController.isPlaying(context)) {
			notification.contentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
			notification.contentView.setViewVisibility(R.id.btnPlay, View.GONE);
		} else {
			notification.contentView.setViewVisibility(R.id.btnPause, View.GONE);
			notification.contentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
		}

		if (MusicQuery.hasJellyBean()) {
			if (PlaybackController.isPlaying(context)) {
				notification.bigContentView.setViewVisibility(R.id.btnPause, View.VISIBLE);
				notification.bigContentView.setViewVisibility(R.id.btnPlay, View.GONE);
			} else {
				notification.bigContentView.setViewVisibility(R.id.btnPause, View.GONE);
				notification.bigContentView.setViewVisibility(R.id.btnPlay, View.VISIBLE);
			}
		}
		try {
			if (bitmap != null) {
				notification.contentView.setImageViewBitmap(R.id.imageViewAlbumArt, bitmap);
				if (MusicQuery.hasJellyBean()) {
					notification.bigContentView.setImageViewBitmap(
							R.id.imageViewAlbumArt, bitmap);
				}
			} else {
				notification.contentView
						.setImageViewResource(R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);
				if (MusicQuery.hasJellyBean()) {
					notification.bigContentView.setImageViewResource(
							R.id.imageViewAlbumArt, R.drawable.ic_default_albulm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		notification.contentView.setTextViewText(R.id.textSongName, songName);
		notification.contentView.setTextViewText(R.id.textAlbumName, artistName);
		if (MusicQuery.hasJellyBean()) {
			notification.bigContentView.setTextViewText(
					R.id.textSongName, songName);
			notification.bigContentView.setTextViewText(
					R.id.textAlbumName, artistName);
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		((MediaPlayService) context).startForeground(9911, notification);
	}
	
	public static void bindNotificationButtons(Context context,
			RemoteViews views) {
		// Define receiver when notification buttons clicked
		Intent delete = new Intent("com.quavilor.music.service.NOTIFY_DELETE");
		Intent previous = new Intent("com.quavilor.music.service.NOTIFY_PREVIOUS");
		Intent next = new Intent("com.quavilor.music.service.NOTIFY_NEXT");
		Intent play = new Intent("com.quavilor.music.service.NOTIFY_PLAY");
		Intent pause = new Intent("com.quavilor.music.service.NOTIFY_PAUSE");
		views.setOnClickPendingIntent(R.id.btnPrevious, PendingIntent
				.getBroadcast(context.getApplicationContext(), 0, previous,
						PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.btnDelete, PendingIntent
				.getBroadcast(context.getApplicationContext(), 0, delete,
						PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, next,
				PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.btnPlay, PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, play,
				PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.btnPause, PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, pause,
				PendingIntent.FLAG_UPDATE_CURRENT));
	}
	
	public static void openSongEditor(Context context, boolean fromGetContentIntent, Track song){
		try {
			PlayQueue.sendPauseBroadcast(context);
			Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(song.getPath()));
			intent.putExtra("FILETITLE", song.getName());
			intent.putExtra("was_get_content_intent", fromGetContentIntent);
			intent.setClass(context, EditSoundActivity.class);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
}
