package com.quavilor.music.util;

import android.content.Context;
import android.util.Base64;

import com.quavilor.music.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SoundDecoder {
	public static String decodeToString(Context context, byte[] soundText) {
		// 1. base64-decode
		// 2. xor with app title
		// 3. keep only the first half of the bytes
		//
		byte[] b = xorWithKey(
				Base64.decode(soundText, Base64.DEFAULT),
				context.getString(R.string.app_title));

		byte[] finalText = new byte[b.length / 2];
		for (int i = 0; i < finalText.length; i++) {
			finalText[i] = b[i];
		}
		String str = null;
		try {
			str = new String(finalText, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	public static byte[] xorWithKey(byte[] a, String key) {
		byte[] out = new byte[a.length];
		byte[] keyBytes = key.getBytes();
		// start at the key offset given by the data length modulo the key length.
		int bitKey = a.length % key.getBytes().length;
		for (int i = 0; i < a.length; i++) {
			out[i] = (byte) (a[i] ^ keyBytes[bitKey]);
			bitKey++;
			if (bitKey >= key.getBytes().length) {
				bitKey = 0;
			}
		}
		return out;
	}

	public static byte[] readSoundResource(Context context) {
		byte[] returnLine = null;
		try {
			InputStream is = context.getResources().openRawResource(
					R.raw.sound);
			returnLine = new byte[is.available()];
			is.read(returnLine);
		} catch (Exception e) {

		}
		return returnLine;
	}
}
