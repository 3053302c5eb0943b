/*
 * Builds and posts one notification that names the caller when known and opens Welcome when
 * tapped.
 */
package com.lanvazo.aviv.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.Welcome;
import com.lanvazo.aviv.utils.GlobalVariable;

/**
 * The "remind me later" alarm of IncomingCallScreen: shows a notification to call back the
 * caller of the declined call.
 */
public class ReminderNotification extends BroadcastReceiver {

	/**
	 * A fixed id means a newer reminder replaces the one still showing instead of adding a second.
	 */
	private static final int NOTIFICATION_ID = 2001;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The alarm's intent carries no extras; the declined caller is still the last peer.
			String caller = GlobalVariable.callPeerNumber;
			// With no known caller the generic text is used; otherwise the number is put into the
			// formatted string.
			String text = caller == null ? context.getString(R.string.reminder_call_back_text)
					: context.getString(R.string.reminder_call_back_number, caller);

			// Request code 0 and no flags give each reminder the same PendingIntent to Welcome.
			// setAutoCancel removes the notification once it is tapped.
			PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Welcome.class), 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.icon_joy_act)
					.setContentTitle(context.getString(R.string.reminder_call_back_title))
					.setContentText(text)
					.setContentIntent(open)
					.setAutoCancel(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(NOTIFICATION_ID, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
