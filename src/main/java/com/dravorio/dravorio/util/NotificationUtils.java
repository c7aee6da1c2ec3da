/*
 * Builds a status bar notification for a push message and posts it under an id taken from a
 * counter, so a new message adds a notification instead of replacing the last one. On Android 8
 * and up the "push" channel is created first, because a builder there needs a channel id.
 */
package com.dravorio.dravorio.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.dravorio.dravorio.R;

/**
 * Posts the push messages as status bar notifications, each under its own id.
 */
public class NotificationUtils {

	private static final String CHANNEL_ID = "push";
	private static int nextId = 1;

	/** A non-empty ticker is shown as the status bar text. */
	public static void showNotification(Context context, String title, String text, String ticker,
			PendingIntent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(text)
				.setContentIntent(intent).setAutoCancel(true);
		if (!TextUtils.isEmpty(ticker)) {
			builder.setTicker(ticker);
		}
		// The counter starts at 1 and lives only as long as the process, so ids start over after a
		// restart.
		manager.notify(nextId++, builder.build());
	}
}
