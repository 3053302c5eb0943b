/*
 * Checks the dialler tab. Key taps build the number and play tones, backspace removes one
 * character, and a long press clears the field. The suggestion list offers synced contacts, and a
 * call reaches the backend with the chosen number. The refusal test walks the guards in order: an
 * empty number, no network, then a number the backend refuses, shown in an alert while the home
 * screen stays. The first test runs SyncContacts itself and waits for the database before opening
 * the dialler.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.threads.SyncContacts;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import aviv.device.DeviceContacts;

public class DiallerTest extends CallTest {
    @Test
    public void keysAndSuggestionsMakeTheNumberThatIsCalled() {
        DeviceContacts.add("Ravi", FRIEND_FULL);
        new SyncContacts().execute(); // the sign-up's contact sync (OtpScreen)
        // Waits until the database handler returns a contact list, so the sync has finished before
        // the suggestions are read.
        await(() -> new DatabaseHandler(phone.app).getAllJoyContacts() != null);
        home();
        open(1);

        phone.tap("button9");
        phone.tap("button8");
        phone.tap("button_star");
        // The star key is accepted but announced with a toast.
        assertEquals("You Enter Special Character *", phone.toast());
        assertEquals("98*", phone.text("edt_dialedNumber"));
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones())
            tones.add(tone.type());
        // Tones are recorded in tap order: 9 and 8 for the digits, 10 for the star.
        assertEquals(List.of(9, 8, 10), tones);
        phone.tap("dialpad_backspace");
        assertEquals("98", phone.text("edt_dialedNumber"));
        // A long press clears the whole field.
        phone.longTap("dialpad_backspace");
        assertEquals("", phone.text("edt_dialedNumber"));

        ListView suggestions = (ListView) phone.view("contact_list");
        // With the field empty, the list holds the one synced contact.
        assertEquals(1, suggestions.getCount());
        phone.tapRow("contact_list", 0, false);
        assertEquals(FRIEND_FULL, phone.text("edt_dialedNumber"));
        phone.tap("bt_makeCall");
        await(() -> phone.top() instanceof OutgoingCall);
        assertTrue(backend.calls().contains("\"receiver\": \"" + FRIEND_FULL + "\""));
        assertEquals(FRIEND_FULL, com.lanvazo.aviv.services.VivaDService.currentAvSession.getRemotePartyDisplayName());
    }

    @Test
    public void callIsRefusedWithItsMessage() {
        home();
        open(1);
        phone.tap("bt_makeCall");
        assertEquals("Please enter a number to dial", phone.toast());

        phone.type("edt_dialedNumber", "919800000099");
        device.network(false);
        phone.tap("bt_makeCall");
        // The network check comes after the empty-number check and before any backend call.
        assertEquals("No internet connection. Please check your network and try again", phone.toast());

        device.network(true);
        phone.tap("bt_makeCall");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The refused number is shown with a leading plus.
        assertEquals("+919800000099 is not a Joy customer",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertTrue(phone.top() instanceof HomeScreen);
        // No call request with the refused number ever reached the backend.
        assertFalse(backend.calls().contains("919800000099"));
    }
}
