package com.quavilor.music.util;

public class SqlEscaper {
	public static String quote(String text)	{
		if (text == null) return null;
			
		StringBuffer sb = new StringBuffer();
		text = text.replaceAll("'", "''");
		sb.append("'").append(text).append("'");	
		
		return sb.toString();
	}
}
