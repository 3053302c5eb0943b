/*
 * Filters the shared contact list by a case-insensitive name match and rebuilds the list adapter
 * on every keystroke. Other classes reach the static fields to reload and refilter. Those statics
 * point at the most recent instance, so onCreate must run before refreshAllContacts or
 * showContacts. Tapping a row reads the contact's numbers and favourite flag from DatabaseHandler
 * and opens a dialog on the tab host, where the favourite button writes each toggle back to the
 * database.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.AllContactsAdapter;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.adapter.ViewContactsAdapter;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.fragements.HomeScreen;
import com.lanvazo.aviv.services.ContactService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Tab 0 of Contacts: every contact of HomeScreen.myContactList, searchable by name. Tapping a row
 * opens the contact's numbers with the favourite toggle, as JoyContacts and FavoriteList do.
 */
public class AllContacts extends Activity {

    /**
     * Static so refreshAllContacts can read the current search text without an instance.
     */
    public static EditText edt_searchContacts;
    /**
     * Replaced on every search, so it always matches the rows on screen.
     */
    public static AllContactsAdapter contactAdapter;
    public static ListView lv_allContacts;
    /**
     * Serves as the adapter's context inside the static showContacts.
     */
    private static AllContacts mAllContacts;
    /**
     * The favourite state of the contact in the open popup. It is read fresh each time a popup
     * opens, and the button's listener flips it.
     */
    private boolean isFav = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_contacts);
        // Set before showContacts runs, because the adapter is built with it.
        mAllContacts = this;
        edt_searchContacts = (EditText) findViewById(R.id.edt_searchContacts);
        lv_allContacts = (ListView) findViewById(R.id.lv_allContacts);
        lv_allContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the filtered adapter, not the full list, so the tapped row maps
                // to the right contact.
                com.lanvazo.aviv.dto.AllContacts contact =
                        (com.lanvazo.aviv.dto.AllContacts) contactAdapter.getItem(position);
                showContactPopup(contact.getContactId(), contact.getContactName());
            }
        });
        edt_searchContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and builds a new adapter each time.
                showContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // While HomeScreen is still loading, Contacts.dismissLoadingBar sets the list when done.
        if (!HomeScreen.isContactLoading) {
            // An empty search matches every name, because contains("") is always true.
            showContacts("");
        }
    }

    /**
     * Reloads the contacts from the database (after a sync) and shows them with the current search.
     */
    public static void refreshAllContacts() {
        try {
            // Uses the application context, because this static method may run with no activity at
            // hand.
            DatabaseHandler db = new DatabaseHandler(AppController.getInstance());
            ArrayList<com.lanvazo.aviv.dto.AllContacts> contacts = db.getAllJoyContacts();
            db.close();
            // A null result keeps the list already loaded.
            if (contacts != null) {
                HomeScreen.myContactList = contacts;
            }
            // Reapplies the search box text, so the filter survives a reload.
            showContacts(edt_searchContacts.getText().toString());
        } catch (Exception e) {
            // Any failure is only logged and the shown list stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Shows the contacts whose name contains the text, ignoring case; empty text shows all.
     */
    private static void showContacts(String text) {
        ArrayList<com.lanvazo.aviv.dto.AllContacts> found = new ArrayList<com.lanvazo.aviv.dto.AllContacts>();
        if (HomeScreen.myContactList != null) {
            for (com.lanvazo.aviv.dto.AllContacts contact : HomeScreen.myContactList) {
                // A null name counts as empty, so it appears only when the search is empty.
                String name = contact.getContactName() == null ? "" : contact.getContactName();
                // Both sides are lowercased with Locale.ENGLISH, so matching does not depend on
                // the device locale. For example, "an" matches both "Anna" and "JOAN".
                if (name.toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    found.add(contact);
                }
            }
        }
        contactAdapter = new AllContactsAdapter(found, mAllContacts, false);
        lv_allContacts.setAdapter(contactAdapter);
        // The adapter also listens to scrolling.
        lv_allContacts.setOnScrollListener(contactAdapter);
    }

    private void showContactPopup(final String contactId, String contactName) {
        try {
            // A tab's own window cannot hold a dialog, so the tab host (Contacts) shows it.
            Activity host = getParent() != null ? getParent() : this;
            // Runs on the tab host, or on this activity when it has no parent.
            Dialog contactPopup = new Dialog(host);
            contactPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contactPopup.setContentView(R.layout.view_contact_popup);
            contactPopup.setCancelable(true);
            ImageView imv_userProfile = (ImageView) contactPopup.findViewById(R.id.imageView7);
            final Button favorite_btn = (Button) contactPopup.findViewById(R.id.favorite);
            TextView name = (TextView) contactPopup.findViewById(R.id.textView23);
            ListView lv_contactList = (ListView) contactPopup.findViewById(R.id.lv_number_list);

            DatabaseHandler db = new DatabaseHandler(this);
            ArrayList<SubContact> contactDetails = db.getContactDetails(contactId);
            // Read again for each popup, so a toggle made in an earlier popup is shown.
            isFav = db.isFavContact(contactId);
            db.close();

            // The name is shortened to a limit of 20 by the helper.
            name.setText(CommonUtils.showStringWithLimits(contactName, 20));
            // With no numbers, the list is left without an adapter.
            if (contactDetails.size() > 0) {
                lv_contactList.setAdapter(new ViewContactsAdapter(host, contactDetails));
            }
            // The picture of the first Joy number, as in JoyContacts.
            for (SubContact sub : contactDetails) {
                // Only the first Joy number's picture is loaded; with none, the layout's image
                // stays.
                if (sub.isJoy()) {
                    new ContactService().setProfilePic(sub.getMobileNumber(), imv_userProfile);
                    break;
                }
            }
            // Only the favourite case changes the button; otherwise the layout's own background
            // stays.
            if (isFav) {
                favorite_btn.setBackgroundResource(R.drawable.favorite);
            }
            favorite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatabaseHandler db = new DatabaseHandler(AllContacts.this);
                    // Writes the opposite of the current state and then flips isFav, so two taps
                    // restore the original.
                    if (isFav) {
                        db.setContactAsUnFav(contactId);
                        favorite_btn.setBackgroundResource(R.drawable.unfavorite);
                    } else {
                        db.setContactAsFav(contactId);
                        favorite_btn.setBackgroundResource(R.drawable.favorite);
                    }
                    isFav = !isFav;
                }
            });
            contactPopup.show();
        } catch (Exception e) {
            // A failure before show() means no popup appears.
            e.printStackTrace();
        }
    }
}
