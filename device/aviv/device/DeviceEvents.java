// The device's own events for the start's console and the tests (not the app's): what reaches a phone from outside —
// a contact saved on the phone, a picked picture, an incoming call, a chat message or an SMS from another number,
// the store's answer, the network going and coming back.
package aviv.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.sip.SipManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.android.vending.billing.StoreStandIn;
import com.lanvazo.aviv.utils.GeneralSettings;
import com.lanvazo.aviv.utils.GlobalVariable;

import org.fenvavia.ngn.sip.NgnAVSession;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/**
 * Each method makes one thing happen to the phone, through Robolectric's shadows, the app's own
 * SIP or chat classes, or a broadcast. The console reaches them through handle; tests call them
 * directly.
 */
public class DeviceEvents {
    static final String HELP = String.join("\n",
            "device: contact <number>[,<number>] <name>   picture [colour]   call <number>   hangup   chat <number> <text>",
            "        sms <from> <text>   store   network off|on|mobile <type: LTE, HSPA, EDGE, GPRS...>   wifi <rssi dBm>");

    private final Phone phone;
    /**
     * The session of the latest call received on the non-zero SIP stack, kept so that hangUp can
     * end it from the far side.
     */
    private NgnAVSession incoming;

    public DeviceEvents(Phone phone) {
        this.phone = phone;
    }

    /**
     * Takes the console's words, split into at most three, and returns false for an unknown word
     * so the console can report it. After any known event the phone runs for 600 ms, so the app's
     * reaction is on screen before it is printed.
     */
    boolean handle(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "contact":
                // "contact 555,556 Ann Lee" gives the numbers {"555", "556"} and the name "Ann
                // Lee", since the name is the third, unsplit word.
                contact(w[2], w[1].split(","));
                break;
            case "picture":
                // Takes a colour name or #RRGGBB, as Color.parseColor reads them. Without one, the
                // picture is a fixed blue.
                picture(w.length > 1 ? Color.parseColor(w[1]) : Color.rgb(40, 120, 200));
                break;
            case "call":
                call(w[1]);
                break;
            case "hangup":
                hangUp();
                break;
            case "chat":
                chat(w[1], w[2]);
                break;
            case "sms":
                sms(w[1], w[2]);
                break;
            case "store":
                store();
                break;
            case "network":
                // "network mobile LTE" moves data to that mobile type. "network on" brings Wi-Fi
                // back, and any other word takes the network away.
                if (w[1].equals("mobile"))
                    mobile(w[2]);
                else
                    network(w[1].equals("on"));
                break;
            case "wifi":
                wifi(Integer.parseInt(w[1]));
                break;
            default:
                return false;
        }
        phone.settle(Duration.ofMillis(600));
        return true;
    }

    /** A contact saved on the phone; when the app has opened the contacts app to add one, it is saved there and that app returns. */
    public void contact(String name, String... numbers) {
        Uri saved = DeviceContacts.add(name, numbers);
        try {
            // pendingAnswer throws when no other app's screen is waiting, and the catch turns that
            // into a plain save. A waiting screen that isn't an insert, such as a picker, is left
            // unanswered.
            if (Intent.ACTION_INSERT.equals(phone.pendingAnswer().getAction()))
                phone.answer(Activity.RESULT_OK, new Intent().setData(saved));
        } catch (IllegalStateException noAppWaiting) {
            // saved in the phone's contacts on their own
        }
    }

    /** Answers the picture picker with a picture taken on the phone. */
    public void picture(int colour) throws Exception {
        // A one-colour 320 by 240 picture is written as a PNG to a temporary file, and that file's
        // URI goes back as the result's data. answer throws IllegalStateException when nothing is
        // waiting.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(colour);
        File f = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        phone.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** A call from another number, on the SIP stack that the app uses. */
    public void call(String number) {
        // Stack 0 goes through SipManager, and any other stack through NgnAVSession, whose session
        // is kept for hangUp. A null from either means the call found nothing to ring.
        if (GlobalVariable.CURRENT_SIP_STACK == 0) {
            if (SipManager.receiveCall(phone.app, number) == null)
                System.out.println("! no SIP profile is open");
        } else {
            incoming = NgnAVSession.receiveCall(phone.app, number);
            if (incoming == null)
                System.out.println("! not registered");
        }
    }

    /** The far end hangs up. */
    public void hangUp() {
        // On the non-zero stack, a hang-up before any call was received does nothing.
        if (GlobalVariable.CURRENT_SIP_STACK == 0)
            SipManager.remoteHangUp();
        else if (incoming != null)
            incoming.remoteHangUp();
    }

    /** A chat message from another number: its own account on the chat server sends it (and gets what was sent to it). */
    public void chat(String from, String text) throws Exception {
        // Connects as the other number and prints every message the app sends back to it. It then
        // sends text to the app's own account (its user name at the service) and waits half a
        // second, so the message and any reply get through before the connection closes.
        XMPPTCPConnection c = chatApp(from, s -> System.out.println(from + " got: " + ((Message) s).getBody()));
        ChatManager.getInstanceFor(c).createChat(GeneralSettings.USER_NAME + "@" + GeneralSettings.SERVICE).sendMessage(text);
        Thread.sleep(500);
        c.disconnect();
    }

    /**
     * Another number's chat app, logged in to the app's chat server with its own account (made if need be): it answers
     * receipt requests as this app does, and hands each message it gets to received.
     */
    public static XMPPTCPConnection chatApp(String number, StanzaListener received) throws Exception {
        String config = System.getProperty("aviv.prosody.config");
        // The password is derived from the number, so the same number logs in to the same account
        // run after run.
        String password = "device-" + number;
        // The account is registered with the server's control tool, waiting for it to finish, only
        // when aviv.prosody.config is set. Otherwise the account must already exist for login to
        // succeed.
        if (config != null)
            new ProcessBuilder("prosodyctl", "--config", config, "register", number, GeneralSettings.SERVICE, password)
                    .inheritIO().start().waitFor();
        // Uses the same host, port and service as the app, with TLS required.
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(number, password).setServiceName(GeneralSettings.SERVICE)
                .setHost(GeneralSettings.HOST).setPort(GeneralSettings.PORT)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
        // Answers every receipt request, so the app sees its messages to this number marked
        // delivered.
        DeliveryReceiptManager.getInstanceFor(c).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Only messages with a body reach received; receipts alone do not.
        c.addAsyncStanzaListener(received, MessageWithBodiesFilter.INSTANCE);
        // connect must come before login. The caller owns the returned connection and must
        // disconnect it.
        c.connect();
        c.login();
        return c;
    }

    /** An SMS reaches the phone. */
    public void sms(String from, String text) {
        // The broadcast carries what the platform's SMS_RECEIVED carries: an array of raw PDUs,
        // here just one, and their format. A receiver decoding it with SmsMessage.createFromPdu
        // then reads the sender and the text.
        phone.app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, text)}).putExtra("format", "3gpp"));
    }

    /** The store answers the purchase screen that the app opened. */
    public void store() {
        // Answers the newest pending screen with the code and data that StoreStandIn gives for
        // that request. pendingAnswer throws when nothing is waiting.
        Intent buy = phone.pendingAnswer();
        phone.answer(StoreStandIn.resultCodeFor(buy), StoreStandIn.resultDataFor(buy));
    }

    /** The phone's network goes (Wi-Fi and mobile data both disconnected) or comes back (on Wi-Fi). */
    public void network(boolean on) {
        // -1 matches neither network type in connect, so both networks end up disconnected and
        // none is active.
        connect(on ? ConnectivityManager.TYPE_WIFI : -1, 0);
    }

    /** The phone's data moves to the mobile network of a TelephonyManager type (LTE, HSPA, EDGE, GPRS...). */
    public void mobile(String type) throws ReflectiveOperationException {
        // The name is looked up as a TelephonyManager constant, so "lte" reads NETWORK_TYPE_LTE,
        // and an unknown name throws NoSuchFieldException. The value goes to the telephony shadow
        // and also becomes the connected network's subtype.
        int t = TelephonyManager.class.getField("NETWORK_TYPE_" + type.toUpperCase()).getInt(null);
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(t);
        connect(ConnectivityManager.TYPE_MOBILE, t);
    }

    /** Wi-Fi and mobile data, one of them connected (type) or none (-1), each with its own state; then the broadcast. */
    private void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so that, when type matches neither network, nothing stays active from
        // before.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int t : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Both networks get a fresh NetworkInfo, each marked available. Only the one of type
            // is connected and carries subtype; the other has subtype 0.
            NetworkInfo info = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, t == type ? subtype : 0, true,
                    t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            if (t == type)
                shadowOf(cm).setActiveNetworkInfo(info);
            shadowOf(cm).setNetworkInfo(t, info);
        }
        // The broadcast is sent only after both states are set, so receivers that query the
        // manager see the new ones.
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The signal of the Wi-Fi access point that the phone is on is now rssi dBm (the phone joins it first if need be). */
    public void wifi(int rssi) {
        NetworkInfo active = ((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        // When the phone is not on Wi-Fi (off, or on mobile), network(true) joins it first, which
        // sends its own connectivity broadcast.
        if (active == null || active.getType() != ConnectivityManager.TYPE_WIFI)
            network(true);
        WifiManager wifi = (WifiManager) phone.app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The connection and the scan result share one BSSID, so code that matches the two finds
        // the access point it is on, at the same rssi.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setRssi(rssi);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(wifi).setScanResults(java.util.List.of(
                ShadowScanResult.newInstance("aviv", "02:00:00:00:00:01", "[ESS]", rssi, 2412)));
        // WifiManager.calculateSignalLevel on Robolectric is this fraction of the levels: the platform's scale of rssi
        // from -100 (none) to -55 dBm (full).
        ShadowWifiManager.setSignalLevelInPercent(Math.max(0f, Math.min(1f, (rssi + 100) / 45f)));
        // Receivers listening for signal changes get the new rssi in the extra.
        phone.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
    }

    /** A GSM SMS-DELIVER PDU: the format in which a phone's radio hands an SMS on. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Only digits count, so "+1 555 0100" yields "15550100". The type byte below always marks
        // the number international.
        String digits = from.replaceAll("[^\\d]", "");
        b.write(0); // no SMSC address
        b.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes.
        b.write(digits.length());
        b.write(0x91); // international number
        // Two digits go in a byte, the first in the low nibble: "123" gives 0x21, then 0xF3, with
        // F filling the odd end.
        for (int i = 0; i < digits.length(); i += 2) {
            int lo = digits.charAt(i) - '0';
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            b.write(hi << 4 | lo);
        }
        b.write(0); // protocol
        b.write(0); // GSM 7-bit alphabet
        Calendar now = Calendar.getInstance();
        // The last two digits of the year, then month, day, hour, minute and second, then a zero
        // time zone.
        int[] time = {now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), 0};
        for (int t : time)
            b.write((t % 10) << 4 | t / 10);
        // The user-data length counts characters (septets), not bytes.
        b.write(text.length());
        int acc = 0, bits = 0;
        for (char ch : text.toCharArray()) {
            // The low seven bits of each char are packed one after another from the low end, and a
            // byte goes out whenever eight bits are ready. "hi" (0x68, 0x69) writes 0xE8 in the
            // loop and 0x34 after it.
            acc |= (ch & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                b.write(acc & 0xFF);
                acc >>= 8;
                bits -= 8;
            }
        }
        // Writes the last partial byte, if there is one.
        if (bits > 0)
            b.write(acc & 0xFF);
        return b.toByteArray();
    }
}
