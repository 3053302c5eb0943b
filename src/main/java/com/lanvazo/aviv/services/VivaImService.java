/*
 * Runs an Android background service that keeps one XMPP chat connection to an ejabberd server
 * through Smack, sends and receives chat messages, and mirrors their state in the local chat
 * database and in any open chat screen. onStartCommand starts a LoginInXmpp task, which drops any
 * old connection, builds a new configuration from stored settings, connects and logs in, then
 * registers listeners for incoming messages, delivery receipts and presence. Two single-thread
 * scheduled executors run alongside it: one starts a new login every minute while the connection
 * is missing or down, the other asks ChatService to resend undelivered messages every two minutes.
 * All connection, scheduler and notification state is held in static fields, so every caller
 * shares one connection, one receipt id and one notification. An incoming message is stored,
 * handed to the chat adapter, reloads the history list, and raises a grouped notification when its
 * sender's chat is not the one open.
 */
package com.lanvazo.aviv.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ChatTabs;
import com.lanvazo.aviv.activity.ComposeChat;
import com.lanvazo.aviv.activity.ScreenChat;
import com.lanvazo.aviv.adapter.ChatAdapter;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.GeneralSettings;
import com.lanvazo.aviv.utils.IMEvent;
import com.lanvazo.aviv.utils.IMUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * A started, unbound service that returns START_STICKY; since its working state is static, it
 * outlives any one instance of the service.
 */
public class VivaImService extends Service {

	private static final String TAG = VivaImService.class.getCanonicalName();

	/**
	 * Period in minutes of the connection check; the first check also waits one minute after the
	 * scheduler starts.
	 */
	private static final int CHAT_CONNECTION_CHECK_INTERVAL = 1;

	/**
	 * Period in seconds between resend passes; the first pass runs 15 seconds after the scheduler
	 * starts.
	 */
	private static final int MESSAGE_RESEND_INTERVAL = 120;

	/**
	 * Milliseconds sendMessage waits for a message's delivery receipt before Smack calls the
	 * exception callback instead, so 20000 means 20 seconds.
	 */
	public static final int MESSAGE_SEND_TIMEOUT = 20000;

	/**
	 * Runs checkIMConnection; it is replaced on each start and set to null on each stop.
	 */
	private static ScheduledExecutorService chatConnectionService;

	/**
	 * Runs sendUndeliveredChats; it is replaced and cleared in the same way as
	 * chatConnectionService.
	 */
	private static ScheduledExecutorService chatMessageSendService;

	/**
	 * Builder for the current connection, made afresh in createConnection on each login and
	 * cleared by unregisterFromXmpp.
	 */
	public static XMPPTCPConnectionConfiguration.Builder mConnectionConfiguration = null;

	/**
	 * The single shared connection. It is null before the first login and after
	 * unregisterFromXmpp, so callers here test both null and isConnected before they use it.
	 */
	public static AbstractXMPPConnection mXmppConnection = null;

	private static DeliveryReceiptManager deliveryReceipts;

	// notification shown up
	private static final int mNotificationId = 1;
	/**
	 * Assigned only when the first notification is posted, so clearMessageNotification does
	 * nothing before then.
	 */
	private static NotificationManager mNotifyMgr;
	private static NotificationCompat.Builder notificationBuilder;

	/**
	 * Latest message text for each sender number, used for the inbox lines of the notification.
	 * Once five senders are held, addNotification neither adds nor updates any entry until
	 * clearIMNotifFromMemory empties the map.
	 */
	private static HashMap<String, String> imNotifications = new HashMap<String, String>();

	/**
	 * Shared by all sendMessage calls; the response callback keeps its own copy of the id of the
	 * message it waits for.
	 */
	private static String recepitId = "";

	/**
	 * Background HandlerThread that is started in onCreate and quit in onDestroy.
	 */
	private HandlerThread thread;

	@Override
	public void onCreate() {
		try {
			thread = new HandlerThread("ServiceStartArguments",
					Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			// The login runs off the main thread because connect and login block on network I/O.
			// Each start command launches a new login, and that login first drops any existing
			// connection.
			LoginInXmpp loginAcc = new LoginInXmpp();
			// From Honeycomb on, execute() runs AsyncTasks one after another, so the thread pool
			// executor is chosen to let the login run alongside other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginAcc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loginAcc.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// START_STICKY asks the system to recreate the service after it has been killed, which
		// calls onStartCommand again and so logs in afresh.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service cannot be bound; components start it instead.
		return null;
	}

	@Override
	public void onDestroy() {
		try {
			// The schedulers are stopped before the disconnect, so no later check or resend pass
			// runs against the connection that is being dropped.
			thread.quit();
			stopAllScheduler();
			unregisterFromXmpp();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Disconnects any previous connection before building a new one, so repeated logins do not
	 * leave several connections open.
	 */
	private static void logInEjabberdServer() {
		try {
			unregisterFromXmpp();
			createConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a new sent-message row through ComposeChatService, keyed by the receipt id and
	 * holding the given status.
	 */
	private static void saveMessage(String toAddress, String messageContent,
			String recepitId, int chatStatus) {
		ComposeChatService chatService = new ComposeChatService();
		chatService.storeSentMessage(AppController.getContext(), toAddress,
				messageContent, recepitId, chatStatus);
	}

	/**
	 * Rewrites an existing row's id from oldId to newReceiptId and sets its status; sendMessage
	 * uses it when it is called for a message that is already stored. The handler is closed in
	 * finally even when the update throws.
	 */
	private static void updateReceiptId(String oldId, String newReceiptId,
			int chatStatus) {
		DatabaseHandler db = new DatabaseHandler(AppController.getContext());
		try {
			db.updateChatIDAndStatus(oldId, newReceiptId, chatStatus);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Sends one chat message and records its status in the local store: 0 when saved before
	 * sending, 1 when the stanza is handed to the connection, 2 when its delivery receipt
	 * arrives, and 4 when offline or when sending throws. It returns the receipt id only on the
	 * connected path and null otherwise. The method is synchronized because every call shares the
	 * static recepitId.
	 */
	public synchronized static String sendMessage(String recipient,
			String messageContent, boolean isNeedToAdd, String oldReceiptId) {
		// Reset first, so if the catch block is reached before addTo runs, it updates an empty id
		// rather than the id from an earlier call.
		recepitId = "";
		try {
			if (mXmppConnection != null && mXmppConnection.isConnected()) {

				// IMUtils converts the recipient before it becomes the message's to address.
				String recipientJid = IMUtils.getXmppUserID(recipient);

				Message msg = new Message(recipientJid, Message.Type.chat);
				// addTo puts a receipt request on the message and returns the message's stanza id,
				// which then becomes the row's key in the local store.
				recepitId = DeliveryReceiptRequest.addTo(msg);
				Log.i(TAG, "Receipt ID for message : " + recepitId);

				// save the sending message
				if (isNeedToAdd) {
					// The row is written before the stanza is sent, so it already exists when
					// status 1 and status 2 are written.
					saveMessage(recipient, messageContent, recepitId, 0);
				} else {
					updateReceiptId(oldReceiptId, recepitId, 0);
				}

				msg.setBody(messageContent);
				// The callbacks keep this message's id: recepitId belongs to the next call by then.
				final String sentReceiptId = recepitId;
				// This filter accepts only the delivery receipt of this message, so the response
				// listener fires when it arrives. If none arrives within MESSAGE_SEND_TIMEOUT, the
				// exception callback runs instead.
				StanzaFilter receiptFilter = new StanzaFilter() {

					@Override
					public boolean accept(Stanza stanza) {
						Log.i(TAG,
								"Stanza id for sending d the message : "
										+ stanza.getStanzaId());
						// A stanza that carries no receipt extension is rejected before any id is
						// compared.
						DeliveryReceipt receipt = stanza.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
						return receipt != null && sentReceiptId.equals(receipt.getId());
					}
				};

				StanzaListener stanzaListener = new StanzaListener() {
					@Override
					public void processPacket(Stanza packet)
							throws SmackException.NotConnectedException {
						Log.i(TAG, "Process packet Lisenter : "
								+ packet.getFrom());
						ChatService chatService = new ChatService();
						chatService.updateChatStatus(sentReceiptId, 2);
						Log.i(TAG, "Chat status updated successfully receipt ID : "
										+ sentReceiptId);
					}
				};

				ExceptionCallback exceptionCallback = new ExceptionCallback() {
					@Override
					public void processException(Exception exception) {
						// This callback only logs. A message whose receipt times out keeps status
						// 1 in the store.
						exception.printStackTrace();
						Log.i(TAG,
								"Process Exception Lisenter : "
										+ exception.getMessage());
						Log.i(TAG,
								"Receipt ID for Exception failed message : "
										+ sentReceiptId);
					}
				};
				ChatService chatService = new ChatService();
				// Status 1 is written just before the hand-off, so a fast receipt's 2 comes after it.
				chatService.updateChatStatus(recepitId, 1);
				// Sends the message and registers the filter, the listener and the exception
				// callback in a single call; the 20000 ms wait starts here.
				mXmppConnection.sendStanzaWithResponseCallback(msg, receiptFilter,
						stanzaListener, exceptionCallback, MESSAGE_SEND_TIMEOUT);
				Log.i(TAG, "Return after sending the stanza message : "
						+ recepitId);
				return recepitId;
			} else {
				// On the offline path no stanza is built and the method returns null, so a caller
				// can take null to mean the message was not sent.
				Log.i(TAG, "Ejabberd not connected : ");
				if (isNeedToAdd) {
					// Offline messages get a local id of send time in millis followed by the
					// recipient, so millis 1000 and recipient "x" give "1000x". This id keeps queued
					// rows distinct until a resend replaces it with a real receipt id through
					// oldReceiptId.
					saveMessage(recipient, messageContent,
							System.currentTimeMillis() + recipient, 4);
				} else {
					updateReceiptId(oldReceiptId, System.currentTimeMillis()
							+ recipient, 4);
				}
			}
		} catch (Exception e) {
			// If the exception comes after addTo, recepitId holds this message's id and its row is
			// marked 4; if it comes earlier, the id is still the empty string from the reset.
			e.printStackTrace();
			Log.i(TAG, "Unable to send message ");
			ChatService chatService = new ChatService();
			chatService.updateChatStatus(recepitId, 4);
		}
		return null;
	}

	/**
	 * Stops the resend scheduler and then the connection check; each stop does nothing when its
	 * executor field is already null.
	 */
	public static void stopAllScheduler() {
		stopMessageSendScheduler();
		stopIMConnectionCheckService();
	}

	public static void startAllScheduler() {
		startConnectionCheckScheduler();
		startMessageSendScheduler();
	}

	private static void startConnectionCheckScheduler() {
		try {
			// Creates a new single-thread pool each time, so a caller must stop the old one first,
			// as createConnection does.
			chatConnectionService = Executors.newScheduledThreadPool(1);
			// The first run comes one minute after the start and then every
			// CHAT_CONNECTION_CHECK_INTERVAL minutes, so a start at minute 0 checks at minutes 1,
			// 2, 3 and so on.
			chatConnectionService.scheduleAtFixedRate(checkIMConnection, 1,
					CHAT_CONNECTION_CHECK_INTERVAL, TimeUnit.MINUTES);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void stopIMConnectionCheckService() {
		try {
			if (chatConnectionService != null) {
				// shutdownNow cancels the pending runs and interrupts a run in progress; clearing
				// the field makes a second stop do nothing.
				chatConnectionService.shutdownNow();
				chatConnectionService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void stopMessageSendScheduler() {
		try {
			if (chatMessageSendService != null) {
				chatMessageSendService.shutdownNow();
				chatMessageSendService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void startMessageSendScheduler() {
		try {
			chatMessageSendService = Executors.newScheduledThreadPool(1);
			// The first pass runs after 15 seconds and later passes every 120 seconds, that is 15,
			// 135 and 255 seconds after the start.
			chatMessageSendService.scheduleAtFixedRate(sendUndeliveredChats,
					15, MESSAGE_RESEND_INTERVAL, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a fresh login when there is no connection or when it has dropped, and leaves a live
	 * connection alone. Because that login's createConnection restarts both schedulers, the
	 * executor that runs this check is replaced during the login.
	 */
	private static Runnable checkIMConnection = new Runnable() {
		@Override
		public void run() {
			// The catch matters because scheduleAtFixedRate cancels all later runs once a run
			// throws.
			try {
				Log.i(TAG, "Run checkIMConnection scheduler for every 1 Minutes");
				if (mXmppConnection != null) {
					if (!mXmppConnection.isConnected()) {
						loginWithXmpp();
					}
				} else {
					loginWithXmpp();

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passes each resend pass to ChatService; the catch keeps one failed pass from stopping all
	 * later ones, for the same scheduleAtFixedRate reason.
	 */
	private static Runnable sendUndeliveredChats = new Runnable() {
		@Override
		public void run() {
			try {
				Log.i(TAG,
						"Run sendUndeliveredChats scheduler for every "
								+ MESSAGE_RESEND_INTERVAL + " Seconds");
				ChatService chatService = new ChatService();
				chatService.sendUndeliveredMessages();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reads the server settings and the user's number, copies them into GeneralSettings, builds a
	 * configuration that requires TLS, then connects, logs in, auto-accepts roster subscriptions
	 * and announces presence.
	 */
	private static void createConnection() {
		try {
			String mobile_no_str = CommonUtils.getMyMobileNumber(AppController
					.getInstance());
			String countryCode = CommonUtils.getCountryCode(AppController
					.getInstance());

			GeneralSettings.HOST = CommonUtils.getEjabberdHost();
			GeneralSettings.PORT = CommonUtils.getEjabberdPort();
			GeneralSettings.PASSWORD = CommonUtils.getEjabberdPassword();
			GeneralSettings.SERVICE = CommonUtils.getEjabberdService();
			// The user name is the country code followed by the mobile number, so code "44" and
			// number "7000" give "447000"; the same value also serves as the nick name and the
			// resource.
			GeneralSettings.USER_NAME = countryCode + mobile_no_str;
			GeneralSettings.NICK_NAME = countryCode + mobile_no_str;

			mConnectionConfiguration = XMPPTCPConnectionConfiguration
					.builder();
			mConnectionConfiguration.setUsernameAndPassword(
                    GeneralSettings.USER_NAME, GeneralSettings.PASSWORD);
			mConnectionConfiguration.setResource(GeneralSettings.USER_NAME);
			mConnectionConfiguration.setPort(GeneralSettings.PORT);
			mConnectionConfiguration.setHost(GeneralSettings.HOST);
			// SecurityMode.required makes the connection fail unless TLS is negotiated.
			mConnectionConfiguration
					.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
			mConnectionConfiguration.setServiceName(GeneralSettings.SERVICE);
			mConnectionConfiguration.setSendPresence(true);

			// These stream management defaults are static and apply to every XMPPTCPConnection
			// created afterwards, so they are set before the connection is built.
			XMPPTCPConnection.setUseStreamManagementDefault(true);
			XMPPTCPConnection.setUseStreamManagementResumptiodDefault(true);
			// Started before the login, so a login that fails is tried again by the connection
			// check. Stopping before starting matters because the start methods overwrite the
			// static executor fields. Without the stop, each new login would leave the previous
			// pools running with no reference to shut them down.
			stopAllScheduler();
			startAllScheduler();
			mXmppConnection = new XMPPTCPConnection(
					mConnectionConfiguration.build());
			// connect and login throw on failure and the outer catch swallows it, which leaves
			// mXmppConnection set but not connected; the connection check then sees this and logs
			// in again.
			mXmppConnection.connect();
			Log.i(TAG, "Is connected with xmpp server using smack : "
					+ mXmppConnection.isConnected() + " User name : "
					+ GeneralSettings.USER_NAME);

			mXmppConnection.login();
			// Registers the receipt and last-activity parsers in the static ProviderManager, which
			// every connection uses.
			configure();

			Roster roster = Roster.getInstanceFor(mXmppConnection);
			// accept_all makes the roster approve each incoming subscription request
			// automatically.
			roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

			try {
				// Its status "Available" is the exact string that the presence listener compares
				// when it decides to show a peer as online.
				Presence presence = new Presence(Presence.Type.available);
				presence.setStatus("Available");
				presence.setPriority(24);
				presence.setMode(Presence.Mode.available);
				mXmppConnection.sendStanza(presence);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs in to the ejabberd server in the background, then registers the
	 * message, delivery receipt and presence listeners.
	 */
	public static class LoginInXmpp extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			logInEjabberdServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// These run after every login, on the UI thread, and attach to whatever connection the
			// login left behind. The other two methods skip a null connection, while
			// addReceivedMessageListener relies on its catch for that case.
			addReceivedMessageListener();
			setUpDeliveryReceipts();
			addPresenceListener();
		}
	}

	/**
	 * Approves a subscription from userId by sending a subscribed presence, then adds userId to
	 * the roster under the name user with no groups. It does nothing without a live connection.
	 */
	public static void createEntry(String user, String userId) {
		try {
			if (mXmppConnection != null && mXmppConnection.isConnected()) {
				Roster roster = Roster.getInstanceFor(mXmppConnection);
				// Maintain the entries
				if (!roster.isLoaded()) {
					// reloadAndWait blocks the caller until the roster arrives or the wait times
					// out.
					roster.reloadAndWait();
				}
				Presence response = new Presence(Presence.Type.subscribed);
				response.setTo(userId);
				mXmppConnection.sendStanza(response);
				roster.createEntry(userId, user, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both fields end up null when disconnect succeeds, so later callers see the offline state; if
	 * disconnect throws, the catch skips the nulling.
	 */
	public static void unregisterFromXmpp() {
		try {
			if (mXmppConnection != null) {
				mXmppConnection.disconnect();
			}
			mXmppConnection = null;
			if (mConnectionConfiguration != null) {
				mConnectionConfiguration = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the lastActivity value from the server's last-activity reply about userId, or -1
	 * when offline or when the query fails.
	 */
	public static long getLastActivity(String userId) {
		try {
			if (mXmppConnection != null && mXmppConnection.isConnected()) {
				LastActivity activity = LastActivityManager.getInstanceFor(
						mXmppConnection).getLastActivity(userId);
				return activity.lastActivity;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Cancels only the single shared notification; the sender map is cleared separately by
	 * clearIMNotifFromMemory.
	 */
	public static void clearMessageNotification() {
		try {
			if (mNotifyMgr != null) {
				mNotifyMgr.cancel(mNotificationId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one notification, id 1, which each new message replaces. Its content line names the
	 * latest sender, and an inbox list shows up to five senders with their latest text. Tapping it
	 * opens that chat when there is one sender, and the chat tabs when there are several.
	 */
	@SuppressWarnings("deprecation")
	private static void createNotification(String title, String message,
			String number) {
		try {

			String fromAddress = "";
			Uri alarmSound = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			// The sender is recorded before the lines are built, so the new message appears among
			// them, unless five other senders already fill the map.
			addNotification(number, message);
			try {
				com.lanvazo.aviv.adapter.DatabaseHandler db = new com.lanvazo.aviv.adapter.DatabaseHandler(
						AppController.getContext());
				// substring(2) drops the first two characters of the number before the name
				// lookup; a number shorter than two characters throws there, and the catch leaves
				// fromAddress empty.
				fromAddress = db
						.getNameFromJoyDb(number.substring(2)) + " : ";
			} catch (Exception e) {
				e.printStackTrace();
			}
			Bitmap notifyIcon = BitmapFactory.decodeResource(
					AppController.getContext().getResources(),
					R.drawable.icon_joy_act);

			notificationBuilder = new NotificationCompat.Builder(
					AppController.getContext())
					.setSmallIcon(R.drawable.icon_joy_act)
					.setLargeIcon(notifyIcon)
					.setContentTitle(title)
					.setContentText(fromAddress + message).setAutoCancel(true)
					.setSound(alarmSound);

			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle("Message :");
			Iterator<String> senderIterator = imNotifications.keySet()
					.iterator();

			int lineCount = 1;
			String openChat = "";
			// HashMap order is unspecified, so the lines do not follow the order in which the
			// messages arrived.
			while (senderIterator.hasNext() && lineCount <= 5) {
				String key = senderIterator.next();
				String value = imNotifications.get(key);
				openChat = key;
				// Reset for each sender, so a failed lookup does not reuse the previous sender's
				// name.
				fromAddress = "";
				try {
					com.lanvazo.aviv.adapter.DatabaseHandler db = new com.lanvazo.aviv.adapter.DatabaseHandler(
							AppController.getContext());
					fromAddress = db
							.getNameFromJoyDb(key.substring(2)) + " : ";
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the lookup fails, fromAddress stays empty and the raw key is shown instead.
				if (fromAddress.equals("")) {
					fromAddress = key;
				}
				inboxStyle.addLine(fromAddress + value);
				lineCount++;
			}

			notificationBuilder.setStyle(inboxStyle);

			Intent resultIntent = null;
			// With one sender, openChat already holds that sender's key from the loop; the
			// fallback to number only matters when that key is itself empty.
			if (imNotifications.size() == 1) {
				if (openChat.equals("")) {
					openChat = number;
				}
				resultIntent = new Intent(AppController.getContext(),
						ComposeChat.class);
				resultIntent.putExtra("remotePartyNumber", openChat);
			} else {
				resultIntent = new Intent(AppController.getContext(),
						ChatTabs.class);
			}
			// FLAG_CANCEL_CURRENT discards the earlier pending intent with request code 0, so the
			// extra always matches the newest notification.
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					AppController.getContext(), 0, resultIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
			Notification notif = notificationBuilder.build();
			notif.flags |= Notification.FLAG_AUTO_CANCEL;
			mNotifyMgr = (NotificationManager) AppController.getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifyMgr.notify(mNotificationId, notif);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Performs the same check as the scheduled checkIMConnection, for callers that hold the
	 * service instance.
	 */
	public void checkAndReregister() {
		try {
			// check if xmpp connection is available
			if (mXmppConnection != null) {
				if (!mXmppConnection.isConnected()) {
					loginWithXmpp();
				}
			} else {
				loginWithXmpp();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call starts a separate LoginInXmpp task on the thread pool executor where it is
	 * available, in the same way onStartCommand does.
	 */
	private static void loginWithXmpp() {
		try {
			LoginInXmpp loginAcc = new LoginInXmpp();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loginAcc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loginAcc.execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the open chat's last-seen text when its peer's presence changes. An available
	 * presence with status "Available" shows the online string, and an unavailable presence shows
	 * the current time as formatted by IMUtils.
	 */
	private static void addPresenceListener() {
		PacketTypeFilter presenceFilter = new PacketTypeFilter(Presence.class);
		PacketListener presenceListener = new PacketListener() {

			@Override
			public void processPacket(Stanza packet)
					throws SmackException.NotConnectedException {
				try {
					Log.i(TAG, "PresenceService------" + packet.toXML());
					if (packet instanceof Presence) {
						Presence presence = (Presence) packet;
						// A presence with no type other than available or unavailable is ignored.
						// An available presence with no status throws at the equals call below and
						// is swallowed by the catch.
						if (presence.getType().equals(Presence.Type.available)) {
							String from = presence.getFrom();
							String to = presence.getTo();
							Log.i(TAG, "From address of the presence : " + from
									+ " To address of the presence : " + to);
							Log.i(TAG, "Presence status check : " + presence.getStatus()); 
							// Acts only when both the ComposeChat screen reference and its peer
							// address are set, and the peer matches the sender after
							// getNumberOnly.
							if (ComposeChat.composeChat != null
									&& ComposeChat.toAddress != null) {
								final String fromAddress = IMUtils
										.getNumberOnly(from);
								if (fromAddress
										.equals(ComposeChat.toAddress) && presence.getStatus().equals("Available")) {
									String online = AppController.getContext().getResources().getString(R.string.online_status);
									ComposeChat.setLastSeen(online);
								}
							}
						} else if (presence.getType().equals(
								Presence.Type.unavailable)) {
							String from = presence.getFrom();
							String to = presence.getTo();
							Log.i(TAG,
									"From address of the presence unavailable : "
											+ from
											+ " To address of the presence unavailable : "
											+ to);

							if (ComposeChat.composeChat != null
									&& ComposeChat.toAddress != null) {
								final String fromAddress = IMUtils
										.getNumberOnly(from);
								if (fromAddress
										.equals(ComposeChat.toAddress)) {
									// Last seen is taken as the time this presence is processed,
									// not a time reported by the peer.
									final String lastSeenStatus = IMUtils
											.getDateTime(System
													.currentTimeMillis());
									if (lastSeenStatus != null) {
										Log.i(TAG,
												"Presence status check for unavailable unavailable 4 : "
														+ lastSeenStatus);
										ComposeChat
												.setLastSeen(lastSeenStatus);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// With no connection, no listener is added; each later login adds its listener again
		// through onPostExecute.
		if (mXmppConnection != null) {
			mXmppConnection.addPacketListener(presenceListener, presenceFilter);
		}
	}

	/**
	 * AutoReceiptMode.always makes Smack answer every incoming receipt request, and
	 * autoAddDeliveryReceiptRequests adds a receipt request to outgoing messages. Each receipt
	 * that arrives marks its row through updateDeliveryReport and refreshes the open chat with the
	 * sender.
	 */
	private static void setUpDeliveryReceipts() {
		if (mXmppConnection != null) {
			DeliveryReceiptManager.getInstanceFor(mXmppConnection)
					.setAutoReceiptMode(
							DeliveryReceiptManager.AutoReceiptMode.always);
			// Enable the default auto receipt mode for newly created
			// DeliveryReceiptManager instances
			DeliveryReceiptManager.getInstanceFor(mXmppConnection);
			// The static default applies to managers created later for new connections.
			DeliveryReceiptManager
					.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);

			DeliveryReceiptManager.getInstanceFor(mXmppConnection)
					.autoAddDeliveryReceiptRequests();
			DeliveryReceiptManager.getInstanceFor(mXmppConnection)
					.addReceiptReceivedListener(new ReceiptReceivedListener() {
						public void onReceiptReceived(String fromJid,String toJid, String receiptId,Stanza receipt) {
							Log.d(TAG,"Delivery report From  : "+fromJid +"To jid : "+toJid+" receiptId : "+receiptId+" receipt : "+receipt+"");
							// sendMessage's response listener may handle the same receipt as well:
							// this path writes through updateDeliveryEvent, while that one sets
							// status 2 through ChatService.
							updateDeliveryReport(receiptId);
							refreshOpenChat(fromJid);
						}
					});
		}
	}

	/**
	 * Marks the row with this receipt id through updateDeliveryEvent, closing the handler in
	 * finally.
	 */
	private static void updateDeliveryReport(String recepitId) {
		DatabaseHandler db = new DatabaseHandler(AppController.getInstance());
		try {
			db.updateDeliveryEvent(recepitId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Refreshes the chat list only when the event came from the peer of the open ComposeChat. The
	 * adapter update is posted to that activity's UI thread because Smack calls listeners off the
	 * UI thread.
	 */
	private static void refreshOpenChat(String from) {
		try {
			if (ComposeChat.toAddress != null) {
				final String fromAddress = IMUtils.getNumberOnly(from);
				if (ComposeChat.toAddress.equals(fromAddress) && ComposeChat.composeChat != null) {
					synchronized (ComposeChat.composeChat) {
						ComposeChat.composeChat.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ChatAdapter.updateListView(fromAddress);
							}
						});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the latest text for each sender, and a repeat sender overwrites its own entry. At five
	 * entries every put is skipped, so with senders A to E held, a new message from A leaves A's
	 * old text in place.
	 */
	private static void addNotification(String number, String content) {
		try {
			if (imNotifications.size() < 5) {
				imNotifications.put(number, content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearIMNotifFromMemory() {
		try {
			if (imNotifications != null) {
				imNotifications.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	private static HashMap<String, String> getImNotifContent() {
		return imNotifications;
	}

	/**
	 * Adds one chat listener for each login. Each login builds a new connection, and
	 * ChatManager.getInstanceFor returns a manager for that connection, so the listeners attach to
	 * the new manager.
	 */
	private static void addReceivedMessageListener() {
		try {
			ChatManager chatManager = ChatManager.getInstanceFor(mXmppConnection);
			chatManager.addChatListener(new ChatManagerListener() {
				@Override
				public void chatCreated(Chat chat, boolean createdLocally) {
					Log.i(TAG, "Received message from the XMPP server offline "
							+ createdLocally);
					// Only chats opened by the remote side get a message listener; chats that this
					// client opens are skipped.
					if (!createdLocally) {
						chat.addMessageListener(new ChatMessageListener() {
							@Override
							public void processMessage(Chat chat,
									Message message) {
								Log.i(TAG,
										"Received message from the XMPP server");

								String messageContent = "";
								String id = "";
								// Messages without a body, such as bare delivery receipts, are
								// ignored.
								if (message.getBody() != null) {
									String from = message.getFrom();
									messageContent = message.getBody();
									id = message.getStanzaId();
									Log.d(TAG,"Received message from the XMPP server is : "+ messageContent+ " received from : "+ from + " message type : "+ message.getType()+" stanza id : "+id);
									// The message is stored and shown before the unread count and
									// the notification are updated, and a failure in either of
									// those is caught on its own.
									loadReceivedTextMessage(from,messageContent, id);
									// Update the Chat screen
									try {
										if (ChatTabs.mChatTabs != null) {
											ChatTabs.mChatTabs
													.showUnreadPeopleCount();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										String notifHeader = AppController.getInstance().getResources().getString(R.string.message_notif_header);
										// A notification is raised when no chat is open or when
										// the open chat is with someone else; a message from the
										// open chat's peer raises none.
										if (ComposeChat.toAddress != null) {
											if (!ComposeChat.toAddress
													.equals(IMUtils
															.getNumberOnly(from))) {
												// Notify the user since
												// compose chat screen is
												// not opened.
												createNotification(
														notifHeader,
														messageContent,
														IMUtils.getNumberOnly(from));
											}
										} else {
											// Notify the user since compose
											// chat screen is not opened.
											createNotification(
													notifHeader,
													messageContent,
													IMUtils.getNumberOnly(from));
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						});
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the received text in an incoming IMEvent of chat type 1, keyed by the sender's stanza
	 * id and stamped with the local receive time rather than a server time.
	 */
	private static void loadReceivedTextMessage(String fromAddress,
			String messageContent, String id) {
		try {
			IMEvent event = new IMEvent();
			event.setChatContent(messageContent);
			event.setIsIncoming(true);
			event.setRemotePartyNumber(fromAddress);
			event.setChatType(1);
			event.setReceiptId(id);
			Log.i(TAG, "Recepit id for received message is : " +id);
			event.setDateTime(System.currentTimeMillis());
			// The database insert comes first, then the event is passed to the open chat's
			// adapter.
			addChatInDB(event);
			// Update the Chat screen
			ChatAdapter.addIMEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts the event and, when ScreenChat.m_screenChat is set, reloads its history list in a
	 * LoadImHistories task. The handler is closed in finally whether or not the insert succeeds.
	 */
	private static void addChatInDB(IMEvent event) {
		try {
			DatabaseHandler dbHandle = new DatabaseHandler(AppController.getInstance());
			try {
				dbHandle.insertSMS(event);
				if(ScreenChat.m_screenChat != null){
					LoadImHistories loadHistories = new LoadImHistories();
					loadHistories.execute();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (dbHandle != null) {
					dbHandle.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to load all the sent/received Text messages for the IM.
	 * 
	 * @param imHistoryEvents
	 */
	private static void loadIm(ArrayList<IMEvent> imHistoryEvents) {
		try {
			ArrayList<IMEvent> imEvents = new ArrayList<IMEvent>();
			DatabaseHandler dbHandle = new DatabaseHandler(
					AppController.getContext());
			imEvents = dbHandle.getAllChats();
			dbHandle.close();
			// Need to retrive the unique remote parties.
			int j = 0;
			ArrayList<String> totalRemoteParties = new ArrayList<String>();
			for (IMEvent event : imEvents) {
				if (j == 0) {
					j++;
					String remotePartyNumber = event.getRemotePartyNumber();
					if (!(remotePartyNumber.equals(""))) {
						remotePartyNumber = IMUtils
								.getNumberOnly(remotePartyNumber);
						totalRemoteParties.add(remotePartyNumber);
						imHistoryEvents.add(event);
					}
				} else {
					String remoteParty = event.getRemotePartyNumber();
					if (!(remoteParty.equals(""))) {
						remoteParty = IMUtils.getNumberOnly(remoteParty);
						if (!containsEqualsIgnoreCase(totalRemoteParties,
								remoteParty)) {
							totalRemoteParties.add(remoteParty);
							Log.i(TAG,
									"Remote party shown in screen chat is : "
											+ remoteParty);
							imHistoryEvents.add(event);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the ScreenChat list with one row for each distinct remote party, in getAllChats
	 * order, so the first event seen for a party stands for it. Events for "a", "b", "a" give rows
	 * for the first "a" and for "b". Empty party numbers are skipped, and parties are compared
	 * case-insensitively after getNumberOnly.
	 */
	private static class LoadImHistories extends AsyncTask<Void, Void, Void> {
		private ArrayList<IMEvent> imHistoryEvents = new ArrayList<IMEvent>();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				synchronized (this) {
					ArrayList<IMEvent> imEvents = new ArrayList<IMEvent>();
					DatabaseHandler dbHandle = new DatabaseHandler(AppController.getContext());
					imEvents = dbHandle.getAllChats();
					dbHandle.close();
					// Need to retrive the unique remote parties.
					int j = 0;
					ArrayList<String> totalRemoteParties = new ArrayList<String>();
					for (IMEvent event : imEvents) {
						// The first event needs no duplicate check because the list is still
						// empty; j becomes 1 even when that event's party is empty.
						if (j == 0) {
							j++;
							String remotePartyNumber = event.getRemotePartyNumber();
							if (!(remotePartyNumber.equals(""))) {
								remotePartyNumber = IMUtils.getNumberOnly(remotePartyNumber);
								totalRemoteParties.add(remotePartyNumber);
								imHistoryEvents.add(event);
							}
						} else {
							String remoteParty = event.getRemotePartyNumber();
							if (!(remoteParty.equals(""))) {
								remoteParty = IMUtils.getNumberOnly(remoteParty);
								if (!containsEqualsIgnoreCase(totalRemoteParties,remoteParty)) {
									totalRemoteParties.add(remoteParty);
									Log.i(TAG,"Remote party shown in screen chat is : "+ remoteParty);
									imHistoryEvents.add(event);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			try {
				// onPostExecute already runs on the UI thread, so runOnUiThread runs the block at
				// once. The adapter's data is swapped, and the ListView is then redrawn.
				if (ScreenChat.m_screenChat != null && ScreenChat.historyAdapter != null) {
					ScreenChat.m_screenChat.runOnUiThread(new Runnable() {
						public void run() {
							synchronized (ScreenChat.m_screenChat) {
								if (imHistoryEvents != null) {
									ScreenChat.historyAdapter.setData(imHistoryEvents);
									ScreenChat.historyAdapter.notifyDataSetChanged();
									ScreenChat.lvChatList.invalidateViews();
								}
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Case-insensitive membership test. A null remoteParty throws inside the loop, which is caught,
	 * and the method returns false.
	 */
	private static boolean containsEqualsIgnoreCase(
			ArrayList<String> remoteParties, final String remoteParty) {
		try {
			for (String str : remoteParties) {
				if (remoteParty.equalsIgnoreCase(str)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Registers parsers for the receipt and receipt-request extensions and for the jabber:iq:last
	 * query, so these elements parse into DeliveryReceipt, DeliveryReceiptRequest and LastActivity
	 * objects. sendMessage's receipt filter and getLastActivity read those objects.
	 */
	private static void configure() {
		try {
			ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT,
					DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
			ProviderManager.addExtensionProvider(
					new DeliveryReceiptRequest().getElementName(),
					new DeliveryReceiptRequest().getNamespace(),
					new DeliveryReceiptRequest.Provider());
			ProviderManager.addIQProvider("query", "jabber:iq:last",
					new LastActivity.Provider());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
