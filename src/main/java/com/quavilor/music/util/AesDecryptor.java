package com.quavilor.music.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
	public static String ivText = "YOUR_IV_16_CHARS";
	public static String keyText = "YOUR_KEY_16CHARS";
	public static final IvParameterSpec ivSpec = new IvParameterSpec(
			ivText.getBytes());
	public static final SecretKeySpec keySpec = new SecretKeySpec(
			keyText.getBytes(), "AES");

	private Cipher cipher;

	public AesDecryptor() {
		try {
			this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception ex) {
		}
	}

	public String decrypt(String text) throws Exception {
		if (text == null || text.length() == 0)
			throw new Exception("Empty string");

		byte[] decrypted = null;

		try {
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			decrypted = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
		} catch (Exception ex) {
			throw new Exception("[decrypt] " + ex.getMessage() + " {" + text
					+ "}");
		}

		return (new String(decrypted, "UTF-8")).trim();
	}
}
