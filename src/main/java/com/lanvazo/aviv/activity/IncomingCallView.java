/*
 * Runs the in-call screen after an incoming call is answered. onCreate shows a blocking progress
 * dialog while JSONParsing_data posts the call details to the server. It also resolves the
 * caller's display name, starts a one-second timer on the main-thread Handler and registers a
 * shared network receiver. Mute, hold and speaker forward to static IncomingCallReceiver methods
 * and flip a Boolean that picks the button image. One Callhistory object is shared: onCreate sets
 * its start time and type, each timer tick rewrites its duration, and the end handler sets its end
 * time and saves it.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.receiver.NetworkStrengthBroadcastReceiver;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallView extends Activity {

    private static final String TAG = IncomingCallView.class.getCanonicalName();
    /**
     * Set in onCreate to the newest instance, so code outside the activity can reach it.
     */
    public static IncomingCallView inComing_view;
    Callhistory call_history;
    DatabaseHandler db;
    String currentTime, currentTime_AM_PM, currentDateandTime, currentday;
    Button mute_btn, dial_btn, hold_btn, speaker_btn, call_end_btn;
    TextView counterTime_txt, dialer_name;
    ImageView avathar_image;
    /**
     * Baseline for the call timer. uptimeMillis pauses in deep sleep, so the counter measures
     * awake time only.
     */
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    /**
     * Time since startTime, recomputed on each tick.
     */
    long timeInMilliseconds = 0L;
    /**
     * Time added to the current segment. The end handler folds the last segment into it.
     */
    long timeSwapBuff = 0L;
    /**
     * Sum of timeSwapBuff and timeInMilliseconds, the value shown on screen.
     */
    long updatedTime = 0L;
    /**
     * Static so the static setters below can reach them. They point at the views of the last
     * instance that ran FindViews.
     */
    private static ImageView imv_networkStrength;
    private static TextView tv_setNetworkType;
    /**
     * Request body for the server call, filled in JSONParsing_data.
     */
    HashMap<String, String> params = new HashMap<>();
    /**
     * A true value means the feature is shown as off. Each tap flips the flag and swaps the image,
     * so the flag follows taps rather than any state read back from IncomingCallReceiver.
     */
    Boolean isMuteOff = true, isHoldOff = true, isDialOff = true, isSpeakerOff = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outgoing_description);

        // Views must be bound before JSONParsing_data and the timer run, because both write into
        // them.
        FindViews();
        JSONParsing_data();

        inComing_view = IncomingCallView.this;
        // Fills currentTime, which becomes the call's start time further down.
        Date_time_calc();
        db = new DatabaseHandler(IncomingCallView.this);
        db.get_diallername(GlobalVariable.callPeerNumber);
        Log.d("name_incoming_view", GlobalVariable.dialler_name);

        registerNetworkReceiver();
        // The baseline is taken just before the first tick is posted with no delay, so the counter
        // shows 0:00 almost at once.
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);
        call_history = new Callhistory();
        AppController.getInstance().setGoogleTracker(TAG);


        /**
         * checking whether dailer has saved or not
         * and getdailer profile from joy db
         * */

        if (GlobalVariable.dialler_name.equals("null") || GlobalVariable.dialler_name.equals("")) {
            // Without a saved name, the number is both shown and stored as the remote party.
            call_history.setRemotePartyNumber(GlobalVariable.callPeerNumber);
            dialer_name.setText("" + GlobalVariable.callPeerNumber);

        } else {
            call_history.setRemotePartyNumber(GlobalVariable.dialler_name);
            dialer_name.setText("" + GlobalVariable.dialler_name);
        }


        try {
            DatabaseHandler db = new DatabaseHandler(IncomingCallView.this);
            // Replaces only the on-screen name with the getNameFromJoyDb result, keyed on
            // dialer_phone_number minus its first two characters. A null or too-short number
            // throws, the exception is printed, and the label from the branch above stays.
            // call_history keeps its value either way.
            dialer_name.setText(db.getNameFromJoyDb(GlobalVariable.dialer_phone_number.substring(2)));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The start time uses the "hh:mm AM/PM" string computed just after the views were bound.
        call_history.setStarttime(currentTime);
        call_history.setCalltype(Callhistory.RECEIVED_CALL);


        /**
         * mute button listener
         */


        mute_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Called on every tap. The flag below only selects which image to show.
                IncomingCallReceiver.Mute();

                try {

                    if (isMuteOff) {

                        mute_btn.setBackgroundResource(R.drawable.mute_sel_hover);
                        isMuteOff = false;
                    } else {
                        mute_btn.setBackgroundResource(R.drawable.mute_sel);
                        isMuteOff = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        });


        /**
         * hold button listener
         */

        hold_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                IncomingCallReceiver.Hold();

                try {

                    if (isHoldOff) {

                        hold_btn.setBackgroundResource(R.drawable.hold_home_hover);
                        isHoldOff = false;
                    } else {
                        hold_btn.setBackgroundResource(R.drawable.hold_home);
                        isHoldOff = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        });


        /**
         * call end button listener
         */

        call_end_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Date_time_calc();
                call_history.setEndtime(currentTime);
                IncomingCallReceiver.End_call();


                // Adds the running segment to the accumulated total before the ticks are removed.
                timeSwapBuff += timeInMilliseconds;
                // With the ticks stopped, the duration in call_history stays at the value from the
                // last tick, up to one second before the tap.
                customHandler.removeCallbacks(updateTimerThread);

                // finish() only schedules teardown, so the database write on the next line still
                // runs within this click.
                finish();

                db.AddCallHistory(call_history);


            }

        });


        dial_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                try {

                    if (isDialOff) {
                        // The dial button only swaps its image and makes no call into
                        // IncomingCallReceiver.
                        dial_btn.setBackgroundResource(R.drawable.dial_home_hover);

                        isDialOff = false;
                    } else {
                        dial_btn.setBackgroundResource(R.drawable.dial_home);
                        isDialOff = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        });

        speaker_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                try {

                    // Kept in its own try so a failure in SpeakerMode does not stop the image
                    // toggle below.
                    IncomingCallReceiver.SpeakerMode();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {

                    if (isSpeakerOff) {
                        speaker_btn.setBackgroundResource(R.drawable.speaker_home_hover);
                        isSpeakerOff = false;
                    } else {
                        speaker_btn.setBackgroundResource(R.drawable.speaker_home);
                        isSpeakerOff = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });


    }

    /**
     * Finding views by Id
     */

    public void FindViews() {
        mute_btn = (Button) findViewById(R.id.tab1);
        dial_btn = (Button) findViewById(R.id.tab2);
        hold_btn = (Button) findViewById(R.id.tab5);

        speaker_btn = (Button) findViewById(R.id.tab4);
        call_end_btn = (Button) findViewById(R.id.button17);
        counterTime_txt = (TextView) findViewById(R.id.textView26);
        dialer_name = (TextView) findViewById(R.id.textView1);
        avathar_image = (ImageView) findViewById(R.id.imageView1);

        imv_networkStrength = (ImageView) findViewById(R.id.candle);
        tv_setNetworkType = (TextView) findViewById(R.id.tv_networkType);


    }


    /**
     * getting time and Date
     */

    public void Date_time_calc() {
        // Gives a 12-hour time with a suffix. At 21:30, "hh:mm" gives "09:30" and AM_PM is PM, so
        // currentTime becomes "09:30 PM". It is called once for the start time and again for the
        // end time.
        SimpleDateFormat date_time = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat time = new SimpleDateFormat("hh:mm");
        SimpleDateFormat day_id = new SimpleDateFormat("dd-MM-yyyy");

        currentDateandTime = date_time.format(new Date());
        currentTime_AM_PM = time.format(new Date());
        currentday = day_id.format(new Date());

        Calendar now = Calendar.getInstance();
        int amPm = now.get(Calendar.AM_PM);

        if (amPm == Calendar.AM) {
            currentTime = currentTime_AM_PM + " AM";
            System.out.println("AM" + now.get(Calendar.HOUR));
        } else {
            currentTime = currentTime_AM_PM + " PM";
        }
    }


    /**
     * running thread in background ( time update)
     */

    private Runnable updateTimerThread = new Runnable() {

        public void run() {

            // Example: 125,400 ms since startTime with timeSwapBuff at 0 gives 125 seconds. That
            // is 2 minutes and 5 seconds, shown as "2:05".
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

            updatedTime = timeSwapBuff
                    + timeInMilliseconds;

            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);

            // Writing the duration on every tick means the end handler does not compute it.
            call_history.setDuration(mins + ":" + String.format("%02d", secs));
            counterTime_txt.setText("" + mins + ":" + String.format("%02d", secs));

            // Once a second: a tick re-posted at 0 ms never lets the main looper go idle.
            customHandler.postDelayed(this, 1000);

        }

    };


    @Override
    public void onBackPressed() {


        // Back shows a toast and does not leave, so the call only ends through the end button.
        Toast.makeText(getApplicationContext(), "Back Disabled", Toast.LENGTH_SHORT).show();


    }


    @Override
    protected void onStart() {
        super.onStart();

        // Reports visibility to analytics, paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(IncomingCallView.this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(IncomingCallView.this).reportActivityStop(this);
    }

    /**
     * showing network signal strength
     *
     * @param strength
     */

    public static void setNetworkStrength(int strength) {
        // Maps the level to a tower image: 1 is red, 2 yellow, 3 orange, and 4 or any other value
        // green. The catch covers a null view when no instance has bound the static fields.
        try {

            switch (strength) {
                case 1:
                    imv_networkStrength.setImageResource(R.drawable.tower_red);
                    break;

                case 2:
                    imv_networkStrength.setImageResource(R.drawable.tower_yellow);
                    break;

                case 3:
                    imv_networkStrength.setImageResource(R.drawable.tower_orange);
                    break;

                case 4:
                    imv_networkStrength.setImageResource(R.drawable.tower_green);
                    break;

                default:
                    imv_networkStrength.setImageResource(R.drawable.tower_green);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * displaying network type
     *
     * @param networkType
     */
    public static void setNetworkType(String networkType) {
        try {
            // Writes into the statically held label. A null label, before any instance has bound
            // it, is caught and printed.
            tv_setNetworkType.setText(networkType);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void registerNetworkReceiver() {
        try {
            IntentFilter networkStrengthIntentFilter = new IntentFilter();
            // Listens for connectivity changes and for Wi-Fi signal-strength (RSSI) changes.
            networkStrengthIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            networkStrengthIntentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            // The receiver is a shared static object, so the same instance is registered here and
            // unregistered in onDestroy.
            registerReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver, networkStrengthIntentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * unrigster receiver
     */


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the runnable stops ticks into destroyed views. Unregistering sits in a try
        // because Android throws IllegalArgumentException for a receiver that was never
        // registered.
        customHandler.removeCallbacks(updateTimerThread);
        try {
            unregisterReceiver(NetworkStrengthBroadcastReceiver.SignalStrengthReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * initiating call over volley
     */
    public void JSONParsing_data() {

        try {
            // A non-cancelable dialog blocks the screen until the server replies. It is dismissed
            // after a parsed response or on a network error.
            final Dialog dialog = new Dialog(IncomingCallView.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog);
            dialog.setCancelable(false);
            dialog.show();

            // Body fields: bandwidth 100 in KBPS, the logged-in number as caller and the peer
            // number as receiver.
            params.put("bandWidth", "100");
            params.put("bandWidthType", "KBPS");
            params.put("callerNumber", GlobalVariable.Login_mobileno);

            params.put("receiverNumber", GlobalVariable.callPeerNumber);
            Log.d("params", "" + params);

            JsonObjectRequest req = new JsonObjectRequest(Method.POST, "https://ws.voiceapp.example/customer/oncall", new JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {

                        Log.d("response", "" + response);
                        String status = response.getString("status");

                        // The status is compared as the string "true", not as a JSON boolean.
                        if (status.equals("true")) {

                            Log.d("code", "" + response.getString("code"));


                            String code = response.getString("code");
                            String response1 = response.getString("response");
                            String codec = response.getString("codec");
                            String isprofilepic_uploaded = response.getString("isProfilePicUploaded");


                            if (isprofilepic_uploaded.equals("true")) {
                                String images_48 = response.getString("_48x48");
                                String images_150 = response.getString("_150x150");
                                String images_250 = response.getString("_250x250");
                                String originalimagelocation = response.getString("originalimagelocation");

                                DownlaodImage downlaodImage = new DownlaodImage();
                                // Only the 250x250 image URL is handed to DownlaodImage for the
                                // avatar.
                                downlaodImage.execute(images_250);

                                Log.d("iamg", "" + originalimagelocation);
                            }

                        } else {
                            // For any other status, the server's "response" text is shown as a
                            // toast.
                            String message = response.getString("response");
                            Toast.makeText(IncomingCallView.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }

                        dialog.dismiss();


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                    Toast.makeText(IncomingCallView.this.getApplicationContext(), "Server Error", Toast.LENGTH_SHORT).show();
                    VolleyLog.e("Error: ", error.getMessage());
                    dialog.dismiss();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };


            // The request is queued and onCreate continues. Volley runs both callbacks on the main
            // thread later.
            AppController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Fetches and decodes the avatar on a worker thread, then sets it on the UI thread in
     * onPostExecute.
     */
    private class DownlaodImage extends AsyncTask<String, Void, Void> {
        private Bitmap profileIcon = null;

        @Override
        protected Void doInBackground(final String... strings) {

            try {

                final String profileImage = strings[0];
                // For http and https URLs getContent returns an InputStream. Any failure is
                // swallowed and leaves profileIcon null.
                InputStream is = (InputStream) new URL(profileImage).getContent();

                profileIcon = BitmapFactory.decodeStream(is);
                Log.d("bitmappp", "" + profileIcon);
                is.close();

            } catch (Exception e) {
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {

                // The null check keeps the layout's default avatar when the download or decoding
                // failed.
                if (profileIcon != null) {
                    avathar_image.setImageBitmap(profileIcon);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }


}
