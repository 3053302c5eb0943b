/*
 * Checks that a call started from a chat screen or from a contact's number list goes out on the
 * default stack. The outgoing call screen opens, the backend records a call to the number, and
 * VivaDService's current session names it.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.services.VivaDService;

import org.junit.Test;

import aviv.device.DeviceContacts;

public class CallFromChatOrContactTest extends CallTest {
    @Test
    public void aChatCallsItsNumber() {
        // home() runs first, so the SIP service is registered before the chat's call icon is
        // tapped.
        home();
        phone.start(new Intent().setComponent(new ComponentName(phone.app, ComposeChat.class))
                .putExtra("remotePartyNumber", FRIEND_FULL));
        phone.tap("chat_call_icon");
        await(() -> phone.top() instanceof OutgoingCall);
        // The check is on the raw text of the backend's call records: a "receiver" field holding
        // the full number, written with a space after the colon.
        assertTrue(backend.calls().contains("\"receiver\": \"" + FRIEND_FULL + "\""));
        assertEquals(FRIEND_FULL, VivaDService.currentAvSession.getRemotePartyDisplayName());
    }

    @Test
    public void aContactsPopupCallsTheNumber() {
        // The device contact is stored with a plus, while the session names the number without it.
        DeviceContacts.add("Ravi", "+" + FRIEND_FULL);
        home();
        phone.tap("home_contact");
        phone.tap("contact_overflow_menu");
        // Refreshing loads the device contacts into the app's lists. The click that follows opens
        // the all-contacts tab.
        phone.tap("options_refresh_contact");
        ((android.app.TabActivity) phone.top()).getTabWidget().getChildTabViewAt(0).performClick(); // all contacts
        await(() -> ((ListView) phone.view("lv_allContacts")).getCount() == 1);
        phone.tapRow("lv_allContacts", 0, false);
        ListView numbers = (ListView) phone.view("lv_number_list");
        // populateItems makes the list build its rows, so the first row's call button exists to be
        // clicked.
        org.robolectric.Shadows.shadowOf(numbers).populateItems();
        numbers.getChildAt(0).findViewById(com.lanvazo.aviv.R.id.bt_lv_call).performClick();
        await(() -> phone.top() instanceof OutgoingCall);
        assertEquals(FRIEND_FULL, VivaDService.currentAvSession.getRemotePartyDisplayName());
        // The call screen shows the contact's name rather than the number.
        assertEquals("Ravi", phone.text("textView1"));
    }
}
