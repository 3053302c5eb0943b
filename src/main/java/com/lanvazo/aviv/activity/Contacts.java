/*
 * Shows two tabs of contact lists and syncs the phone's address book with a web service. onCreate
 * builds the tab host, wires the header icons and an overflow popup, and shows a loading dialog if
 * a contact load is flagged in HomeScreen as running. A refresh, or an add-contact screen that
 * returns data, starts SyncAllContacts. In the background it reads the device contacts into a JSON
 * array, posts it to a URL built from the user's mobile number, and replaces the local contact
 * tables with the server's reply. Back on the UI thread it reloads both tab lists. Static fields
 * expose this activity and the loading dialog so other classes can reach them.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.AllContactsAdapter;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.fragements.HomeScreen;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.JSONParser;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a TabActivity, each tab hosts its own child activity, started from the Intent given in
 * setTab.
 */
public class Contacts extends TabActivity {

    private static final String TAG = Contacts.class.getCanonicalName();
    /**
     * Set in onCreate and used as the Context for the dialogs and the adapter that the static and
     * inner code builds, so it must be assigned before any of them run.
     */
    public static Activity contactsTab;
    private static Context contex;
    private ImageView imv_contentOverflow;
    private ImageView imv_backIcon;
    private TabHost tabHost;
    /**
     * Request code for the insert-contact screen, matched again in onActivityResult.
     */
    private static final int ADD_CONTACT = 2;
    /**
     * Created by showLoadingBar and dismissed by the public dismissLoadingBar, which code outside
     * this class can call once loading ends.
     */
    private static Dialog dialog_LoadingContacts;
    private ImageView imv_appLogo;
    /**
     * Holds the popup last opened from the overflow icon, so that a tap on one of its options can
     * dismiss it.
     */
    private PopupWindow popupwindow_menu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_host);

        try {
            // These statics are assigned before init because showLoadingBar, which init may call,
            // builds its dialog on contactsTab.
            contactsTab = this;
            contex = this;
            init();
            tabHost = getTabHost();
            AppController.getInstance().setGoogleTracker(TAG);
            // With an empty label, each tab gets the tag "tab", so the tabs are told apart by
            // index (0 is all contacts, 1 is Joy contacts), as the listener below does.
            setTab("", R.drawable.icon_all_contct_act, AllContacts.class);
            setTab("", R.drawable.icon_joy_act, JoyContacts.class);
            // Opens on the second tab, so the colouring follows suit: the selected tab is white
            // and the other uses chat_background.
            tabHost.setCurrentTab(1);
            getTabHost().getTabWidget()
                    .getChildAt(1)
                    .setBackgroundColor(Color.WHITE);
            getTabHost().getTabWidget()
                    .getChildAt(0)
                    .setBackgroundResource(R.color.chat_background);
            // Recolours the tabs on every switch so the current one is white and the other uses
            // chat_background; only indexes 0 and 1 are handled.
            getTabHost().setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                    int currentTab = getTabHost().getCurrentTab();
                    if (currentTab == 0) {
                        getTabHost().getTabWidget().getChildAt(currentTab)
                                .setBackgroundColor(Color.WHITE);
                        getTabHost().getTabWidget().getChildAt(1)
                                .setBackgroundResource(R.color.chat_background);
                    } else if (currentTab == 1) {
                        getTabHost().getTabWidget().getChildAt(currentTab)
                                .setBackgroundColor(Color.WHITE);
                        getTabHost().getTabWidget().getChildAt(0)
                                .setBackgroundResource(R.color.chat_background);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop reports are paired across onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Finds the header icons and gives them one shared click listener. If HomeScreen reports a
     * contact load in progress, it shows the loading dialog, which dismissLoadingBar later closes.
     */
    private void init() {
        try {
            imv_contentOverflow = (ImageView) findViewById(R.id.contact_overflow_menu);
            imv_backIcon = (ImageView) findViewById(R.id.contact_back_icon);
            imv_contentOverflow.setOnClickListener(onClickView);
            imv_appLogo = (ImageView) findViewById(R.id.contact_logo);
            imv_backIcon.setOnClickListener(onClickView);
            imv_appLogo.setOnClickListener(onClickView);
            if (HomeScreen.isContactLoading) {
                showLoadingBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener serves the header icons and the popup's two options, dispatching on the view
     * id. The option ids come from the contact_options layout that popupDisplay inflates.
     */
    private View.OnClickListener onClickView = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.options_add_contact:
                    try {
                        openAddContact();
                        if (popupwindow_menu != null)
                            popupwindow_menu.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case R.id.options_refresh_contact:
                    try {
                        if (popupwindow_menu != null)
                            popupwindow_menu.dismiss();
                        // After starting the sync, the search text in each tab is cleared if that
                        // view exists, so the reloaded lists are not shown through an old filter.
                        syncContacts();
                        if (AllContacts.edt_searchContacts != null)
                            AllContacts.edt_searchContacts.setText("");
                        if (JoyContacts.searchVivaContacts != null)
                            JoyContacts.searchVivaContacts.setText("");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // The back icon and the logo both just close this activity.
                case R.id.contact_back_icon:
                    finish();
                    break;

                case R.id.contact_logo:
                    finish();
                    break;

                case R.id.contact_overflow_menu:
                    try {
                        // Each tap builds a new popup and shows it offset -40, 18 pixels from the
                        // icon. If popupDisplay returned null, the next call throws and the catch
                        // absorbs it.
                        popupwindow_menu = popupDisplay();
                        popupwindow_menu.showAsDropDown(v, -40, 18);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    private void syncContacts() {
        try {
            SyncAllContacts syncMyContacts = new SyncAllContacts();
            // getAndFormJsonContacts is synchronized on this activity, so overlapping syncs on the
            // pool read the address book one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // will run in parallel
                syncMyContacts.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // will run sequentially
                syncMyContacts.execute();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system insert-contact screen. Its result comes back to onActivityResult under
     * ADD_CONTACT.
     */
    private void openAddContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(intent, ADD_CONTACT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a non-null data Intent triggers a resync. resultCode is logged but not checked.
        if (requestCode == ADD_CONTACT) {
            try {
                Log.i(TAG, "On activity result add contact : " + resultCode + " Data : " + data);
                if (data != null)
                    syncContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a focusable, wrap-content popup with the add and refresh options, both routed to
     * onClickView. It returns null if any step throws.
     */
    public PopupWindow popupDisplay() {
        PopupWindow popupWindow = null;
        try {
            popupWindow = new PopupWindow(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.contact_options, null);
            TextView tv_addContact = (TextView) view.findViewById(R.id.options_add_contact);
            TextView tv_refreshContact = (TextView) view.findViewById(R.id.options_refresh_contact);
            tv_addContact.setOnClickListener(onClickView);
            tv_refreshContact.setOnClickListener(onClickView);
            popupWindow.setFocusable(true);
            popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
            popupWindow = null;
        }
        return popupWindow;
    }


    /**
     * Adds one tab whose content is activity class c and whose indicator is inflated from
     * tab_indicator, showing the given label and icon.
     */
    private void setTab(String label, int drawableId, Class<?> c) {
        try {
            tabHost = getTabHost();
            Intent intent = new Intent(this, c);
            TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);
            // Inflating with the tab widget as parent and attachToRoot false gives the indicator
            // the widget's layout params without adding it to the widget here; addTab attaches it.
            View tabIndicator = LayoutInflater.from(this).inflate(
                    R.layout.tab_indicator, getTabWidget(), false);
            TextView title = (TextView) tabIndicator.findViewById(R.id.title);
            title.setText(label);
            ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
            icon.setImageResource(drawableId);
            spec.setIndicator(tabIndicator);
            spec.setContent(intent);
            tabHost.addTab(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it reaches the activity only through contactsTab, which onCreate must have set.
     * The dialog is cancelable, so the user can close it with Back.
     */
    private static void showLoadingBar() {
        try {
            dialog_LoadingContacts = new Dialog(contactsTab);
            dialog_LoadingContacts.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog_LoadingContacts.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog_LoadingContacts.setContentView(R.layout.dialog);
            dialog_LoadingContacts.setCancelable(true);
            dialog_LoadingContacts.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the AllContacts adapter from HomeScreen.myContactList, sets it on the list view,
     * then dismisses the loading dialog if one exists. If the list view is still null, the
     * exception is caught before the dismiss, and the dialog stays open.
     */
    public static void dismissLoadingBar() {
        try {
            AllContacts.contactAdapter = new AllContactsAdapter(HomeScreen.myContactList, contactsTab, false);
            AllContacts.lv_allContacts.setAdapter(AllContacts.contactAdapter);
            AllContacts.contactAdapter.notifyDataSetChanged();
            if (dialog_LoadingContacts != null)
                dialog_LoadingContacts.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs one sync. onPreExecute shows a blocking dialog on the UI thread, doInBackground
     * gathers, posts and stores the contacts off that thread, and onPostExecute closes the dialog
     * and reloads both tabs.
     */
    private class SyncAllContacts extends AsyncTask<Void, Void, Void> {
        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new Dialog(contactsTab);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.dialog);
                // Not cancelable, so the user cannot dismiss the dialog while the sync runs; only
                // onPostExecute closes it.
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // This is null when the address book has no contacts or reading it fails. It is passed
            // on to the request unchanged.
            final String contactsListToWeb = getAndFormJsonContacts();
            final JSONParser jParser = new JSONParser();
            final String url = "https://ws.messenger.example/contact/"
                    + CommonUtils.getMyMobileNumber(getApplicationContext());
            Log.i(TAG, "Contacts are posted in this URL : " + url);
            // The reply goes straight to storeAllContacts. A null reply makes its first getString
            // throw, which is caught there, so the database is left untouched.
            JSONObject json = jParser.Jsonrequest_array(contactsListToWeb, url);
            // Storing here keeps every database write on the background thread, before
            // onPostExecute reloads the lists.
            storeAllContacts(json);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Both tabs are reloaded from the freshly stored tables: the Joy list first, then
                // the full list.
                updateVivaContacts();
                AllContacts.refreshAllContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects an object with "status" and "content". Only when status equals "true", ignoring
     * case, are the tables cleared and refilled. Contact ids are array indexes as strings, and
     * each sub contact links back through mainContactId. For example, the third contact with two
     * numbers gets id "2", and its numbers get ids "0" and "1", each with main id "2".
     */
    private void storeAllContacts(JSONObject jsonObject) {

        try {
            String contactStatus = jsonObject.getString("status");
            DatabaseHandler db = new DatabaseHandler(
                    AppController.getInstance());
            if (contactStatus.equalsIgnoreCase("true")) {
                // Old rows are deleted before the loop. If a contact entry throws partway, the
                // outer catch ends the loop, and only the contacts stored before it remain.
                db.deleteAllANDJOYContacts();
                JSONArray json_array = jsonObject.getJSONArray("content");
                for (int i = 0; i < json_array.length(); i++) {
                    com.lanvazo.aviv.dto.AllContacts myContact = new com.lanvazo.aviv.dto.AllContacts();
                    JSONObject json_data = json_array.getJSONObject(i);
                    String contactName = (String) json_data.get("name");
                    String primaryNumber = (String) json_data
                            .get("primaryNumber");
                    // A missing key throws JSONException, and a value of another type throws
                    // ClassCastException. Here either one stops the whole contact loop.
                    boolean haveJoy = (Boolean) json_data.get("haveJoy");
                    myContact.setContactId(i + "");
                    myContact.setContactName(contactName);
                    myContact.setPrimaryNumber(primaryNumber);
                    myContact.setHaveJoy(haveJoy);
                    // Every stored contact starts as not favourite.
                    myContact.setIsFav(false);
                    db.addAllContacts(myContact);
                    Log.i(TAG, "Get all contact list in contact ID : " + i);
                    Log.i(TAG,
                            "Get all contact list in Joy name : "
                                    + contactName);
                    Log.i(TAG,
                            "Get all contact list in Joy primary number : "
                                    + primaryNumber);
                    Log.i(TAG, "Get all contact list in haveJoy : " + haveJoy);
                    Log.i(TAG,
                            "-------------------------------------------------------");
                    JSONArray json_sub_array = json_data
                            .getJSONArray("contacts");
                    for (int j = 0; j < json_sub_array.length(); j++) {
                        // This inner catch skips only the faulty number entry, so the contact's
                        // other numbers are still stored.
                        try {
                            SubContact subContact = new SubContact();
                            JSONObject json_data_sub = json_sub_array
                                    .getJSONObject(j);
                            String rawNumber = (String) json_data_sub
                                    .get("rawNumber");
                            String countryCode = (String) json_data_sub
                                    .get("countryCode");
                            String mobileNumber = (String) json_data_sub
                                    .get("mobileNumber");
                            String numberType = (String) json_data_sub
                                    .get("numberType");
                            boolean isValid = (Boolean) json_data_sub
                                    .get("isValid");
                            // The server's isVivaTalkCustomer flag is stored as the sub contact's
                            // Joy flag.
                            boolean isJoyCustomer = (Boolean) json_data_sub
                                    .get("isVivaTalkCustomer");
                            subContact.setSubContactId(j + "");
                            subContact.setRawNumber(rawNumber);
                            subContact.setCountryCode(countryCode);
                            subContact.setMobileNumber(mobileNumber);
                            subContact.setNumberType(numberType);
                            subContact.setIsValid(isValid);
                            subContact.setIsJoy(isJoyCustomer);
                            subContact.setMainContactId(i + "");
                            db.addsubContact(subContact);
                            Log.i(TAG,
                                    "Get all sub contact list in Joy rawNumber : "
                                            + rawNumber);
                            Log.i(TAG,
                                    "Get all sub contact list in Joy countryCode : "
                                            + countryCode);
                            Log.i(TAG,
                                    "Get all sub contact list in mobileNumber : "
                                            + mobileNumber);
                            Log.i(TAG,
                                    "Get all sub contact list in numberType : "
                                            + numberType);
                            Log.i(TAG,
                                    "Get all sub contact list in isValid : "
                                            + isValid);
                            Log.i(TAG,
                                    "Get all sub contact list in isJoyCustomer : "
                                            + isJoyCustomer);
                            Log.i(TAG,
                                    "-------------------------------------------------------");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The count is read back from the database after all inserts, as a check of what
                // was stored.
                int countAllContacts = db.getAllContactsCount();
                Log.i(TAG, "Total contacts store in joy database : " + countAllContacts);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops JoyContacts' static adapter and gives it an empty list before asking it to reload, so
     * the old entries are not kept alongside the new ones.
     */
    private void updateVivaContacts() {
        try {
            JoyContacts.vivaContactAdapter = null;
            JoyContacts.vivaContactList = new ArrayList<com.lanvazo.aviv.dto.AllContacts>();
            JoyContacts.loadVivaContacts();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to sync viva contacts ");
        }
    }

    /**
     * Builds a JSON array of {name, contacts: [{rawNumber}]} entries, one for each device contact
     * that has at least one phone number, sorted by display name. It returns null when there are
     * no contacts or any step throws.
     */
    private synchronized String getAndFormJsonContacts() {
        try {
            JSONArray json_array_contacts = new JSONArray();
            ContentResolver cr = getApplicationContext()
                    .getContentResolver();
            Cursor cur = cr
                    .query(ContactsContract.Contacts.CONTENT_URI, null,
                            null, null, ContactsContract.Contacts.DISPLAY_NAME
                                    + " ASC");
            // An empty cursor skips straight to the close below and returns null, so no empty
            // array is ever sent.
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    JSONObject json_obj_contact = new JSONObject();
                    String id = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur
                            .getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Double quotes, single quotes and backslashes are removed, and a null name
                    // becomes a single space. For example, O'Neil "Jr" becomes ONeil Jr.
                    if (name != null)
                        name = name.replace("\"", "").replace("'", "")
                                .replaceAll("\\\\", "");
                    else
                        name = " ";
                    json_obj_contact.put("name", name);
                    // HAS_PHONE_NUMBER is read as a string and parsed, so a contact with no
                    // numbers is left out of the array entirely.
                    if (Integer
                            .parseInt(cur.getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        // A second query fetches only this contact's phone rows, matched by
                        // CONTACT_ID.
                        Cursor pCur = cr.query(Phone.CONTENT_URI,
                                null, Phone.CONTACT_ID + " = ?",
                                new String[] {id}, null);
                        JSONArray json_array_sub_contacts = new JSONArray();
                        while (pCur.moveToNext()) {
                            JSONObject json_obj_number = new JSONObject();
                            String phoneNo = pCur.getString(pCur
                                    .getColumnIndex(Phone.NUMBER));
                            // Keeps only digits and '+'. For example, "+1 (555) 010-2030" becomes
                            // "+15550102030".
                            phoneNo = phoneNo.replaceAll("[^\\d+]", "");
                            json_obj_number.put("rawNumber", phoneNo);
                            json_array_sub_contacts.put(json_obj_number);
                        }
                        // A contact is added only if at least one phone row came back, even when
                        // HAS_PHONE_NUMBER said it had numbers.
                        if (json_array_sub_contacts.length() > 0) {
                            json_obj_contact.put("contacts",
                                    json_array_sub_contacts);
                            json_array_contacts.put(json_obj_contact);
                        }
                        pCur.close();
                    }
                }
                cur.close();
                StringBuilder sb = new StringBuilder();
                // JSONArray.toString() escapes '/' as "\/", and this turns it back into "/"; the
                // other escapes stay, so the JSON stays valid.
                sb.append(json_array_contacts.toString().replace("\\/", "/"));
                Log.i(TAG, "For json array to json contact to web : " + sb);
                Log.i(TAG, "For json array to json contact to web json array : " + json_array_contacts);
                // The array is only ever returned from inside this branch, so any caller gets
                // either this string or null.
                return String.valueOf(sb);
            }
            // Reached only when the contact cursor was empty; the method then falls through to
            // return null.
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
