/*
 * Derives call-quality indicators from the current network and pushes them into whichever call
 * screens exist. A single shared receiver, held in a public static field, reads the active network
 * on each broadcast. For Wi-Fi it turns the connection's RSSI into a level and then a strength of
 * 0 to 4, and sends that strength with a Wi-Fi label to the outgoing and incoming call screens.
 * For mobile data it only sets a generation label such as 2G, 3G or 4G on the two outgoing
 * screens. Exceptions are printed and swallowed, so a bad broadcast leaves the screens as they
 * were.
 */
package com.lanvazo.aviv.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.IncomingCallView;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.activity.OutgoingCallScreen;
import com.lanvazo.aviv.utils.AppController;

import java.util.List;

public class NetworkStrengthBroadcastReceiver {
	private static final String TAG = NetworkStrengthBroadcastReceiver.class
			.getCanonicalName();
	// Wi-Fi signal levels 0 to 4, one for each tower step.
	private static final int SIGNAL_LEVELS = 5;

	public static BroadcastReceiver SignalStrengthReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				Log.i(TAG,
						"Network Strength Broadcast Receiver onReceive...");
				ConnectivityManager connManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo Info = connManager.getActiveNetworkInfo();
				// isConnectedOrConnecting also lets through a network that is still connecting;
				// with no active network only a log line is written and no screen is updated.
				if (Info != null && Info.isConnectedOrConnecting()) {

					int netType = Info.getType();
					int netSubtype = Info.getSubtype();
					
					Log.i(TAG,
							"Network Strength Broadcast Receiver  Net Type : " +netType +
									" net Sub type : " +netSubtype+ " Active Network info : " +Info.getSubtypeName());

					// Network types other than Wi-Fi and mobile match no case and cause no update.
					switch (netType) {
					case ConnectivityManager.TYPE_WIFI: {

						Log.i(TAG,
								"Network Strength Broadcast Receiver wifi enabled...");
						WifiManager wifi = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						int state = wifi.getWifiState();
						// Only the enabled state does any work; every other Wi-Fi state leaves the
						// screens unchanged.
						switch (state) {
						case WifiManager.WIFI_STATE_ENABLED:
							// An empty scan list, or one without the connected BSSID, means no
							// screen is updated on this broadcast.
							List<ScanResult> results = wifi.getScanResults();

							// Only the scan result of the currently connected access point is used
							for (ScanResult result : results) {
								if (result.BSSID.equals(wifi
										.getConnectionInfo().getBSSID())) {

									Log.i(TAG,
											"Wifi Manager Result level : " +
									result.level);

									// The level comes from the connection's own RSSI, not from the
									// matched scan result, whose level is only logged.
									int level = 0;
									// ICE_CREAM_SANDWICH and later use the platform method;
									// earlier releases use the local fallback below, both with the
									// same five levels.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
										level = WifiManager.calculateSignalLevel(
												wifi.getConnectionInfo().getRssi(),
												SIGNAL_LEVELS);
									} else {
										level = calculateSignalLevel(
												wifi.getConnectionInfo().getRssi(),
												SIGNAL_LEVELS);
									}
									double percentage = Math.abs((level * 2.5));

									// The level as a percentage of the highest one. For example,
									// level 3 of 0 to 4 gives 300 / 4 = 75, which maps to strength 3.
									int levelPercent = (level * 100)
											/ (SIGNAL_LEVELS - 1);

									// With five levels each level maps to the same strength: level
									// 0 gives 0 percent and stays at 0, level 2 gives 50 and
									// strength 2, level 4 gives 100 and strength 4.
									int signalStrength = 0;
									if (levelPercent >= 100) {
										signalStrength = 4;
									} else if (levelPercent >= 75) {
										signalStrength = 3;
									} else if (levelPercent >= 50) {
										signalStrength = 2;
									} else if (levelPercent >= 25) {
										signalStrength = 1;
									}
									Log.i(TAG,
											"Network Strength Broadcast Receiver Difference : "
													+ levelPercent
													+ " Signal Strength : "
													+ signalStrength
													+ " Wifi level : "
													+ level
													+ " Percentage : "
													+ percentage);

									// A failure while updating a screen is caught here, so the
									// loop still goes on over the remaining scan results.
									try {
										String network = AppController
												.getInstance()
												.getResources()
												.getString(R.string.info_wifi);

										// Each screen is touched only while its static instance
										// field is non-null.
										if (OutgoingCallScreen.outGoingCallScreen != null) {
											OutgoingCallScreen
													.setNetworkStrength(signalStrength);
											OutgoingCallScreen
													.setNetworkType(network);
										}

										if (OutgoingCall.outGoingCall != null) {
											OutgoingCall
													.setNetworkStrength(signalStrength);
											OutgoingCall
													.setNetworkType(network);
										}
										if (IncomingCallView.inComing_view != null) {
											IncomingCallView
													.setNetworkStrength(signalStrength);
											IncomingCallView
													.setNetworkType(network);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

								}
							}
							break;
						case WifiManager.WIFI_STATE_DISABLING:
							break;
						case WifiManager.WIFI_STATE_DISABLED:
							break;
						case WifiManager.WIFI_STATE_ENABLING:

							break;

						case WifiManager.WIFI_STATE_UNKNOWN:
							break;
						}

					}

						// Ends the Wi-Fi case; the braces above only scope that case's local
						// variables.
						break;
					case ConnectivityManager.TYPE_MOBILE: {

						Log.i(TAG,
								"Network Strength Broadcast Receiver Mobile data enabled...");

						// The label comes from TelephonyManager's current network type, not from
						// the subtype of the active NetworkInfo logged above.
						TelephonyManager teleMan = (TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE);
						int networkType = teleMan.getNetworkType();
						// Mobile updates set only the type label, and only on the two outgoing
						// call screens; the incoming screen and the strength value are left
						// unchanged. Types with empty cases, such as CDMA, UMTS and the EVDO
						// variants, change nothing.
						switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
							break;
						case TelephonyManager.NETWORK_TYPE_CDMA:
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:

							try {

								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("Edge");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("Edge");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case TelephonyManager.NETWORK_TYPE_EHRPD:
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
							break;
						case TelephonyManager.NETWORK_TYPE_HSDPA:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("3G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("3G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case TelephonyManager.NETWORK_TYPE_HSPA:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("3G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("3G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case TelephonyManager.NETWORK_TYPE_HSPAP:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("3G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("3G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case TelephonyManager.NETWORK_TYPE_HSUPA:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("3G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("3G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case TelephonyManager.NETWORK_TYPE_IDEN:
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("4G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("4G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							break;

						case TelephonyManager.NETWORK_TYPE_GPRS:

							try {
								if (OutgoingCallScreen.outGoingCallScreen != null)
									OutgoingCallScreen.setNetworkType("2G");
								if (OutgoingCall.outGoingCall != null)
									OutgoingCall.setNetworkType("2G");
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						case TelephonyManager.NETWORK_TYPE_EVDO_A:
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
							break;
						case TelephonyManager.NETWORK_TYPE_UNKNOWN:
							break;
						}
					}
						break;

					}

				} else {
					
					Log.i(TAG,
							"Network Strength Broadcast Receiver No connection");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Fallback for WifiManager.calculateSignalLevel on older API levels.
	 * 
	 * @param rssi
	 * @param numLevels
	 * @return
	 */
	private static int calculateSignalLevel(int rssi, int numLevels) {
		// Maps RSSI linearly from the range -100 to -55 onto levels 0 to numLevels - 1, rounding
		// down. For example, with five levels an RSSI of -70 gives (-70 + 100) * 4 / 45 = 120 / 45
		// = 2.67, which truncates to 2; -100 or lower gives 0 and -55 or higher gives 4.
		int MIN_RSSI = -100;
		int MAX_RSSI = -55;
		if (rssi <= MIN_RSSI) {
			return 0;
		} else if (rssi >= MAX_RSSI) {
			return numLevels - 1;
		} else {
			float inputRange = (MAX_RSSI - MIN_RSSI);
			float outputRange = (numLevels - 1);
			if (inputRange != 0)
				return (int) ((rssi - MIN_RSSI) * outputRange / inputRange);
		}
		return 0;
	}

	/**
	 * Classifies a mobile subtype as fast: EVDO revisions 0, A and B, HSDPA, HSPA, HSPAP, HSUPA,
	 * LTE, UMTS and eHRPD return true. 1xRTT, CDMA, EDGE, GPRS, iDEN, unknown and any unlisted
	 * code return false.
	 */
	private static boolean isConnectionFast(int subType) {
		boolean isFast = false;

		switch (subType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			isFast = true;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			isFast = true;
			break;

		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			break;

		}

		return isFast;
	}

}
