package com.zalremex.gui.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalremex.gui.CMApplication;

public class AppTools {

	/**
	 * 是否联网, context 为空时用 Application
	 */
	public static boolean isNetConnected(Context context) {
		if (context == null) {
			context = CMApplication.getInstance();
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

}
