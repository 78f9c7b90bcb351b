package com.quavilor.music.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PlaybackController {
	
	public static boolean isRated(Context context){
		return getBoolean("ISRATED", context);
	}

	public static void setRated(Context context, boolean val){
		putBoolean("ISRATED", val, context);
	}

	public static long getLastBackTime(Context context){
		return getLong("LatTime", context);
	}

	public static void setLastBackTime(Context context, long val){
		putLong("LatTime", val, context);
	}

	public static int getMusicType(Context context){
		return getInt("ShowHomeBy", context);
	}

	public static void setMusicType(Context context, int val){
		putInt("ShowHomeBy", val, context);
	}

	public static int getCurTheme(Context context){
		return getInt("CurThemememe", context);
	}

	public static void setCurTheme(Context context, int val){
		putInt("CurThemememe", val, context);
	}

	public static int getQuantityRecently(Context context){
		return getInt("QuantityRecently", context);
	}

	public static void setQuantityRecently(Context context, int val){
		putInt("QuantityRecently", val, context);
	}

	public static boolean isSleepTimeEnabled(Context context){
		return getBoolean("SleepTimeEnable", context);
	}

	public static void setSleepTimeEnabled(Context context, boolean val){
		putBoolean("SleepTimeEnable", val, context);
	}

	public static int getPreset(Context context){
		return getInt("Preset", context);
	}

	public static void setPreset(Context context, int val){
		putInt("Preset", val, context);
	}

	public static int getBassBoost(Context context){
		return getInt("BassBoost", context);
	}

	public static void setBassBoost(Context context, int val){
		putInt("BassBoost", val, context);
	}

	public static int getVirtualizer(Context context){
		return getInt("Virtualizer", context);
	}

	public static void setVirtualizer(Context context, int val){
		putInt("Virtualizer", val, context);
	}

	public static int getEqBand(Context context, int id){
		return getInt("Eq_" + id, context);
	}

	public static void setEqBand(Context context, int id, int val){
		putInt("Eq_" + id, val, context);
	}

	public static boolean isPlaying(Context context){
		return getBoolean("PLAY_STATUS", context);
	}

	public static void setPlaying(Context context, boolean val){
		putBoolean("PLAY_STATUS", val, context);
	}

	public static boolean isEqualizerEnabled(Context context){
		return getBoolean("Equalizer_enable", context);
	}

	public static void setEqualizerEnabled(Context context, boolean val){
		putBoolean("Equalizer_enable", val, context);
	}

	public static int getCurrentIndex(Context context){
		return getInt("CUR_SONG_ITEM", context);
	}

	public static void setCurrentIndex(Context context, int val){
		putInt("CUR_SONG_ITEM", val, context);
	}

	public static int getSleepMinutes(Context context){
		return getInt("CUR_TIME_ALARM", context);
	}

	public static void setSleepMinutes(Context context, int val){
		putInt("CUR_TIME_ALARM", val, context);
	}

	public static int getSleepStartTime(Context context){
		return getInt("START_TIME_ALARM", context);
	}

	public static void setSleepStartTime(Context context, int val){
		putInt("START_TIME_ALARM", val, context);
	}

	public static int getRepeatMode(Context context){
		return getInt("REPEAT_MUSIC", context);
	}

	public static void setRepeatMode(Context context, int repeatMode){
		putInt("REPEAT_MUSIC", repeatMode, context);
	}

	public static boolean isShuffle(Context context){
		return getBoolean("SHUFFLE_MUSIC", context);
	}

	public static void setShuffle(Context context, boolean shuffleMode){
		putBoolean("SHUFFLE_MUSIC", shuffleMode, context);
	}

	public static void putLong(String key, long value, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static Long getLong(String key, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		return mPrefs.getLong(key, 0);
	}

	public static void putInt(String key, int value, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void putBoolean(String key, Boolean value, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		Editor editor = mPrefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static int getInt(String key, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		return mPrefs.getInt(key, -1);
	}

	public static boolean getBoolean(String key, Context context) {
		SharedPreferences mPrefs = context.getSharedPreferences(
				"music_pref", Activity.MODE_PRIVATE);
		return mPrefs.getBoolean(key, false);
	}
}
