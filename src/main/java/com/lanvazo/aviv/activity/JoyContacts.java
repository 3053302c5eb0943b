/*
 * Shows the contacts returned by DatabaseHandler.getJoyContactsOnly(), filters them by name as the
 * user types, and opens a chat with the contact that is tapped. A static background task reads the
 * list off the main thread and copies it into a second list, which backs the AllContactsAdapter.
 * The search box rebuilds that second list in place and notifies the adapter. The lists, adapter,
 * list view and empty-state label are all static, so the static loadVivaContacts() refreshes
 * whichever screen last ran init(). A tap looks up the contact's first number with isJoy() set and
 * passes it to ComposeChat.
 */
package com.lanvazo.aviv.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.AllContactsAdapter;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.adapter.ViewContactsAdapter;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.dto.SubContact;
import com.lanvazo.aviv.services.ContactService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class JoyContacts extends BaseActivity{

    /*For AViV contacts activity*/
    private static final String TAG=JoyContacts.class.getCanonicalName();
    private static JoyContacts mVivaContacts;
    private static ListView lvVivaContacts;
    /**
     * Full list as loaded from the database. Each load replaces it as a whole, it is never
     * filtered itself, and every search scans it as its source.
     */
    protected static ArrayList<AllContacts> vivaContactList = new ArrayList<AllContacts>();
    public static EditText searchVivaContacts;
    private ImageView imvLogo,imvBackIcon;
    private boolean isFav = false;
    private RelativeLayout rlHeader;
    private static TextView tvNoJoy;

    protected static AllContactsAdapter vivaContactAdapter = null;
    public static boolean isGoToChat=false;
    /**
     * Filtered list that the adapter is built over. It is cleared and refilled in place, never
     * replaced, so the adapter keeps pointing at it and list positions in the click handler match
     * the rows on screen.
     */
    protected static ArrayList<AllContacts> selectvivacontacts = new ArrayList<AllContacts>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viva_contacts);
        init();

        searchVivaContacts.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // When user changed the Text

                if (vivaContactList == null || vivaContactList.size() == 0)
                    return;

                contactSearch(s.toString());


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void init() {

        try {
            mVivaContacts= JoyContacts.this;
            searchVivaContacts = (EditText) findViewById(R.id.search_viva_contacts);
            // Defaults to false, so the header bar stays hidden unless the launching intent
            // explicitly asks for it.
            boolean isShowHeader=false;
            Intent intent=getIntent();
            if(intent.hasExtra("isShowHeader")){
                isShowHeader=intent.getBooleanExtra("isShowHeader", false);
            }
            AppController.getInstance().setGoogleTracker(TAG);
            lvVivaContacts = (ListView) findViewById(R.id.lst_viva_contacts);
            rlHeader=(RelativeLayout)findViewById(R.id.viva_contact_header);
            imvBackIcon=(ImageView)findViewById(R.id.contact_viva_back_icon);
            imvLogo=(ImageView)findViewById(R.id.contact_viva_image);
            tvNoJoy=(TextView)findViewById(R.id.info_to_no_joy);
            imvLogo.setOnClickListener(onClickListn);
            imvBackIcon.setOnClickListener(onClickListn);
            if(isShowHeader){
                rlHeader.setVisibility(View.VISIBLE);
            }
            else{
                rlHeader.setVisibility(View.GONE);
            }
            lvVivaContacts.setOnItemClickListener(onVivaContactClicked);
            Log.i(TAG, "Load viva contacts in oncreate : ");
            LoadVivaContacts loadViva = new LoadVivaContacts();
            // From API 11 the task goes on the thread pool, so it runs alongside other AsyncTasks
            // instead of waiting in the default serial queue. Older versions only have execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadViva
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadViva.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private View.OnClickListener onClickListn=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the back arrow and the logo close this screen and return to whatever launched
            // it.
            switch(v.getId()){
                case R.id.contact_viva_back_icon:
                    finish();
                    break;
                case R.id.contact_viva_image:
                   finish();
                    break;
                default:break;

            }
        }
    };
    private AdapterView.OnItemClickListener onVivaContactClicked= new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {

                // Indexes the filtered list rather than the full one, because that is the list the
                // adapter displays. After typing "an", position 0 is the first matching contact.
                navigateToChatScreen(selectvivacontacts.get(
                        position).getContactId(),selectvivacontacts.get(
                        position).getContactName());


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };



    @Override
    protected void onStart() {
        super.onStart();

        // the google analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);

    }


    @Override
    protected void onStop() {
        super.onStop();
        // calling stop activity to google analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }

    private void contactSearch(String text) {

        if (selectvivacontacts != null) {
            selectvivacontacts.clear();

            for (AllContacts selectcontacts : vivaContactList) {
                // Matching is a case-insensitive substring test using ENGLISH lower-casing, so the
                // query "An" matches both "ANN" and "dana". An empty query matches every contact
                // because contains("") is true, so clearing the box restores the full list.
                if (selectcontacts.getContactName().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
                    selectvivacontacts.add(selectcontacts);
                }
            }
        }

        // The adapter is null until the first load completes, so a search before then only updates
        // the list.
        if (vivaContactAdapter != null) {
            vivaContactAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds a dialog holding the contact's name cut to 20 characters by CommonUtils, the numbers
     * stored for that contact, a profile picture for the first number with isJoy() set, and a
     * favourite toggle whose starting state is read from the database.
     */
    private void showContactPopup(final String contactId, final String contactName) {

        try {
            Dialog contactPopup = new Dialog(this);

            contactPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);


            contactPopup.setContentView(R.layout.view_contact_popup);
            contactPopup.setCancelable(true);


            final ImageView imv_userProfile = (ImageView) contactPopup
                    .findViewById(R.id.imageView7);

            DatabaseHandler db = new DatabaseHandler(this);
            ArrayList<SubContact> contactDetails=	db.getContactDetails(contactId);
            Log.i(TAG, "Joy customer id and name : "+contactId+" name : "+contactName);

            try {
                // Only the first number with isJoy() set has its picture requested, because the
                // loop breaks after it. A failure here is caught, so the rest of the popup still
                // opens.
                for(int i=0;i<contactDetails.size();i++){

                    if(contactDetails.get(i).isJoy()){
                        Log.i(TAG, "Joy customer id and name : "+contactId+" name : "+contactName);
                        ContactService cs=new ContactService();
                        cs.setProfilePic(contactDetails.get(i).getMobileNumber(), imv_userProfile);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            final Button favorite_btn = (Button) contactPopup
                    .findViewById(R.id.favorite);
            TextView name=(TextView)contactPopup.findViewById(R.id.textView23);

            final ListView lv_contactList=(ListView)contactPopup.findViewById(R.id.lv_number_list);

            name.setText(CommonUtils.showStringWithLimits(contactName, 20));
            // When the contact has no stored details, the number list gets no adapter and stays
            // empty.
            if(contactDetails.size()>0){
                Log.i(TAG, "Joy customer id and name is joy in view contact : "+contactDetails.get(0).isJoy());
                ViewContactsAdapter contAdapter=new ViewContactsAdapter(JoyContacts.this, contactDetails);
                lv_contactList.setAdapter(contAdapter);
            }


            DatabaseHandler da = new DatabaseHandler(this);
            // isFav is an activity field that carries the popup's current state into
            // setFavOrUnFav. It is read here, before the button can be tapped.
            isFav = da.isFavContact(contactId);
            da.close();
            if (isFav) {
                favorite_btn
                        .setBackgroundResource(R.drawable.favorite);
            }

            favorite_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setFavOrUnFav(contactId, favorite_btn);
                }
            });


            contactPopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            // A response is logged only when its text equals this message, ignoring case. Any
            // other response is ignored, and a null response or null text is absorbed by the
            // catch.
            if(response.getResponse().equalsIgnoreCase("Image reterived successfully")){
                Log.i(TAG, "Response for retriving the profile pic : "+response);
                Log.i(TAG, "Content for retriving the profile pic : "+response.getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setFavOrUnFav(String contactId, Button favoriteButton) {
        try {
            // Toggles from the in-memory flag without re-reading the database. A favourite becomes
            // unfavourite and vice versa, and the button image and the stored flag are updated
            // together.
            if (isFav) {
                favoriteButton
                        .setBackgroundResource(R.drawable.unfavorite);
                DatabaseHandler db = new DatabaseHandler(
                        this);
                db.setContactAsUnFav(contactId);
                isFav = false;

            } else {
                favoriteButton
                        .setBackgroundResource(R.drawable.favorite);
                DatabaseHandler db = new DatabaseHandler(
                        this);
                db.setContactAsFav(contactId);
                isFav = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private  void navigateToChatScreen(String contactId,String contactName) {
        try{

            DatabaseHandler db=new DatabaseHandler(this);
            ArrayList<SubContact> contacts=db.getContactDetails(contactId);
            db.close();
            // Stays empty when no stored number has isJoy() set. In that case the chat screen
            // still opens, with an empty remote number.
            String joyNumber="";
            for(int i=0;i<contacts.size();i++){

                if(contacts.get(i).isJoy()){
                    // The country code and mobile number are joined as plain strings, so "91" and
                    // "9876543210" give "919876543210".
                    joyNumber=contacts.get(i).getCountryCode()+contacts.get(i).getMobileNumber();
                    break;
                }
            }

            Intent chatIntent = new Intent();
            chatIntent.setClass(
                    this,
                    ComposeChat.class);
            chatIntent.putExtra("remotePartyNumber",
                    joyNumber);
            startActivity(chatIntent);
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * As a static nested class it holds no activity reference and works only through JoyContacts'
     * static fields.
     */
    private static class LoadVivaContacts extends AsyncTask<Void, Void, Void> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The loading dialog is attached to Contacts.contactsTab rather than to this
                // activity. If creating or showing it throws, the load still continues, with the
                // dialog left null.
                dialog = new Dialog(Contacts.contactsTab);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.setContentView(R.layout.dialog);
                dialog.setCancelable(false);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Dropping the adapter and installing an empty list first makes searches typed
                // during the load return early instead of filtering stale data.
                vivaContactAdapter = null;
                vivaContactList = new ArrayList<AllContacts>();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Uses the application context because the task holds no activity. The result
                // replaces vivaContactList, and if the read throws, the empty list from
                // onPreExecute stays in place.
                DatabaseHandler db=new DatabaseHandler(AppController.getInstance());
                vivaContactList=    db.getJoyContactsOnly();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                JoyContacts.selectvivacontacts.clear();
                if (vivaContactList != null) {
                    JoyContacts.selectvivacontacts.addAll(vivaContactList);

                    // Each load creates a new adapter over selectvivacontacts, and the same object
                    // is registered as the list's scroll listener.
                    vivaContactAdapter = new AllContactsAdapter(selectvivacontacts, AppController.getInstance(), true);

                    lvVivaContacts.setAdapter(vivaContactAdapter);
                    lvVivaContacts.setOnScrollListener(vivaContactAdapter);
                }
                // Runs even when the list is null, so the empty-state label is updated either way.
                showNoJoyContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Dismissed outside the try, so the spinner goes away even if binding the list failed.
            if (dialog != null)
                dialog.dismiss();
        }
    }

    /**
     * Lets other screens reload the list. It writes into the list view and label stored by the
     * most recent init(), so it depends on that having run.
     */
    protected static void loadVivaContacts() {
        try {
            LoadVivaContacts loadVivaContacts=new LoadVivaContacts();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                loadVivaContacts
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                loadVivaContacts.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void showNoJoyContacts() {
        try {
            // The label starts out visible and is hidden only when the loaded list has at least
            // one entry. A null list leaves it showing.
            tvNoJoy.setVisibility(View.VISIBLE);
            if(vivaContactList!=null){
                if(vivaContactList.size()<=0){
                    tvNoJoy.setVisibility(View.VISIBLE);
                }else{
                    tvNoJoy.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
