/*
 * Tests the Contacts screen against the test backend and a faked device address book. openContacts
 * must run first in each test: it registers one account, logs in as another, adds two device
 * contacts and opens Contacts from the home screen. refresh syncs through the overflow menu, and
 * names and row read back what each list holds or shows. The tests cover which contacts each tab
 * lists, search filtering, the per-number popup, and syncing after the contacts app adds an entry.
 */
package com.lanvazo.aviv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import aviv.device.DeviceContacts;

public class ContactsTest extends AppTest {
    /** Logged in as Ravi; Asha uses the app too, Bob does not. Opens Contacts from the home tiles. */
    private void openContacts() throws Exception {
        // Only the first device contact below has a number registered with the backend, so sync
        // should mark that contact as an app user and leave the second as device-only.
        LoggedIn.register(backend, "91", "9800000002", "Asha", "Rao");
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        // The first contact carries two numbers: the registered one and one that is not
        // registered. The popup test expects them in this order.
        DeviceContacts.add("Asha Rao", "+919800000002", "+15550100");
        DeviceContacts.add("Bob Brown", "+15550199");
        // Starts the home screen directly and skips onboarding.
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        phone.tap("home_contact");
    }

    private void refresh() {
        phone.tap("contact_overflow_menu");
        phone.tap("options_refresh_contact");
    }

    /**
     * Reads the adapter rather than the drawn children, so it counts every item, drawn or not. The
     * cast assumes every item is an AllContacts and throws ClassCastException otherwise.
     */
    private List<String> names(String list) {
        ListView v = (ListView) phone.view(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++)
            names.add(((com.lanvazo.aviv.dto.AllContacts) v.getAdapter().getItem(i)).getContactName());
        return names;
    }

    private View row(String list, int position) {
        ListView v = (ListView) phone.view(list);
        // A list that has not been laid out has no child views; populateItems creates them so
        // getChildAt returns a row. The position is relative to the first visible row, which
        // matches the adapter position only while the list is unscrolled.
        org.robolectric.Shadows.shadowOf(v).populateItems();
        return v.getChildAt(position);
    }

    @Test
    public void theDeviceContactsAreSyncedAndBothTabsListThem() throws Exception {
        openContacts();
        assertTrue(phone.top() instanceof Contacts);
        assertTrue(phone.view("info_to_no_joy").isShown()); // the app-contacts tab comes first, nothing synced yet

        refresh();
        // After the sync the app tab holds only the registered contact, and the empty-state text
        // hides.
        assertEquals(List.of("Asha Rao"), names("lst_viva_contacts"));
        assertFalse(phone.view("info_to_no_joy").isShown());
        // Tapping tab row 0 brings up the all-contacts list, which holds both device contacts.
        phone.tapRow("tabs", 0, false);
        assertEquals(List.of("Asha Rao", "Bob Brown"), names("lv_allContacts"));
        // The icon marks app users: it is shown on row 0 (registered) and hidden on row 1
        // (device-only).
        assertTrue(row("lv_allContacts", 0).findViewById(com.lanvazo.aviv.R.id.imv_joy_icon).isShown());
        assertFalse(row("lv_allContacts", 1).findViewById(com.lanvazo.aviv.R.id.imv_joy_icon).isShown());
    }

    @Test
    public void theSearchFiltersEachTabByName() throws Exception {
        openContacts();
        refresh();
        // "BOB" finds nothing because the device-only contact is never in the app tab. "sha" then
        // matches inside the name, so the search matches substrings, not just prefixes.
        phone.type("search_viva_contacts", "BOB");
        assertEquals(List.of(), names("lst_viva_contacts"));
        phone.type("search_viva_contacts", "sha");
        assertEquals(List.of("Asha Rao"), names("lst_viva_contacts"));
        phone.tapRow("tabs", 0, false);
        // "bRo" matches despite its mixed case, so the filter ignores case. Clearing the text
        // restores the full list.
        phone.type("edt_searchContacts", "bRo");
        assertEquals(List.of("Bob Brown"), names("lv_allContacts"));
        phone.type("edt_searchContacts", "");
        assertEquals(List.of("Asha Rao", "Bob Brown"), names("lv_allContacts"));
    }

    @Test
    public void aContactsPopupListsItsNumbersWithCallChatAndFavourite() throws Exception {
        openContacts();
        refresh();
        phone.tapRow("tabs", 0, false);
        phone.tapRow("lv_allContacts", 0, false);
        assertEquals("Asha Rao", ((TextView) phone.view("textView23")).getText().toString());
        // Row 0 is the registered number and row 1 the other. Rate and flag show only on the
        // number that is not registered.
        View customer = row("lv_number_list", 0), other = row("lv_number_list", 1);
        assertEquals("+919800000002", ((TextView) customer.findViewById(com.lanvazo.aviv.R.id.tv_contact_number)).getText().toString());
        assertFalse(customer.findViewById(com.lanvazo.aviv.R.id.tv_call_rate).isShown());
        assertFalse(customer.findViewById(com.lanvazo.aviv.R.id.imv_flag).isShown());
        assertEquals("0.00 INR", ((TextView) other.findViewById(com.lanvazo.aviv.R.id.tv_call_rate)).getText().toString());
        assertTrue(other.findViewById(com.lanvazo.aviv.R.id.imv_flag).isShown());

        // Both actions on the unregistered number refuse with a toast. The call toast appears only
        // after the phone settles for a second, so it is checked after settle.
        other.findViewById(com.lanvazo.aviv.R.id.bt_lv_chat).performClick();
        assertEquals("Chat with Joy customers only", phone.toast());
        other.findViewById(com.lanvazo.aviv.R.id.bt_lv_call).performClick();
        phone.settle(Duration.ofMillis(1000));
        assertEquals("+15550100 is not a Joy customer", phone.toast());

        // The favourite toggle is checked through the local database rather than the view.
        phone.tap("favorite");
        assertTrue(new DatabaseHandler(phone.app).isFavContact("0"));
        // Chat on the registered number opens ComposeChat, passing the number without its leading
        // plus as remotePartyNumber.
        customer.findViewById(com.lanvazo.aviv.R.id.bt_lv_chat).performClick();
        phone.settle(Duration.ofMillis(500));
        assertTrue(phone.top() instanceof ComposeChat);
        assertEquals("919800000002", phone.top().getIntent().getStringExtra("remotePartyNumber"));
    }

    @Test
    public void addContactSyncsOnlyWhenTheContactsAppSavedOne() throws Exception {
        openContacts();
        refresh();
        phone.tap("contact_overflow_menu");
        phone.tap("options_add_contact");
        // The add option hands off to the contacts app with an ACTION_INSERT intent, which the
        // test then answers.
        assertEquals(Intent.ACTION_INSERT, phone.pendingAnswer().getAction());
        // A cancelled result leaves the list exactly as it was, with no new sync.
        phone.answer(Activity.RESULT_CANCELED, null); // left the contacts app without saving
        phone.tapRow("tabs", 0, false);
        assertEquals(List.of("Asha Rao", "Bob Brown"), names("lv_allContacts"));

        phone.tap("contact_overflow_menu");
        phone.tap("options_add_contact");
        // device.contact saves the entry and returns to the app, which then lists it without a
        // manual refresh.
        device.contact("Chen Li", "+919800000003"); // saved in the contacts app, which returns
        assertEquals(List.of("Asha Rao", "Bob Brown", "Chen Li"), names("lv_allContacts"));
    }
}
