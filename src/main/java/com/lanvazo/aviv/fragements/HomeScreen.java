/*
 * Builds the app's home dashboard and starts its background work. onCreateView wires the contact,
 * chat, recharge and profile tiles, sets the chat login names, and starts the SIP service. It
 * starts the IM service either at once or, on the first run after registration, 70 seconds later.
 * It also loads the shared static contact lists once in a background task. On each resume it asks
 * the services for the balance and the latest version. Both replies come back to this fragment
 * through showResponse: a balance reply updates the label and the cached preference, and a newer
 * version triggers an APK download.
 */
package com.lanvazo.aviv.fragements;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.ChatTabs;
import com.lanvazo.aviv.activity.Contacts;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.HomeService;
import com.lanvazo.aviv.services.VersionController;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.services.VivaImService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GeneralSettings;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.MySharedPreference;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HomeScreen extends BaseFragment {

    private static final String TAG = HomeScreen.class.getCanonicalName();

    /**
     * These lists are static, so they outlive any one fragment instance. GetContacts fills them,
     * and later onCreateView calls skip the reload while myContactList already has entries.
     */
    public static ArrayList<AllContacts> photo_search = new ArrayList<AllContacts>();
    public static ArrayList<AllContacts> myContactList = new ArrayList<AllContacts>();

    /**
     * Set to true when GetContacts starts its background work and back to false in onPostExecute,
     * so other screens can tell that a contact load is still running.
     */
    public static boolean isContactLoading = false;

    /**
     * Copy of the "isfirstreg" preference, which chooses between a delayed and an immediate IM
     * service start.
     */
    private boolean isFirstTimeReg = false;
    private ImageView imvContact;
    private ImageView imvChat;
    private ImageView imvRecharge, imvProfile;
    private TextView tvJoyBalance;

    private Intent imServiceIntent = null;
    private Intent sipServiceIntent = null;

    /**
     * Single-thread scheduler that exists only to run regThread once after a delay on the first
     * run.
     */
    private ScheduledExecutorService chatRegisterShedule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_screen, container, false);
        // This HomeScreen is the utility class in the utils package, not this fragment; its
        // clear-log button is hidden while the dashboard is shown.
        com.lanvazo.aviv.utils.HomeScreen.clear_log_btn.setVisibility(View.GONE);
        // Any exception in this block skips every later step, such as the chat tile listener, but
        // the inflated view is still returned.
        try {

            imvContact = (ImageView) rootView.findViewById(R.id.home_contact);
            imvChat = (ImageView) rootView.findViewById(R.id.home_chat);
            imvRecharge = (ImageView) rootView.findViewById(R.id.home_recharge_topup);
            tvJoyBalance = (TextView) rootView.findViewById(R.id.my_balance);
            imvProfile = (ImageView) rootView.findViewById(R.id.home_my_profile);
            imvProfile.setOnClickListener(onProfileClick);
            tvJoyBalance.bringToFront();
            imvContact.setOnClickListener(contactListener);

            // Runs before either IM service start below, so the chat user and nick names are
            // already set in GeneralSettings when that service is launched.
            registerWithChatServer();
            AppController.getInstance().setGoogleTracker(TAG);

            startSipService();

            try {
                isFirstTimeReg = MySharedPreference.readBoolean(AppController.getInstance(), "isfirstreg", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: right after registration the flag is true, so it is cleared and the IM
            // service starts after 70 seconds. On every later creation the flag reads false and
            // the service starts at once.
            if (isFirstTimeReg) {
                try {
                    MySharedPreference.writeBoolean(AppController.getInstance(), "isfirstreg", false);
                    chatRegisterShedule = Executors.newScheduledThreadPool(1);
                    chatRegisterShedule.schedule(regThread, 70, TimeUnit.SECONDS);
                    chatRegisterShedule.shutdown(); // the scheduled task still runs, then the thread ends
                } catch (Exception e) {
                    Log.e(TAG, "Exception occured in re Register shedule : " + e.getMessage());
                }
            } else {
                startImService();
            }

            // The static list may have been replaced by the database result, so it is checked for
            // null before its size is read.
            if (myContactList == null) {
                myContactList = new ArrayList<AllContacts>();
            }
            // Loads only when the list is empty, so a database with no contacts leads to a reload
            // on every creation.
            if (myContactList.size() == 0) {
                GetContacts getContacts = new GetContacts();
                getContacts.execute();
            }

            try {
                imvRecharge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = AppController.getContext().getString(R.string.come_soon);
                        Toast.makeText(AppController.getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            imvChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent chat_page = new Intent(getActivity(), ChatTabs.class);
                    startActivity(chat_page);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "On start called in home fragments : ");
        GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStart(getActivity());
        Log.i(TAG, "On start called in home fragments chat unread count called : ");

    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(AppController.getInstance()).reportActivityStop(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the balance and the version check are refreshed
        // each time the fragment resumes.
        setBalance();
        checkForLatestVersion();
        disableBackBt();
    }

    private void disableBackBt() {
        try {
            com.lanvazo.aviv.utils.HomeScreen.showBackIcon(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener onProfileClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openMyProfile();
        }
    };

    private void openMyProfile() {
        Fragment fragment = new UserProfile();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.frame_container, fragment);
        ft.addToBackStack("tag");
        ft.commit();
    }

    private void checkForLatestVersion() {

        VersionController vc = new VersionController();
        vc.getLatestVersion(AppController.getInstance(), this);
    }

    private void getBandWidth() {
        HomeService hs = new HomeService();
        hs.getBandWidth();
    }

    /**
     * Sends the balance request, then shows the cached "joybalance" value at once, which is "0.00"
     * if nothing is cached yet. The service reply later overwrites it through showResponse.
     */
    private void setBalance() {
        try {
            HomeService hs = new HomeService();
            hs.getBalance(AppController.getInstance(), this);
            String myBalance = MySharedPreference.readString(this.getActivity(), "joybalance", "0.00");
            tvJoyBalance.setText(myBalance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the number up in the device contacts, takes only the first row in localized name
     * order, and saves that row's photo URI for the number through DatabaseHandler. Returns null
     * when there is no match, no resolver, or any exception.
     */
    public String retrieveContactRecord(String phoneNo) {
        String photo_url = null;
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNo));
            String[] projection = new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_URI,
            };
            String selection = null;
            String[] selectionArgs = null;
            String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            ContentResolver cr = getActivity().getContentResolver();
            if (cr != null) {
                Cursor resultCur = cr.query(uri, projection, selection, selectionArgs, sortOrder);
                if (resultCur != null) {
                    if (resultCur.moveToNext()) {
                        photo_url = resultCur.getString(resultCur.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                        DatabaseHandler db = new DatabaseHandler(getActivity());
                        db.storePhotoURL(phoneNo, photo_url);
                    }
                    resultCur.close();
                }
            }
        } catch (Exception e) {
            Log.e("Error", "Error in loadContactRecord : " + e.toString());
        }
        return photo_url;
    }

    /**
     * The chat user name and the nick name are both the country code followed by the device
     * number, for example "44" and "7000000000" give "447000000000". The password is read
     * separately from CommonUtils.
     */
    private void registerWithChatServer() {
        try {
            String mobile_no_str = CommonUtils.getMyMobileNumber(AppController.getInstance());

            GeneralSettings.PASSWORD = CommonUtils.getEjabberdPassword();

            Log.i(TAG, "Mobile number while enter chat : " + mobile_no_str);
            String countryCode = CommonUtils.getCountryCode(AppController.getInstance());
            GeneralSettings.USER_NAME = countryCode + mobile_no_str;
            GeneralSettings.NICK_NAME = countryCode + mobile_no_str;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task run once by chatRegisterShedule on the first run, off the main thread; it catches its
     * own exceptions, so a failure only logs.
     */
    private Runnable regThread = new Runnable() {
        public void run() {
            try {
                startImService();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error occured in registration thread : " + e.getMessage());
            }
        }
    };

    /**
     * When VivaImService is not running it is started through the application context. Otherwise a
     * new VivaImService object is created and checkAndReregister is called on it.
     */
    private void startImService() {

        try {
            if (!CommonUtils.isMyServiceRunning(AppController.getInstance(), VivaImService.class)) {
                imServiceIntent = null;
                imServiceIntent = new Intent(AppController.getInstance(), VivaImService.class);
                AppController.getInstance().startService(imServiceIntent);
            } else {
                VivaImService im = new VivaImService();
                im.checkAndReregister();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "sipstackselect" preference defaults to 1 and is also stored in GlobalVariable. Only
     * stack 1 starts VivaDService, and only when that service is not already running; any other
     * value starts nothing here.
     */
    private void startSipService() {

        try {
            GlobalVariable.CURRENT_SIP_STACK = MySharedPreference.readInteger(AppController.getInstance(), "sipstackselect", 1);
            if (GlobalVariable.CURRENT_SIP_STACK == 1)
                if (!CommonUtils.isMyServiceRunning(this.getActivity(), VivaDService.class)) {
                    sipServiceIntent = null;
                    sipServiceIntent = new Intent(this.getActivity(), VivaDService.class);
                    this.getActivity().startService(sipServiceIntent);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles replies for both the balance and the version requests. Replies whose status is
     * false, and codes other than the two below, are ignored.
     */
    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            if (response.getStatus()) {
                int code = response.getCode();
                // Code 1701 is handled as a balance reply: the content is turned back into JSON,
                // and the balance and currency code are read from its nested "nameValuePairs"
                // object.
                if (code == 1701) {
                    String content = new Gson().toJson(response.getContent());
                    Log.i(TAG, "Get balance enquiry on Home screen content : " + content);
                    JSONObject jsonObject = new JSONObject(content);
                    String nameValuePairs = jsonObject.getString("nameValuePairs");
                    JSONObject nameValuePairsObject = new JSONObject(nameValuePairs);
                    String balance = nameValuePairsObject.getString("balance");
                    String currencyCode = nameValuePairsObject.getString("currencyCode");
                    // Example: currencyCode "USD" and balance "12.50" give "USD 12.50", which is
                    // both cached for setBalance and shown right away.
                    String formattedBalance = currencyCode + " " + balance;
                    MySharedPreference.writeString(AppController.getInstance(), "joybalance", formattedBalance);
                    tvJoyBalance.setText(formattedBalance);

                } else if (code == 2229) {
                    String content = new Gson().toJson(response.getContent());
                    JSONObject object = new JSONObject(content);
                    int latestVersionCode = object.getInt("versionCode");
                    String latestVersion = object.getString("versionName");
                    int currentVersionCode = CommonUtils.getVersionCode(AppController.getContext());
                    if (currentVersionCode < latestVersionCode) {
                        String url = object.getString("apkURL");
                        if (!VersionController.isDownloading) {
                            VersionController vc = new VersionController();
                            vc.downloadLatestApk(url, AppController.getInstance());
                        }
                    }
                    Log.i(TAG, "Later version code and version name is : " + latestVersionCode + "    " + latestVersion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private View.OnClickListener contactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "On click contacts in Home page");
            Intent contact_page = new Intent(getActivity(), Contacts.class);
            startActivity(contact_page);

        }
    };

    /**
     * Fills the static contact lists off the main thread. For every row from getContactPhotoSearch
     * it runs retrieveContactRecord to store the number's photo URI, then reads the app contacts
     * into myContactList.
     */
    private class GetContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                isContactLoading = true;
                DatabaseHandler db = new DatabaseHandler(AppController.getInstance());
                photo_search = db.getContactPhotoSearch();

                // Each number needs its own contacts-provider query, so the loop's cost grows with
                // the number of rows returned.
                for (int i = 0; photo_search.size() > i; i++) {
                    retrieveContactRecord(photo_search.get(i).getPrimaryNumber());
                }
                myContactList = db.getAllJoyContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Cleared even if doInBackground failed. The Contacts loading bar is closed only when
            // Contacts.contactsTab exists, meaning the contacts screen was opened while the load
            // was running.
            isContactLoading = false;
            try {
                if (Contacts.contactsTab != null) {
                    Contacts.dismissLoadingBar();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
