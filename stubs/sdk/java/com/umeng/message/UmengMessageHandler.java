// Stand-in for the Umeng push message handler: shows a message as a notification that opens the
// app's launcher activity.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
	/**
	 * This stub posts every message as a notification. Umeng's handler sends custom messages to
	 * dealWithCustomMessage instead.
	 */
	public void handleMessage(Context context, UMessage msg) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel("push", "推送", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "push");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(context.getApplicationInfo().icon).setContentTitle(msg.title).setContentText(msg.text)
				.setTicker(msg.ticker).setAutoCancel(true).setContentIntent(getClickPendingIntent(context, msg));
		manager.notify(msg.msg_id == null ? 0 : msg.msg_id.hashCode(), builder.build());
	}

	public PendingIntent getClickPendingIntent(Context context, UMessage msg) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return launch == null ? null : PendingIntent.getActivity(context, 0, launch,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
