package com.quavilor.music;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.quavilor.music.config.AppConfig;
import com.quavilor.music.util.SoundDecoder;

import itool.ads.view.AdsApplication;

import java.util.HashMap;

public class PlayerApplication extends AdsApplication {
	@Override
	public void onCreate() {
		super.onCreate();

		AppConfig.soundText = SoundDecoder.decodeToString(this, SoundDecoder.readSoundResource(this));
		AppConfig.titleText = SoundDecoder.decodeToString(this, this.getString(R.string.title_des).getBytes());				
		AppConfig.submitKey = SoundDecoder.decodeToString(this, "".getBytes());
		AppConfig.feedbackKey = SoundDecoder.decodeToString(this, "".getBytes());
		AppConfig.updateKey = SoundDecoder.decodeToString(this, "".getBytes());
		AppConfig.adKey = SoundDecoder.decodeToString(this, "".getBytes());
		AppConfig.sessionKey = SoundDecoder.decodeToString(this, "".getBytes());
		AppConfig.headers = new HashMap<String, String>();
		AppConfig.headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1");

		itool.ads.config.AdsConfig.debug = false;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
