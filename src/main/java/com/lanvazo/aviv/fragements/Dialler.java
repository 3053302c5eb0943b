/*
 * Shows a dial pad where the user types a number, suggests contacts from the shared HomeScreen
 * contact list whose primary number contains it, and starts an outgoing call. One click listener
 * takes every keypad press: it appends a character and plays a tone, deletes a character, opens
 * the add-contact screen or places the call. Every edit to the number field runs the search again,
 * which refills the static suggestion list behind the adapter. Placing a call checks the network,
 * builds a SIP address, sends the request through ContactService and shows a progress dialog. The
 * reply is handled in showResponse, which picks an outgoing call screen by SIP stack, so the
 * call_domain_str stored by makeCall must be set before the reply comes in.
 */
package com.lanvazo.aviv.fragements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.sip.SipAudioCall;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.activity.OutgoingCallScreen;
import com.lanvazo.aviv.adapter.DiallerAdaptor;
import com.lanvazo.aviv.dto.AllContacts;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.enumerator.BandWidthType;
import com.lanvazo.aviv.services.ContactService;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.JoyChatAudioManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Dial pad fragment: number entry, contact suggestions,
 * adding a contact and placing outgoing calls.
 */
public class Dialler extends BaseFragment {
    /**
     * Tag used in this fragment's log lines.
     */
    private static final String TAG = Dialler.class.getCanonicalName();
    /**
     * Twelve keypad keys plus backspace and call button; initialize routes all their clicks to
     * numberListener.
     */
    private ImageView imv_bt1, imv_bt2, imv_bt3, imv_bt4, imv_bt5, imv_bt6, imv_bt7,
            imv_bt8, imv_bt9, imv_bt0, imv_btStar, imv_btHash, imv_backspace, call_btn;
    private Button add_call;
    private EditText edt_enterdNum;
    public SipAudioCall call = null;
    /**
     * SIP address saved by makeCall so showResponse can hand it to OutgoingCallScreen; the
     * call-button branch uses a local of the same name.
     */
    private String call_domain_str;
    /**
     * Request code passed with the add-contact intent.
     */
    private static final int ADD_CONTACT = 2;
    /**
     * Suggestions shown under the dial pad. It is static, so its contents outlive a fragment
     * instance, and it is only cleared and refilled, never reassigned.
     */
    protected static ArrayList<AllContacts> selectdialercontacts = new ArrayList<AllContacts>();
    /**
     * Created by loadContacts over selectdialercontacts; contactSearch calls notifyDataSetChanged
     * on it after refilling that list.
     */
    public static DiallerAdaptor contactAdapter;
    private ListView contact_list;

    /**
     * Progress dialog; showProgressBar replaces it on each call and dismissProgressBar closes the
     * current one.
     */
    private Dialog dialog;

    /*
        Inflates the dial pad and wires up its views
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the returned view is attached to the container by the
        // fragment framework.
        View rootView = inflater.inflate(R.layout.screen_dialpad,
                container, false);

        // Hides the HomeScreen save layout and clear-log button while the dial pad is showing.
        com.lanvazo.aviv.utils.HomeScreen.save_layout.setVisibility(View.GONE);
        com.lanvazo.aviv.utils.HomeScreen.clear_log_btn.setVisibility(View.GONE);

        imv_bt1 = (ImageView) rootView.findViewById(R.id.button1);
        imv_bt2 = (ImageView) rootView.findViewById(R.id.button2);
        imv_bt3 = (ImageView) rootView.findViewById(R.id.button3);
        imv_bt4 = (ImageView) rootView.findViewById(R.id.button4);
        imv_bt5 = (ImageView) rootView.findViewById(R.id.button5);
        imv_bt6 = (ImageView) rootView.findViewById(R.id.button6);
        imv_bt7 = (ImageView) rootView.findViewById(R.id.button7);
        imv_bt8 = (ImageView) rootView.findViewById(R.id.button8);
        imv_bt9 = (ImageView) rootView.findViewById(R.id.button9);
        imv_bt0 = (ImageView) rootView.findViewById(R.id.button0);
        imv_btStar = (ImageView) rootView
                .findViewById(R.id.button_star);
        imv_btHash = (ImageView) rootView
                .findViewById(R.id.button_hash);
        call_btn = (ImageView) rootView
                .findViewById(R.id.bt_makeCall);
        add_call = (Button) rootView.findViewById(R.id.add);
        edt_enterdNum = (EditText) rootView
                .findViewById(R.id.edt_dialedNumber);

        imv_backspace = (ImageView) rootView
                .findViewById(R.id.dialpad_backspace);
        // Long press clears the whole number; a short press goes through numberListener and
        // removes one character.
        imv_backspace.setOnLongClickListener(backspaceLongListener);
        contact_list = (ListView) rootView.findViewById(R.id.contact_list);

        // Listeners are set and contacts loaded before the text watcher is added, so contactSearch
        // can find an adapter already present.
        initialize();
        loadContacts();
        /// contact search as the number is typed
        edt_enterdNum.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every change to the field, including setText from keypad keys, backspace,
            // long press and suggestion taps, so the list follows each keypress. It is skipped
            // while the shared contact list is null or empty.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (HomeScreen.myContactList != null && HomeScreen.myContactList.size() > 0) {
                    contactSearch(s.toString());
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contact_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes selectdialercontacts, the list given to the adapter. The
                // setText fires the watcher, so tapping "+15551234" narrows the list to numbers
                // containing "+15551234".
                edt_enterdNum.setText(selectdialercontacts.get(position).getPrimaryNumber());

            }


        });

        return rootView;
    }

    /*
       filters the suggestion list by primary number
    */
    private void contactSearch(String text) {
        // Keeps, in their original order, the contacts whose primary number contains the text,
        // ignoring case. For text "55", "+15551234" and "5500" are kept and "1234" is dropped.
        // Empty text keeps every contact, because contains("") is true.
        try {
            // The adapter is still missing when loadContacts earlier found the list null or still
            // loading, so it is tried again here.
            if (contact_list.getAdapter() == null) {
                loadContacts(); // the contacts finished loading after this screen opened
            }
            if (HomeScreen.myContactList != null) {
                selectdialercontacts.clear();
                for (AllContacts selectcontacts : HomeScreen.myContactList) {
                    // The number is lowercased with Locale.ENGLISH and the text with the default
                    // locale; digits, "+", "*" and "#" are unchanged either way.
                    if (selectcontacts.getPrimaryNumber().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase()))   //contact search
                        selectdialercontacts.add(selectcontacts);
                }
                // Needed so the ListView redraws from the refilled list.
                contactAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole shared list into the suggestions and builds a new adapter. It does nothing
     * while the list is null or HomeScreen.isContactLoading is set, which leaves contact_list
     * without an adapter until contactSearch tries again.
     */
    private void loadContacts() {
        try {
            Log.i(TAG, "Get all contact list in viva talk db Load conatcs");
            if (HomeScreen.myContactList != null && !HomeScreen.isContactLoading) {
                selectdialercontacts.clear();  // list picked from home screen
                selectdialercontacts.addAll(HomeScreen.myContactList);  // contact search list

                // initialize contact adaptor also

                contactAdapter = new DiallerAdaptor(selectdialercontacts, getActivity(), false);
                // Each successful load installs a fresh adapter over the same static list.
                contact_list.setAdapter(contactAdapter);

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /*
        assigns the click listener to the keypad buttons
     */
    private void initialize() {
        // A single listener serves all keys; numberListener tells them apart by view id.
        try {
            imv_bt1.setOnClickListener(numberListener);
            imv_bt2.setOnClickListener(numberListener);
            imv_bt3.setOnClickListener(numberListener);
            imv_bt4.setOnClickListener(numberListener);
            imv_bt5.setOnClickListener(numberListener);
            imv_bt6.setOnClickListener(numberListener);
            imv_bt7.setOnClickListener(numberListener);
            imv_bt8.setOnClickListener(numberListener);
            imv_bt9.setOnClickListener(numberListener);
            imv_bt0.setOnClickListener(numberListener);
            imv_btStar.setOnClickListener(numberListener);
            imv_btHash.setOnClickListener(numberListener);
            imv_backspace.setOnClickListener(numberListener);
            call_btn.setOnClickListener(numberListener);
            add_call.setOnClickListener(numberListener);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    clears the entered number on long press of backspace
     */
    private View.OnLongClickListener backspaceLongListener = new View.OnLongClickListener() {

        // Returning true consumes the long press, so no click event follows it.
        public boolean onLongClick(View v) {
            try {
                edt_enterdNum.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /*
     handles keypad digits with key press tone, backspace,
     add contact and the call button
     */
    private View.OnClickListener numberListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Dispatches on the id of the pressed view.
            switch (v.getId()) {
                case R.id.button1:
                    appendNumInView("1");
                    // Tone index equals the digit for 0 to 9; star uses 10 and hash uses 11.
                    JoyChatAudioManager.playDtmfTone(1);
                    break;

                case R.id.button2:
                    appendNumInView("2");
                    JoyChatAudioManager.playDtmfTone(2);
                    break;

                case R.id.button3:
                    appendNumInView("3");
                    JoyChatAudioManager.playDtmfTone(3);
                    break;

                case R.id.button4:
                    appendNumInView("4");
                    JoyChatAudioManager.playDtmfTone(4);
                    break;

                case R.id.button5:
                    appendNumInView("5");

                    JoyChatAudioManager.playDtmfTone(5);
                    break;

                case R.id.button6:
                    appendNumInView("6");

                    JoyChatAudioManager.playDtmfTone(6);
                    break;

                case R.id.button7:
                    appendNumInView("7");

                    JoyChatAudioManager.playDtmfTone(7);
                    break;

                case R.id.button8:
                    appendNumInView("8");

                    JoyChatAudioManager.playDtmfTone(8);
                    break;

                case R.id.button9:
                    appendNumInView("9");

                    JoyChatAudioManager.playDtmfTone(9);
                    break;

                case R.id.button_star:

                    appendNumInView("*");
                    // Star plays tone index 10.
                    JoyChatAudioManager.playDtmfTone(10);

                    break;

                case R.id.button0:
                    appendNumInView("0");

                    JoyChatAudioManager.playDtmfTone(0);

                    break;
                case R.id.button_hash:

                    appendNumInView("#");
                    // Hash plays tone index 11.
                    JoyChatAudioManager.playDtmfTone(11);

                    break;

                case R.id.dialpad_backspace:
                    // One press removes one character; long press clears all of them.
                    removeLastDigit();
                    break;


                case R.id.bt_makeCall:
                    // Trimmed, so a field holding only spaces counts as empty.
                    String numberToDial = edt_enterdNum.getText().toString().trim();
                    Log.d(TAG, "dial_number " + numberToDial);

                    // An empty number gets a toast and no request.
                    if (numberToDial.equals("")) {
                        String s = getResources().getString(R.string.enter_num_dial);
                        Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    } else {
                        // Without a network, nothing is sent and no progress dialog is shown.
                        if (CommonUtils.isNetworkAvailable(AppController.getInstance())) {
                            // Local variable; makeCall copies it into the field for showResponse.
                            String call_domain_str = CommonUtils.getFormattedSipAddress(numberToDial);
                            makeCall(call_domain_str, numberToDial);
                        } else {
                            String s = getResources().getString(R.string.no_internet_warning);
                            Toast.makeText(AppController.getInstance(), s, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.add:
                    // Passes the untrimmed text, which may be empty.
                    openAddContact(edt_enterdNum.getText().toString());
                    break;
            }
        }

    };

    /*
    method to request a call with the current bandwidth
    and show progress
     */
    private void makeCall(String callerUri, String number) {
        // Reads the first bandwidth entry as kilobits per second and sends the call request with
        // this fragment as receiver. A non-numeric entry throws NumberFormatException, which the
        // catch swallows, so no request is sent and no dialog appears.
        try {
            String[] bandwidth = CommonUtils.getBandwidth();
            // Stored globally as typed, before any "+" is added.
            GlobalVariable.dialer_phone_number = number;
            call_domain_str = callerUri;
            Double bw = Double.parseDouble(bandwidth[0]);
            ContactService cs = new ContactService();
            // Adds a leading "+" only when missing: "15551234" becomes "+15551234", while "+4420"
            // stays as it is.
            String s = number.startsWith("+") ? number : "+" + number;
            // Passing this lets the reply reach showResponse.
            cs.makeCall(getActivity(), s, bw, BandWidthType.KBPS, this);
            // The dialog is shown after the request is handed off; showResponse closes it.
            showProgressBar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Method to append number char by char in edited text view
     */
    private void appendNumInView(String num) {
        // Star and hash get a toast but are still appended below.
        if (num.equalsIgnoreCase("#") || num.equalsIgnoreCase("*")) {

            Toast.makeText(getActivity(), "You Enter Special Character " + num, Toast.LENGTH_SHORT).show();
        }
        // Rewrites the whole text, which fires the watcher and reruns the search.
        edt_enterdNum.setText(edt_enterdNum.getText().toString() + num);

    }

    /*
        removes the last entered digit
     */

    private void removeLastDigit() {
        try {
            // For "123" this leaves "12"; an empty field is left unchanged.
            String enteredNum = edt_enterdNum.getText().toString();
            if (!enteredNum.equals("")) {
                edt_enterdNum.setText(enteredNum.substring(0, enteredNum.length() - 1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     Shows the loading dialog
       */
    private void showProgressBar() {
        // Title-less with a transparent background; cancelable, so the user can close it before
        // the reply arrives.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(true);
        dialog.show();

    }

    /*
    Dismisses the loading dialog
     */
    private void dismissProgressBar() {
        // The guards cover a dialog never created or already closed by the user.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    /*
        opens the system add contact screen
        with the dialled number filled in
     */

    private void openAddContact(String mobileNumber) {
        try {
            // ACTION_INSERT with the contact directory type opens the contacts app's insert
            // screen, prefilled with the number through the PHONE extra.
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/contact");

            intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobileNumber);
            // Started for a result under ADD_CONTACT.
            startActivityForResult(intent, ADD_CONTACT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
       method for making call using sip
     */
    private void makeCallUsingSip(String number, String callerUri,String profilePic) {
        // With stack 1, VivaDService places the call itself, and OutgoingCall opens only when
        // makeVoiceCall returns true, so a false result shows nothing. Any other stack opens
        // OutgoingCallScreen with the SIP address, and there number is not used. An empty
        // profilePic means no picture, and the extra is left out.
        try {
            if (GlobalVariable.CURRENT_SIP_STACK == 1) {  // VivaD stack
                if (VivaDService.m_vivaDService != null && VivaDService.m_vivaDService.makeVoiceCall(number)) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), OutgoingCall.class);
                    // Empty string means no picture was uploaded.
                    if(!profilePic.equals("")){
                        i.putExtra("user_image", profilePic);
                    }
                    startActivity(i);
                }

            } else {  // other SIP stack

                Intent next_activity = new Intent(getActivity(), OutgoingCallScreen.class);
                // The SIP address comes from call_domain_str, set by the latest makeCall.
                next_activity.putExtra("Mobile_Number", callerUri); // SIP address
                if(!profilePic.equals("")){
                    next_activity.putExtra("user_image", profilePic);
                }
                startActivity(next_activity); // starting activity to next screen
            }
        } catch (Exception e) {   // error in making call using sip
            e.printStackTrace();
        }

    }

    /**
     * Shows error alert popup
     */

    private void showAlertPopUp(String message) {  // show alert with alert message
        try {
            // Not cancelable, so it closes only through the OK button, whose listener does nothing
            // beyond the default close.
            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(getActivity());
            String string_title = getResources().getString(R.string.alert);
            myAlertDialog.setTitle(string_title);
            myAlertDialog.setCancelable(false);
            myAlertDialog.setMessage(message);
            String bt_okey = getResources().getString(R.string.bt_okey);
            myAlertDialog.setPositiveButton(bt_okey, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            myAlertDialog.show();

        } catch (Exception e) {  // error in showing alert message
            e.printStackTrace();
        }
    }

    /**
     * Toast used when the reply cannot be read.
     */
    private void showServiceUnavailable() {
        String server_error = getResources().getString(R.string.server_error);
        Toast.makeText(getActivity(), server_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showResponse(RestSingleResponseDto response) {  // show response for making call
        // Closes the progress dialog first, so it goes away on success, failure and parse errors
        // alike.
        try {
            dismissProgressBar();

            boolean status = response.getStatus();
            response.getCode();
            // The content is serialized with Gson, and its fields are expected under a
            // "nameValuePairs" key, which is read out and parsed again as a JSONObject.
            String jsonString = new Gson().toJson(response.getContent());
            Log.i(TAG, "Get content from make call in Dailpad : " + jsonString);
            String internal = new JSONObject(jsonString).getString("nameValuePairs");

            JSONObject obj = new JSONObject(internal);
            // Success needs "isProfilePicUploaded" and "callReceivedBy"; a missing key throws
            // JSONException and ends in the server-error toast.
            if (status) {
                String profilePic = "";

                 String isProfilePicUploaded = obj.getString("isProfilePicUploaded");

                String receiver = obj.getString("callReceivedBy");
                // The flag is compared as the string "true"; any other value leaves profilePic
                // empty.
                if(isProfilePicUploaded.equals("true")){
                    profilePic = obj.getString("originalimagelocation");
                }

                makeCallUsingSip(receiver, call_domain_str,profilePic);
            } else {    // on failure the server sends a message
                // On failure the "response" text is shown in the alert.
                String message = obj.getString("response");
                showAlertPopUp(message);
            }

        } catch (Exception e) {
            // Any exception while reading the reply shows the generic server-error toast.
            e.printStackTrace();
            showServiceUnavailable();
        }

    }


}
