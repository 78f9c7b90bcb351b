package com.quavilor.music.util;

public class ResponseDecoder {
	public static String decryptUrlToken(String text) throws Exception {
		AesDecryptor dec = new AesDecryptor();
		text = text.replace('-', '+');
		text = text.replace('_', '/');

		return dec.decrypt(text);
	}
}
