package com.qualevik.identityx.sdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.qualevik.identityx.sdk.R;
import com.qualevik.identityx.sdk.Settings;
import com.qualevik.identityx.sdk.internal.common.Events;

/**
 * Receives push messages (extras "id" and "push.type": 0 new, 1 update, 2 cancel). Each is sent
 * as a NOTIFICATION event, which a running PushServiceActivity announces, and posted as a tray
 * notification that starts the activity registered for push (Settings.GCM_APP_CLASS) with the
 * message under "com.qualevik.identityx.notification". A cancel clears the tray instead.
 */
public class PushReceiver extends BroadcastReceiver {

	private static final String CHANNEL = "push";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle push = intent.getExtras();
		Events.send(context, Events.Action.NOTIFICATION, Events.State.OK, push);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if ("2".equals(push.getString("push.type"))) {
			notificationManager.cancelAll();
			return;
		}
		Intent launch = new Intent().setClassName(context, Settings.getInstance(context).getString(Settings.GCM_APP_CLASS))
				.putExtra("com.qualevik.identityx.notification", push)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.push_notification_received))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder.setChannelId(CHANNEL);
		}
		notificationManager.notify(0, builder.getNotification());
	}
}
