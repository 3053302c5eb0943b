/*
 * Reacts to connectivity broadcasts by bringing messaging and calling up or down. When Wi-Fi or
 * mobile data is connected and the stored login flag is set, it restarts the message schedulers.
 * It then either restarts the engine and SIP client on the existing VivaDService instance and
 * re-registers, or starts that service if no instance exists. When neither network is connected,
 * it tears the same pieces down. All of this goes through static fields of the service classes,
 * and each one is checked for null before use.
 */
package com.lanvazo.aviv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String TAG = NetworkChangeReceiver.class
			.getCanonicalName();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// Either transport being connected counts as online; a null NetworkInfo for a
			// transport the device lacks is treated as not connected.
			if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
				Log.d(TAG, "Network Available in viva service ");


				// Reconnection is skipped for logged-out users, while the disconnect branch below
				// has no login check and always stops the schedulers and XMPP.
				boolean isLoggedIn = MySharedPreference.readBoolean(
						AppController.getInstance(), "is_LoggedIn", false);
				if (isLoggedIn) {

					VivaImService.startAllScheduler();
					
					if (VivaDService.m_vivaDService != null) {
						if (VivaDService.mEngine != null) {
							VivaDService.mEngine.start();
						}
						
						if (VivaDService.mSipService != null) {
							// A registration still held from the previous network is removed
							// before the client is started again.
							if (VivaDService.mSipService.isRegistered()) {
								VivaDService.mSipService.unRegister();
							}
							VivaDService.mSipService.start();
						}
						Log.d(TAG, "Register with sip server on network change ");
						VivaDService.m_vivaDService.registerWithSipServer();
					} else {
						startSipService(context);
					}
					
				}

			} else {
				Log.d(TAG, "Network Available in viva service false");
					VivaImService.stopAllScheduler();
					
					VivaImService.unregisterFromXmpp();
					
					// Without a service instance only the schedulers and XMPP are stopped, since
					// there is no SIP client or engine to stop.
					if (VivaDService.m_vivaDService != null) {
						if (VivaDService.mSipService != null) {
							VivaDService.mSipService.unRegister();
							VivaDService.mSipService.stopStack();
						}

						if (VivaDService.mEngine != null) {
							VivaDService.mEngine.stop();
						}

					}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts VivaDService only when the saved stack choice is 1, which is also the default when
	 * nothing is stored. It also skips the start when the service is already running, so repeated
	 * connectivity broadcasts do not start it again. The stack choice read here is also copied
	 * into the global setting.
	 */
	private void startSipService(Context context) {
		try {
			GlobalVariable.CURRENT_SIP_STACK = MySharedPreference.readInteger(
					AppController.getInstance(), "sipstackselect", 1);

			if (GlobalVariable.CURRENT_SIP_STACK == 1) {
				if (!CommonUtils.isMyServiceRunning(context, VivaDService.class)) {

					Intent viva_SipService = new Intent(context,
							VivaDService.class);
					context.startService(viva_SipService);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
