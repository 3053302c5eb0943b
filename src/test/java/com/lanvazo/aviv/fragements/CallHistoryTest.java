/*
 * Fills the call history with missed calls made from the device side and checks the history list.
 * Entries appear newest first, with their type, time format and a zero duration. Searching by
 * digits narrows the list, and tapping a row redials through the backend. Clearing asks for
 * confirmation first. missedCallFrom waits for the incoming screen and then for home, so each call
 * is recorded before the next begins.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.CallTest;
import com.lanvazo.aviv.activity.IncomingCall;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;

public class CallHistoryTest extends CallTest {
    private static final String OTHER = "919800000099";

    private void missedCallFrom(String number) {
        device.call(number);
        await(() -> phone.top() instanceof IncomingCall);
        // The caller hangs up before anyone answers, which makes the entry Missed.
        device.hangUp();
        await(() -> phone.top() instanceof HomeScreen);
    }

    private String row(int position, String id) {
        ListView list = (ListView) phone.view("lst_contacts");
        // populateItems lays out the rows so getChildAt can return them; the view id is then
        // looked up by name at run time.
        org.robolectric.Shadows.shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(position).findViewById(
                phone.app.getResources().getIdentifier(id, "id", phone.app.getPackageName()))).getText().toString();
    }

    @Test
    public void callsAreListedSearchedAndRedialled() {
        home();
        missedCallFrom(FRIEND_FULL);
        missedCallFrom(OTHER);
        open(2);

        assertEquals(2, ((ListView) phone.view("lst_contacts")).getCount());
        // OTHER called last, so it is row 0.
        assertEquals(OTHER, row(0, "tv_history_name"));
        assertEquals(FRIEND_FULL, row(1, "tv_history_name"));
        assertEquals("Missed", row(1, "tv_history_type"));
        // Two-digit fields, a four-digit year, a two-digit time and AM or PM.
        assertTrue(row(1, "tv_history_time").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d [AP]M"));
        assertEquals("00:00", row(1, "tv_history_duration"));

        // Searching 9812 leaves only the friend's row, which the tap then redials.
        phone.type("favsearch", "9812");
        assertEquals(1, ((ListView) phone.view("lst_contacts")).getCount());
        phone.tapRow("lst_contacts", 0, false);
        await(() -> phone.top() instanceof OutgoingCall);
        assertTrue(backend.calls().contains("\"receiver\": \"" + FRIEND_FULL + "\""));
    }

    @Test
    public void clearLogAsksFirst() {
        home();
        open(2);
        phone.tap("clear_log_btn");
        // With an empty history the clear button only shows a toast and opens no dialog.
        assertEquals("No call history", phone.toast());
        missedCallFrom(FRIEND_FULL);
        assertEquals(1, ((ListView) phone.view("lst_contacts")).getCount());

        phone.tap("clear_log_btn");
        phone.tap("cancel");
        // Cancel keeps the entry in the stored history as well as in the list.
        assertEquals(1, history().size());
        phone.tap("clear_log_btn");
        phone.tap("clear_btn");
        assertEquals(0, ((ListView) phone.view("lst_contacts")).getCount());
        assertEquals(0, history().size());
    }
}
