package com.melderel.tempur_au.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One toast at a time: a new message replaces the one showing, and each is hidden after the given
 * number of milliseconds. Call on the main thread.
 */
public class CustomToast {

	private static Toast mToast;
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private static Runnable r = new Runnable() {
		public void run() {
			mToast.cancel();
		}
	};

	public static void showToast(Context mContext, String text, int duration) {
		mHandler.removeCallbacks(r);
		if (mToast != null)
			mToast.cancel();
		mToast = Toast.makeText(mContext, text, Toast.LENGTH_LONG);
		mHandler.postDelayed(r, duration);
		mToast.show();
	}

	public static void showToast(Context mContext, int resId, int duration) {
		showToast(mContext, mContext.getResources().getString(resId), duration);
	}
}
