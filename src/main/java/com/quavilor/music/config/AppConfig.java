/*
 * Public static strings and a string map shared app-wide. Each stays null until some code assigns
 * it.
 */
package com.quavilor.music.config;

import java.util.Map;

public class AppConfig {
	public static String soundText;
	public static String titleText;
	public static String submitKey;
	public static String feedbackKey;
	public static String updateKey;
	public static String adKey;
	public static String sessionKey;
	public static Map<String, String> headers;
}
