/*
 * Ties the signalling provider's life to the service: onCreate creates the message channel and
 * then starts SIPProvider, and onDestroy stops it. The show and onFile methods build a title, text
 * and icon and pass them to one synchronized notify, which posts on that channel and gives each
 * notification a new id. Only message notifications open a screen when tapped.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elvalio.itelmobiledialer.ims.SendMessageActivity;

import java.io.File;

/**
 * The app's start: runs the signalling provider while the service lives, and posts the
 * notifications of messages and files.
 */
public class DialerService extends Service
{
	private static final String CHANNEL = "messages";
	private int notificationId = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(CHANNEL, "Messages and files", NotificationManager.IMPORTANCE_DEFAULT));
		// A start failure is only logged, and the service keeps running without signalling.
		try {
			SIPProvider.getInstance().start(this);
		} catch (Exception e) {
			Log.e("DialerService", "Unable to start signalling", e);
		}
	}

	@Override
	public void onDestroy() {
		SIPProvider.getInstance().stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Synchronized because notificationId is read and then incremented: the first call uses
	 * request code 0 for its intent and id 1 for the notification, the next call 1 and 2.
	 */
	private synchronized void notify(String title, String text, int icon, Intent intent) {
		Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(icon)
				.setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (intent != null) {
			// Distinct request codes keep one chat's pending intent, with its extras, from being
			// matched to another's.
			builder.setContentIntent(PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_IMMUTABLE));
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++notificationId, builder.build());
	}

	public void showFileNotification(String number, String text, File file) {
		notify(number, text + " " + file.getName(), android.R.drawable.stat_sys_download_done, null);
	}

	/** Opens the chat with the number, or with the group when groupId isn't empty. */
	public void showMessageNotification(String number, String text, String groupId) {
		Intent intent = new Intent(this, SendMessageActivity.class).putExtra("number", number);
		// groupId must be non-null; an empty one means a direct chat, whose screen then reads a
		// null groupId.
		if (groupId.length() > 0) {
			intent.putExtra("groupId", groupId);
		}
		notify(number, text, android.R.drawable.sym_action_chat, intent);
	}

	public void onFileSendFailed(String number) {
		notify(number, "File sending failed.", android.R.drawable.stat_notify_error, null);
	}

	public void onFileSendError(int errorCode, String number, String reason, String callId) {
		notify(number, "File not sent: " + errorCode + " " + reason, android.R.drawable.stat_notify_error, null);
	}
}
