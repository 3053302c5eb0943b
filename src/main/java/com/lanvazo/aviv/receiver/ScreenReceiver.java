/*
 * Receives broadcasts and does nothing with them, since onReceive has an empty body.
 */
package com.lanvazo.aviv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenReceiver extends BroadcastReceiver {
	private static final String TAG = ScreenReceiver.class
			.getCanonicalName();
	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
