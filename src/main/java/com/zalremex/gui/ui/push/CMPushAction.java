/*
 * Turns a pushed or external url into a screen, and builds the PendingIntent for a push
 * notification. parseAction runs when a notification arrives and wraps its url in an intent for
 * MainActivity. handleThirdAction later picks a fragment from the url's scheme, host and path, and
 * switches MainActivity to it. The singleton holds no state.
 */
package com.zalremex.gui.ui.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalremex.gui.MainActivity;
import com.zalremex.gui.base.BaseFragment;
import com.zalremex.gui.common.Gloable;
import com.zalremex.gui.sharedpreference.CMLoginPreference;
import com.zalremex.gui.ui.common.CMOffLineShareFragment;
import com.zalremex.gui.ui.share.CMShareFragment;
import com.zalremex.gui.ui.wo.CMYouhuishareFragment;
import com.zalremex.gui.utils.Util;
import com.umeng.message.entity.UMessage;

import java.io.File;
import java.util.List;

/**
 * 推送和外部链接的跳转. 地址规则 (按顺序, 先中先用):
 * 1. 含 Gloable.URLINKTAG 的地址用系统浏览器打开 (同 CMJifenFragment);
 * 2. 不是 http(s) 的地址是离线包里的页面: "file:" 地址原样, 其他是
 *    Gloable.ZIPCACHEFILE/<cacheName>/ 下的相对路径 -> CMOffLineShareFragment;
 * 3. SHARECONTAINER / SHARECONTAINER1 域名下:
 *    路径 .../question/<qid> -> CMShareFragment ("url" = qid),
 *    路径含 coupon 或 youhui -> CMYouhuishareFragment;
 * 4. 其他 http(s) 地址 -> push.CMUrlFragment.
 */
public class CMPushAction {

	private static final CMPushAction instance = new CMPushAction();

	public static CMPushAction getInstance() {
		return instance;
	}

	public void handleThirdAction(String url, Context context) {
		if (Util.isEmpty(url)) {
			return;
		}
		// Trimmed first, so leading spaces cannot break scheme detection or the offline path.
		url = url.trim();
		Uri uri = Uri.parse(url);
		// Checked before the scheme, so a url containing the tag goes to the browser whatever its
		// scheme.
		if (url.contains(Gloable.URLINKTAG)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			// NEW_TASK lets this start from a context that is not an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return;
		}
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path = uri.getPath() == null ? "" : uri.getPath();
		List<String> segments = uri.getPathSegments();
		// Index of the "question" segment, or -1; the segment after it is taken as the question
		// id.
		int question = segments.indexOf("question");
		boolean shareHost = host != null
				&& (host.contains(Gloable.SHARECONTAINER) || host.contains(Gloable.SHARECONTAINER1));
		BaseFragment fragment;
		Bundle args = new Bundle();
		// The default argument is the trimmed url; the branches below overwrite it where the
		// target needs something else.
		args.putString("url", url);
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			fragment = new CMOffLineShareFragment();
			if (!"file".equalsIgnoreCase(scheme)) {
				String cacheName = new CMLoginPreference(context).getCacheName();
				// A relative url such as "page/a.html" resolves to
				// ZIPCACHEFILE/<cacheName>/page/a.html and is passed on as a file uri.
				File page = new File(Gloable.ZIPCACHEFILE, cacheName + File.separator + url);
				args.putString("url", Uri.fromFile(page).toString());
			}
		} else if (shareHost && question >= 0 && question + 1 < segments.size()) {
			fragment = CMShareFragment.getInstance();
			args.putString("url", segments.get(question + 1));
		} else if (shareHost && (path.contains("coupon") || path.contains("youhui"))) {
			fragment = new CMYouhuishareFragment();
		} else {
			fragment = new CMUrlFragment();
		}
		fragment.setArguments(args);
		MainActivity.getInstance().switchContent(fragment, true);
	}

	/**
	 * 点击通知打开 MainActivity, 附带 "url" (onNewIntent 交给 handleThirdAction).
	 * 应用在前台时另发 "showmessageDialog" 广播, MainActivity 以对话框提示这条消息.
	 */
	public PendingIntent parseAction(Context context, PendingIntent defaultIntent, UMessage msg) {
		String url = msg.url;
		// msg.url takes precedence; the "url" extra is used only when it is blank.
		if (Util.isEmpty(url) && msg.extra != null) {
			url = msg.extra.get("url");
		}
		if (!Util.isBackground(context)) {
			Intent dialog = new Intent("showmessageDialog");
			dialog.putExtra("title", msg.title);
			dialog.putExtra("url", url);
			// setPackage keeps the broadcast inside this app.
			dialog.setPackage(context.getPackageName());
			context.sendBroadcast(dialog);
		}
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code comes from the clock, so each notification gets its own PendingIntent.
		// With one shared code, FLAG_UPDATE_CURRENT would replace the url held by earlier
		// notifications.
		return PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
