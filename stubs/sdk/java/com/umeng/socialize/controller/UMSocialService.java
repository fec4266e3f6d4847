// Stand-in for the Umeng social service: share shows a plain dialog with the last content set and
// the platforms; sign-in answers at once with a uid and token kept per platform.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

import java.util.UUID;

public class UMSocialService {
	private static final SocializeConfig CONFIG = new SocializeConfig();
	private UMediaObject media;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return CONFIG;
	}

	public boolean setShareMedia(UMediaObject media) {
		this.media = media;
		return true;
	}

	public void openShare(Activity activity, boolean forceLogin) {
		SHARE_MEDIA[] platforms = CONFIG.getPlatformOrder();
		String[] items = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			items[i] = platforms[i].toString();
		}
		TextView content = new TextView(activity);
		content.setPadding(32, 32, 32, 16);
		content.setText(media == null ? "" : media.toString());
		// Item clicks do nothing here, so nothing is shared, unlike Umeng's share board.
		new AlertDialog.Builder(activity).setCustomTitle(content).setItems(items, null)
				.setNegativeButton("取消", null).show();
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		// Unlike Umeng, no platform sign-in runs: the uid and token are random, reused per
		// platform, and onError and onCancel never fire.
		listener.onStart(platform);
		SharedPreferences prefs = context.getSharedPreferences("umeng_social", Context.MODE_PRIVATE);
		final Bundle value = new Bundle();
		for (String key : new String[] { "uid", "access_token" }) {
			String stored = prefs.getString(platform.name() + "_" + key, null);
			if (stored == null) {
				stored = UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(platform.name() + "_" + key, stored).apply();
			}
			value.putString(key, stored);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}
}
