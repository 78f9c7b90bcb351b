package com.quavilor.music.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilor.music.R;

public class Toaster {
	private static Toaster instance;
	private static Toast toast;
	TextView messageView;

	public static Toaster getInstance(Context context) {
		if (instance == null) {
			instance = new Toaster(context);
		}
		return instance;
	}

	public Toaster(Context context) {
		View viewer = LayoutInflater.from(context).inflate(
				R.layout.layout_toast, null);
		messageView = (TextView) viewer
				.findViewById(R.id.myTextViewMessage);
		toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 300);
		toast.setView(viewer);
	}

	public void show(String msg) {
		messageView.setText(msg);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
