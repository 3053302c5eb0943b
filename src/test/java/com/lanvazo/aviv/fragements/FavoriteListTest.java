/*
 * Marks a contact as a favourite from its popup and checks the favourites list, which is entry 3
 * of the home navigation. An empty list shows the info_to_set_fav hint. A marked contact is
 * listed. Unmarking it from the list's own popup empties the list at once. Asha is registered with
 * the backend and Ravi is logged in, and both device contacts are added before the home screen
 * starts.
 */
package com.lanvazo.aviv.fragements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.lanvazo.aviv.AppTest;
import com.lanvazo.aviv.LoggedIn;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.utils.HomeScreen;

import org.junit.Test;

import aviv.device.DeviceContacts;

public class FavoriteListTest extends AppTest {
    private void openFavourites() {
        phone.tap("home_menu_icon");
        phone.tapRow("home_nav_list", 3, false);
    }

    /**
     * Counts through the adapter, so the number does not depend on which rows are laid out.
     */
    private int listed() {
        return ((ListView) phone.view("lst_contacts")).getAdapter().getCount();
    }

    @Test
    public void aFavouriteIsListedAndItsPopupUnmarksIt() throws Exception {
        LoggedIn.register(backend, "91", "9800000002", "Asha", "Rao");
        LoggedIn.as(backend, "91", "9800000001", "Ravi", "Kumar");
        DeviceContacts.add("Asha Rao", "+919800000002");
        DeviceContacts.add("Bob Brown", "+15550199");
        phone.start(new Intent().setComponent(new ComponentName(phone.app, HomeScreen.class)));
        openFavourites();
        assertTrue(phone.view("info_to_set_fav").isShown());
        phone.tap("home_back_icon");

        // Bob becomes a favourite in his contact popup.
        phone.tap("home_contact");
        phone.tap("contact_overflow_menu");
        // The contacts are refreshed first so the device contacts appear; Bob is row 1 of the
        // all-contacts list.
        phone.tap("options_refresh_contact");
        phone.tapRow("tabs", 0, false);
        phone.tapRow("lv_allContacts", 1, false);
        phone.tap("favorite");
        phone.back();
        // Two backs close the popup and the contacts screen, returning to home.
        phone.back();

        openFavourites();
        assertEquals(1, listed());
        assertEquals("Bob Brown", ((AllContacts) ((ListView) phone.view("lst_contacts")).getAdapter().getItem(0)).getContactName());
        assertFalse(phone.view("info_to_set_fav").isShown());
        phone.tapRow("lst_contacts", 0, false);
        assertEquals("Bob Brown", ((android.widget.TextView) phone.view("textView23")).getText().toString());
        phone.tap("favorite");
        phone.back();
        // The list is updated as soon as the popup closes.
        assertEquals(0, listed());

        phone.tap("home_back_icon");
        openFavourites();
        // The hint comes back once no favourite is left.
        assertTrue(phone.view("info_to_set_fav").isShown());
    }
}
