/*
 * Tests chat against a real chat server: login over TLS, a retry after a failed first login,
 * messages kept offline, the chat list, new chats from contacts, sending with sent and delivered
 * states, input checks, emoji, copy and delete, and notifications for received messages. Every
 * test starts the shared server first, and most log the customer in through the home screen. After
 * each test the chat service's statics are torn down as a process end would. A Partner is its own
 * XMPP connection as another number and queues what it receives. until runs the phone's clock
 * until a condition holds or the seconds run out.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.ChatServer;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.DatabaseHandler;
import com.lanvazo.aviv.utils.GeneralSettings;
import com.lanvazo.aviv.utils.HomeScreen;
import com.lanvazo.aviv.utils.IMEvent;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import aviv.device.DeviceContacts;
import aviv.device.DeviceEvents;

/** Chat over the real chat server (prosody): the chat service, the chats, composing and receiving. */
public class ChatTest extends AppTest {
    /** Numbers of this run: the chat server is shared, and other runs' accounts have other passwords. */
    private static final String ME = number(), PARTNER = "91" + number(), OTHER = "91" + number();

    private static String number() {
        // Gives a ten-digit number from 9000000000 up to just under 9999999999. For example, a
        // random value of 0.5 adds 499999999 and gives 9499999999.
        return String.valueOf(9000000000L + (long) (Math.random() * 999999999L));
    }

    @Before
    public void chatServer() throws Exception {
        // Runs before any login, because the backend creates chat accounts with the config that
        // start() sets and TLS needs its trust store.
        ChatServer.start();
    }

    /** The app's process ends: its chat connection and schedulers, and what its classes keep, go with it. */
    @After
    public void endProcess() {
        // The schedulers, the connection and the stored notifications are static, and so are the
        // chat screens' fields below. They would otherwise reach the next test.
        VivaImService.stopAllScheduler();
        VivaImService.unregisterFromXmpp();
        VivaImService.clearIMNotifFromMemory();
        ComposeChat.toAddress = "";
        ComposeChat.composeChat = null;
        ScreenChat.m_screenChat = null;
    }

    @Test
    public void homeTilesLogTheCustomerInOverTls() throws Exception {
        loggedIn();
        assertTrue(VivaImService.mXmppConnection.isSecureConnection());
        // The user is the number with 91 at the server's localhost domain, with a resource equal
        // to the same number.
        assertEquals("91" + ME + "@localhost/91" + ME, VivaImService.mXmppConnection.getUser());
    }

    @Test
    public void aFirstLoginThatFailsIsTriedAgainByTheConnectionCheck() throws Exception {
        LoggedIn.as(backend, "91", ME, "Asha", "Rao");
        // The configured port is kept so it can be restored later.
        int port = CommonUtils.getEjabberdPort();
        // The socket takes a free port and closes at the end of the try block, so nothing listens
        // there when the app tries it.
        try (ServerSocket closed = new ServerSocket(0)) {
            GeneralSettings.PORT = closed.getLocalPort(); // the chat server can't be reached at first
        }
        phone.start(new Intent(phone.app, HomeScreen.class));
        phone.settle(Duration.ofSeconds(2));
        // Two seconds go by without an authenticated connection.
        assertFalse(VivaImService.mXmppConnection != null && VivaImService.mXmppConnection.isAuthenticated());
        GeneralSettings.PORT = port; // and now it can
        // Allows up to 75 seconds for the connection check to try again on the restored port.
        assertTrue(until(75, () -> VivaImService.mXmppConnection != null && VivaImService.mXmppConnection.isAuthenticated()));
    }

    @Test
    public void aMessageTypedAfterADropIsStoredAndSentWhenTheServiceLogsInAgain() throws Exception {
        loggedIn();
        try (Partner partner = new Partner(PARTNER)) {
            // Turning the network off drops the connection, which must be null. The network is
            // back on before typing, yet the message is still stored with status 4 until the
            // service logs in again.
            device.network(false);
            phone.settle(Duration.ofMillis(200));
            assertNull(VivaImService.mXmppConnection);
            device.network(true);
            openConversation(PARTNER);

            phone.type("edt_chat_content", "are you there");
            phone.tap("bt_send");
            assertTrue(until(2, () -> stored(PARTNER).size() == 1));
            assertEquals(4, stored(PARTNER).get(0).getChatStatus()); // not sent
            assertTrue(until(5, () -> VivaImService.mXmppConnection != null && VivaImService.mXmppConnection.isAuthenticated()));
            // The partner is connected before the send, so it receives the message; the wait
            // allows 30 seconds.
            Message got = partner.received.poll(30, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals("are you there", got.getBody());
            // Once the partner has it, row 0 shows the delivered icon.
            assertTrue(until(5, () -> statusIcon(0) == R.drawable.chat_delivered));
        }
    }

    @Test
    public void chatsListConversationsNewestFirstWithTheUnreadCount() throws Exception {
        loggedIn();
        device.chat(PARTNER, "first");
        // The gap makes PARTNER's message strictly older than OTHER's, even with times compared to
        // the second.
        phone.settle(Duration.ofMillis(1100)); // the store keeps times to the second
        device.chat(OTHER, "second");
        device.chat(OTHER, "third");
        phone.tap("home_chat");
        assertTrue(until(5, () -> chats().size() == 2));
        // Each row is "number unread". OTHER is newest with 2 unread, then PARTNER with 1, and the
        // tab counts the 2 chats that have unread messages.
        assertEquals(List.of(OTHER + " 2", PARTNER + " 1"), chats());
        assertEquals("Chats (2)", tabTitle(0));

        phone.tapRow("lv_chat_history", 0, false);
        assertTrue(phone.top() instanceof ComposeChat);
        // The name shown is the number without its 91 prefix.
        assertEquals(OTHER.substring(2), phone.text("tv_user_name"));
        phone.back();
        assertTrue(phone.top() instanceof ChatTabs);
        // After OTHER's chat is read, one chat still has unread messages.
        assertTrue(until(5, () -> "Chats (1)".equals(tabTitle(0))));
        assertEquals(List.of(OTHER + " 0", PARTNER + " 1"), chats());

        // A long press on row 1 (PARTNER) opens a menu, whose item 0 deletes the chat together
        // with its stored messages.
        phone.tapRow("lv_chat_history", 1, true);
        phone.tapRow(null, 0, false); // Delete
        assertTrue(until(5, () -> chats().size() == 1));
        assertEquals(OTHER, chats().get(0).split(" ")[0]);
        assertEquals(0, stored(PARTNER).size());
    }

    @Test
    public void theContactsTabStartsANewChat() throws Exception {
        // register takes the number without 91, with the code passed separately.
        LoggedIn.register(backend, "91", PARTNER.substring(2), "Ravi", "Kumar");
        DeviceContacts.add("Ravi Kumar", "+" + PARTNER);
        loggedIn();
        phone.tap("home_contact");
        phone.tap("contact_overflow_menu");
        phone.tap("options_refresh_contact"); // the contacts sync: the backend tells which of them use the app
        assertTrue(until(10, () -> ((ListView) phone.view("lst_viva_contacts")).getCount() == 1));
        phone.back();
        phone.tap("home_chat");
        // Tab 1 of the chat screen lists the contacts who use the app.
        phone.tapRow("tabs", 1, false);
        phone.tapRow("lst_viva_contacts", 0, false);
        assertTrue(phone.top() instanceof ComposeChat);
        // toAddress holds the full number with 91, and the title shows the device contact's name.
        assertEquals(PARTNER, ComposeChat.toAddress);
        assertEquals("Ravi Kumar", phone.text("tv_user_name"));
    }

    @Test
    public void aSentMessageReachesThePartnerAndShowsSentThenDelivered() throws Exception {
        loggedIn();
        try (Partner online = new Partner(PARTNER)) { // the conversation opens while the partner is online
            openConversation(PARTNER);
            // the app asks to see the partner's presence, and the partner's app accepts
            assertTrue(until(10, () -> subscribedToMe(online)));
        }
        // the partner leaves: its last seen shows
        assertTrue(until(5, () -> phone.text("tv_user_last_seen").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M")));

        // Spaces at both ends are trimmed before the message is stored and sent, and the field is
        // emptied.
        phone.type("edt_chat_content", "  hello Ravi ");
        phone.tap("bt_send");
        assertEquals("", phone.text("edt_chat_content"));
        // The partner is offline, so only the sent icon appears, with status 1.
        assertTrue(until(5, () -> statusIcon(0) == R.drawable.chat_sent));
        IMEvent message = stored(PARTNER).get(0);
        assertEquals("hello Ravi", message.getChatContent());
        assertFalse(message.isIncoming());
        // A message from another number arrives, and status 1 must stay, because that message is
        // no receipt for this one.
        device.chat(OTHER, "meanwhile"); // another stanza is no receipt of it
        phone.settle(Duration.ofMillis(500));
        assertEquals(1, stored(PARTNER).get(0).getChatStatus());

        // When the partner logs in again, the server delivers the held message, and its receipt
        // turns the status to 2 and the icon to delivered.
        try (Partner partner = new Partner(PARTNER)) {
            Message got = partner.received.poll(10, TimeUnit.SECONDS);
            assertNotNull(got);
            assertEquals("hello Ravi", got.getBody());
            // The resource is stripped, leaving the customer's bare address.
            assertEquals("91" + ME + "@localhost", got.getFrom().split("/")[0]);
            assertTrue(until(5, () -> statusIcon(0) == R.drawable.chat_delivered));
            assertEquals(2, stored(PARTNER).get(0).getChatStatus());
        }
    }

    @Test
    public void anEmptyMessageOrNoPartnerShowsItsMessage() throws Exception {
        loggedIn();
        openConversation(PARTNER);
        // Text made only of spaces counts as empty.
        phone.type("edt_chat_content", "   ");
        phone.tap("bt_send");
        assertEquals("Type a message to send", phone.toast());

        phone.back();
        // A compose screen opened without a number has no partner.
        phone.start(new Intent(phone.app, ComposeChat.class));
        phone.type("edt_chat_content", "hello");
        phone.tap("bt_send");
        assertEquals("Select a contact to start a chat", phone.toast());
    }

    @Test
    public void withoutANetworkTheMessageIsStoredNotYetSent() throws Exception {
        loggedIn();
        openConversation(PARTNER);
        // The network is off before the send, so the message is stored with status 4 and the
        // yet_to_send icon.
        device.network(false);
        phone.type("edt_chat_content", "later");
        phone.tap("bt_send");
        assertEquals(R.drawable.yet_to_send, statusIcon(0));
        IMEvent message = stored(PARTNER).get(0);
        assertEquals("later", message.getChatContent());
        assertEquals(4, message.getChatStatus());
    }

    @Test
    public void theEmojiPanelInsertsEmojiAndBackspaceDeletes() throws Exception {
        loggedIn();
        openConversation(PARTNER);
        // The panel stays hidden until its button is tapped, and tapping the text field hides it
        // again.
        assertEquals(View.GONE, phone.view("emojicons").getVisibility());
        phone.tap("bt_emoticons");
        assertEquals(View.VISIBLE, phone.view("emojicons").getVisibility());
        phone.type("edt_chat_content", "hi");
        // Emoji buttons are found by their text. Each of the two backspaces removes one whole
        // emoji, including the first one, which is a surrogate pair.
        phone.tap("\uD83D\uDE00");
        phone.tap("\u2764");
        assertEquals("hi\uD83D\uDE00\u2764", phone.text("edt_chat_content"));
        phone.tap("\u232B");
        phone.tap("\u232B");
        assertEquals("hi", phone.text("edt_chat_content"));
        phone.tap("edt_chat_content");
        assertEquals(View.GONE, phone.view("emojicons").getVisibility());
    }

    @Test
    public void longPressCopiesOrDeletesAMessage() throws Exception {
        loggedIn();
        device.chat(PARTNER, "keep this");
        device.chat(PARTNER, "drop this");
        openConversation(PARTNER);
        assertTrue(until(5, () -> messages().size() == 2));

        // Rows follow the order the messages were received. Item 1 of row 0's menu copies the
        // message, and item 0 of row 1's menu deletes it.
        phone.tapRow("lv_chat_messages", 0, true);
        phone.tapRow(null, 1, false); // Copy
        ClipboardManager clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("keep this", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        phone.tapRow("lv_chat_messages", 1, true);
        phone.tapRow(null, 0, false); // Delete
        assertTrue(until(5, () -> messages().equals(List.of("keep this"))));
        assertEquals(1, stored(PARTNER).size());
    }

    @Test
    public void aReceivedMessageShowsInItsOpenConversationAndIsNotifiedForAnother() throws Exception {
        loggedIn();
        openConversation(PARTNER);
        device.chat(PARTNER, "in the open chat");
        // In the open conversation the message shows at once, raises no notification and is stored
        // as incoming.
        assertTrue(until(5, () -> messages().equals(List.of("in the open chat"))));
        NotificationManager notifications = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        IMEvent message = stored(PARTNER).get(0);
        assertTrue(message.isIncoming());

        device.chat(OTHER, "from another");
        assertTrue(until(5, () -> shadowOf(notifications).size() == 1));
        android.app.Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message", String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)));
        // The notification text is the sender's number without 91, then " : " and the message. The
        // open conversation's list does not change, and the message counts as unread for OTHER.
        assertEquals(OTHER.substring(2) + " : from another", String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
        assertEquals(List.of("in the open chat"), messages());
        assertEquals(1, new DatabaseHandler(phone.app).getUnreadMessageCount(OTHER)); // stored, not seen

        phone.back(); // the conversation closes
        // Once the conversation is closed, its own partner's messages notify too. The count
        // staying at 1 with the new text shows that it took the earlier notification's place.
        device.chat(PARTNER, "after closing");
        assertTrue(until(5, () -> shadowOf(notifications).size() == 1 && String.valueOf(shadowOf(notifications)
                .getAllNotifications().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT))
                .equals(PARTNER.substring(2) + " : after closing")));
    }

    // ---- helpers

    /** The customer logged in on this phone, and the home tiles up: the chat service has logged in. */
    private void loggedIn() throws Exception {
        LoggedIn.as(backend, "91", ME, "Asha", "Rao");
        phone.start(new Intent(phone.app, HomeScreen.class));
        // Allows up to 30 seconds for the first login; the settle then lets the home screen
        // finish.
        assertTrue(until(30, () -> VivaImService.mXmppConnection != null && VivaImService.mXmppConnection.isAuthenticated()));
        phone.settle(Duration.ofMillis(200));
    }

    /** A conversation opened as the message notification opens it. */
    private void openConversation(String number) {
        // Opens the screen with the number as the remotePartyNumber extra.
        phone.start(new Intent(phone.app, ComposeChat.class).putExtra("remotePartyNumber", number));
        phone.settle(Duration.ofMillis(300));
    }

    private List<IMEvent> stored(String number) {
        return new DatabaseHandler(phone.app).getChatsByNumber(number);
    }

    private boolean until(int seconds, BooleanSupplier done) {
        return phone.until(Duration.ofSeconds(seconds), done);
    }

    private String tabTitle(int tab) {
        return String.valueOf(((TextView) ((TabActivity) phone.top()).getTabWidget().getChildTabViewAt(tab)
                .findViewById(R.id.title)).getText());
    }

    /** The chats: "number unread-count". */
    private List<String> chats() {
        ListView lv = (ListView) phone.view("lv_chat_history");
        // populateItems builds the rows so their views can be read. A hidden unread badge is
        // reported as "0".
        shadowOf(lv).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView unread = lv.getChildAt(i).findViewById(R.id.tv_im_unread);
            rows.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_im_name)).getText() + " "
                    + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "0"));
        }
        return rows;
    }

    private List<String> messages() {
        ListView lv = (ListView) phone.view("lv_chat_messages");
        shadowOf(lv).populateItems();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            View row = lv.getChildAt(i);
            // Each row has a container for the customer's own messages. When it is visible, that
            // text view is read; otherwise the remote party's is read.
            boolean mine = row.findViewById(R.id.singleMessageContainer_my_message).getVisibility() == View.VISIBLE;
            texts.add(String.valueOf(((TextView) row.findViewById(mine ? R.id.singleMessage_my_message
                    : R.id.singleMessage_remote_party)).getText()));
        }
        return texts;
    }

    private int statusIcon(int row) {
        ListView lv = (ListView) phone.view("lv_chat_messages");
        shadowOf(lv).populateItems();
        // Returns 0 while the row is not built yet, so a loop in until keeps waiting instead of
        // failing.
        if (lv.getChildCount() <= row)
            return 0;
        ImageView icon = lv.getChildAt(row).findViewById(R.id.imv_chat_status);
        // The icon is identified by the drawable resource it was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The app of this customer sees the partner's presence: the partner's roster has it with a subscription from it. */
    private static boolean subscribedToMe(Partner partner) {
        RosterEntry me = Roster.getInstanceFor(partner.c).getEntry("91" + ME + "@localhost");
        // A type of "from" or "both" on the partner's entry for this customer means this customer
        // has a subscription to the partner's presence.
        return me != null && (me.getType() == RosterPacket.ItemType.from || me.getType() == RosterPacket.ItemType.both);
    }

    /** Another number's chat app (the device's): what it gets is received. */
    static class Partner implements AutoCloseable {
        final XMPPTCPConnection c;
        /**
         * Filled by the chat app's callback on its own thread and drained with poll timeouts.
         */
        final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

        Partner(String number) throws Exception {
            // Every stanza handed to the callback is cast to Message.
            c = DeviceEvents.chatApp(number, s -> received.add((Message) s));
        }

        @Override
        public void close() {
            // Disconnecting takes the partner offline, which is what makes its last seen show in
            // the sending test.
            c.disconnect();
        }
    }
}
