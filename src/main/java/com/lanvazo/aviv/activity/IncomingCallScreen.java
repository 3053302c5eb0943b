/*
 * Runs the ringing screen for an incoming call. It looks up a saved name for
 * GlobalVariable.callPeerNumber, shows that name or the bare number, wakes the display over the
 * lock screen and loops a ringtone. Each of the four buttons first stops the ringtone. Answer then
 * hands off to IncomingCallView. End, reply and remind instead call End_call on
 * incomingCallReceiver, stamp the time with Date_time_calc and save a missed-call entry to the
 * database. Reply also queues a call-back SMS request, and remind schedules a ReminderNotification
 * broadcast five minutes ahead.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.receiver.ReminderNotification;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IncomingCallScreen extends Activity {

    private static final String TAG = IncomingCallScreen.class.getCanonicalName();
    Callhistory call_history;
    DatabaseHandler db;
    /**
     * Filled by Date_time_calc. Only currentTime is read afterwards, as the start and end time of
     * missed-call entries.
     */
    String currentTime, currentTime_AM_PM, currentDateandTime, currentday;

    /**
     * Set in onCreate to the newest instance, so code outside the activity can reach it without a
     * reference.
     */
    public static IncomingCallScreen inComing_screen;

    TextView counterTime_txt, callerName_txt;
    Button endBtn, callBtn, reply_btn, reminder_btn;
    private PendingIntent pendingIntent;
    /**
     * Created in onCreate, stopped by whichever button is tapped, and released in onDestroy.
     */
    MediaPlayer mp_ringtone;
    /**
     * Assigned only inside the answer handler. The other three handlers call End_call through this
     * field.
     */
    IncomingCallReceiver incomingCallReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);

        FindViews();
        inComing_screen = IncomingCallScreen.this;
        setGoogleTracker();
        db = new DatabaseHandler(IncomingCallScreen.this);
        call_history = new Callhistory();

        // The branch below reads GlobalVariable.dialler_name right after this lookup. Both the
        // text "null" and the empty string count as no saved name, so the number is shown instead.
        db.get_diallername(GlobalVariable.callPeerNumber);
        Log.d("name_incoming", GlobalVariable.dialler_name);
        if (GlobalVariable.dialler_name.equals("null") || GlobalVariable.dialler_name.equals("")) {
            call_history.setRemotePartyNumber(GlobalVariable.callPeerNumber);
            callerName_txt.setText("" + GlobalVariable.callPeerNumber);

        } else {
            // With a saved name, the display name is what gets stored as the remote party at this
            // point.
            call_history.setRemotePartyNumber(GlobalVariable.dialler_name);
            callerName_txt.setText("" + GlobalVariable.dialler_name);
        }

        // These flags let the ringing screen appear above the lock screen, switch the display on,
        // and keep it on while the call rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Loops on the ring stream until one of the four buttons calls stop().
        mp_ringtone = MediaPlayer.create(IncomingCallScreen.this, R.raw.samsung,
                new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).build(),
                ((AudioManager) getSystemService(AUDIO_SERVICE)).generateAudioSessionId());
        mp_ringtone.setLooping(true);
        mp_ringtone.start();

        // answer call
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopped before moving to the call view so the ring does not play under the
                // conversation. The player itself is released later in onDestroy.
                mp_ringtone.stop();

                incomingCallReceiver = new IncomingCallReceiver();
                incomingCallReceiver.Incoming_call();

                Intent next_activity = new Intent(getApplicationContext(), IncomingCallView.class);
                startActivity(next_activity);
                // Finishing removes the ringing screen from the back stack, so it cannot reappear
                // behind IncomingCallView.
                finish();

            }
        });
        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mp_ringtone.stop();

                incomingCallReceiver.End_call();
                Date_time_calc();

                // Replaces any display name set in onCreate with the raw number, so missed-call
                // entries always store the number.
                call_history.setRemotePartyNumber(GlobalVariable.callPeerNumber);
                // Start and end share one "hh:mm AM/PM" string and the duration is fixed, because
                // no conversation took place.
                call_history.setStarttime(currentTime);
                call_history.setEndtime(currentTime);
                call_history.setCalltype(Callhistory.MISSED_CALL);
                call_history.setDuration("00:00");

                db.AddCallHistory(call_history);
                finish();

            }
        });
        reply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mp_ringtone.stop();

                incomingCallReceiver.End_call();
                Date_time_calc();

                call_history.setRemotePartyNumber(GlobalVariable.callPeerNumber);
                call_history.setStarttime(currentTime);
                call_history.setEndtime(currentTime);
                call_history.setCalltype(Callhistory.MISSED_CALL);
                call_history.setDuration("0.0");

                db.AddCallHistory(call_history);

                String myNumber = CommonUtils.getMyMobileNumber(IncomingCallScreen.this);
                // The peer's number goes out as the sender and this device's number as the
                // receiver of the call-back SMS.
                sendCallBackSms(myNumber, GlobalVariable.callPeerNumber);

                finish();

            }
        });
        reminder_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mp_ringtone.stop();

                incomingCallReceiver.End_call();
                Date_time_calc();

                call_history.setRemotePartyNumber(GlobalVariable.callPeerNumber);
                call_history.setStarttime(currentTime);
                call_history.setEndtime(currentTime);
                call_history.setCalltype(Callhistory.MISSED_CALL);
                call_history.setDuration("0.0");

                db.AddCallHistory(call_history);


                // Set the reminder alarm five minutes from now
                Calendar calendar = Calendar.getInstance();
                // For example, a tap at 10:58 schedules the reminder for 11:03 wall-clock time.
                calendar.add(Calendar.MINUTE, 5);

                Intent myIntent = new Intent(IncomingCallScreen.this, ReminderNotification.class);
                // Request code 0 with no flags makes every reminder resolve to the same
                // PendingIntent. AlarmManager.set therefore replaces an earlier pending reminder
                // rather than adding a second one.
                pendingIntent = PendingIntent.getBroadcast(IncomingCallScreen.this, 0, myIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
                // RTC fires on wall-clock time but does not wake a sleeping device, so the
                // broadcast arrives at the next wake-up after the five minutes.
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
                finish();

            }
        });

    }


    /**
     * Reports a screen view under the class name. Any failure, such as the application not being
     * an AppController, is printed and ignored so the ringing screen still opens.
     */
    private void setGoogleTracker() {

        try {
            Tracker t = ((AppController) getApplication()).getTracker(
                    AppController.TrackerName.APP_TRACKER);
            t.setScreenName(TAG);
            t.send(new HitBuilders.AppViewBuilder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Paired with reportActivityStop in onStop so analytics sees when the screen is
            // visible. Failures are only printed.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Release happens here and not in each handler because every button path ends in finish(),
        // which leads to onDestroy.
        mp_ringtone.release();
        super.onDestroy();
    }


    private void FindViews() {
        callBtn = (Button) findViewById(R.id.button2);
        endBtn = (Button) findViewById(R.id.end);
        reply_btn = (Button) findViewById(R.id.reply_msg);
        reminder_btn = (Button) findViewById(R.id.reminder_me);
        callerName_txt = (TextView) findViewById(R.id.textView1);
    }

    /**
     * Builds a 12-hour time with a suffix. At 14:05, "hh:mm" gives "02:05" and Calendar.AM_PM is
     * PM, so currentTime becomes "02:05 PM". currentDateandTime and currentday are filled too but
     * are not read in this class.
     */
    private void Date_time_calc() {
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


    @Override
    public void onBackPressed() {
        // Ignores the back key, so while the call rings the screen can only be left through the
        // four buttons.
        return;
    }

    /**
     * sending callback sms
     *
     * @param myNumber
     */

    private void sendCallBackSms(String myNumber, String remotePartyNumber) {

        // Sends a JSON body with the keys sender and receiver as a POST through AppController's
        // shared request queue. The call returns at once, so the reply handler's finish() does not
        // wait for the server. The response is only logged, network errors go to VolleyLog, and
        // exceptions while building the request are printed.
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("sender", remotePartyNumber);
            params.put("receiver", myNumber);

            JsonObjectRequest req = new JsonObjectRequest(Method.POST, "https://ws.voiceapp.example/customer/replywithsms", new
                    JSONObject(params), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i(TAG, "Response for the sending sms is " + response);

                        response.getString("status");


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e("Error: ", error.getMessage());


                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Overrides Volley's headers so the server reads the body as UTF-8 JSON.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            AppController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


}
