/*
 * Runs a started Android service that drives a SIP voice stack. Each start command starts the
 * shared NGN engine if needed, then registers with the SIP server on a background task.
 * Registration writes identity, network, NAT-traversal and codec settings into the engine
 * configuration before calling register. A broadcast receiver, registered in onCreate and removed
 * in onDestroy, follows invite events: an incoming session opens the incoming-call screen, and a
 * terminated session closes the screens and is recorded either as an ended call posted to a web
 * service or as a missed call stored locally. The engine, SIP service, current session and service
 * instance are static, so other classes reach them directly.
 */
package com.lanvazo.aviv.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.activity.IncomingCall;
import com.lanvazo.aviv.activity.OutgoingCall;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.dto.Callhistory;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fenvavia.ngn.NgnEngine;
import org.fenvavia.ngn.events.NgnInviteEventArgs;
import org.fenvavia.ngn.media.NgnMediaType;
import org.fenvavia.ngn.services.INgnConfigurationService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnAVSession;
import org.fenvavia.ngn.utils.NgnConfigurationEntry;
import org.fenvavia.ngn.utils.NgnUriUtils;
import org.fenvavia.tinyWRAP.MediaSessionMgr;
import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Main service class to register with SIP server , make call and end call..
 */
public class VivaDService extends Service {


    /**
     * For debugging purpose
     */
    private static final String TAG = VivaDService.class.getCanonicalName();

    /**
     * Engine singleton shared with the rest of the app; the configuration and SIP services below
     * are taken from it once at class load, so register() writes settings into the same engine
     * that onStartCommand starts.
     */
    public static final NgnEngine mEngine = NgnEngine.getInstance();
    private static final INgnConfigurationService mConfigurationService = mEngine.getConfigurationService();
    public static final INgnSipService mSipService = mEngine.getSipService();


    private short responseCode = 0;

    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    private PowerManager.WakeLock mWakeLock;
    /**
     * Set by the constructor, so it points to the most recently created instance; RegisterToSip
     * passes it to register() as the Context.
     */
    public static VivaDService m_vivaDService=null;
    private BroadcastReceiver mBroadcastReceiver;
    /** Sessions that rang here, and sessions that were connected: how an ended call is recorded. */
    private final Set<Long> incomingSessions = new HashSet<>(), connectedSessions = new HashSet<>();
    /**
     * The session the call screens act on: set for each incoming invite by the receiver and for
     * each outgoing call in makeVoiceCall, and cleared by clearCalls.
     */
    public static NgnAVSession currentAvSession = null;

    public VivaDService() {
        VivaDService.m_vivaDService = this;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        // The receiver keeps the two id sets in step with each session: an id goes into
        // incomingSessions when it rings and into connectedSessions once it reaches INCALL.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NgnInviteEventArgs args = intent.getParcelableExtra(NgnInviteEventArgs.EXTRA_EMBEDDED);
                // Events without embedded args, or whose session id no longer resolves to a
                // session, are dropped before the switch.
                NgnAVSession session = args == null ? null : NgnAVSession.getSession(args.getSessionId());
                if (session == null)
                    return;
                switch (args.getEventType()) {
                    case INCOMING:
                        incomingSessions.add(session.getId());
                        currentAvSession = session;
                        openIcomingCallScreen();
                        break;
                    case INCALL:
                        connectedSessions.add(session.getId());
                        break;
                    // The screens close first, then the call is classified. An outgoing call that
                    // connected is only in connectedSessions and gets onEndCall; an incoming call
                    // that never connected is only in incomingSessions and becomes a missed call;
                    // an outgoing call that never connected is in neither and is not recorded.
                    case TERMINATED:
                        closeCallScreen();
                        // Removing inside the test both checks and clears the id, so a second
                        // TERMINATED event for the same session reports nothing.
                        if (connectedSessions.remove(session.getId()))
                            onEndCall(session.getRemotePartyDisplayName());
                        else if (incomingSessions.contains(session.getId()))
                            createMissedCall(session.getRemotePartyDisplayName());
                        // Cleared in every terminated case so the set does not keep ids of
                        // finished sessions.
                        incomingSessions.remove(session.getId());
                        break;
                    default:
                        break;
                }
            }
        };
        // Only invite events reach the receiver; the same instance is unregistered in onDestroy.
        registerReceiver(mBroadcastReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The engine must be started first, because register() only logs and returns when the
        // engine is not started.
        if (!mEngine.isStarted())
            mEngine.start();
        registerWithSipServer();

        // START_STICKY asks the system to restart the service after it is killed, which repeats
        // the start-and-register step.
        return START_STICKY;
    }

    /**
     * Posts the finished call as JSON to the end-call endpoint. The caller is this device's
     * number, refreshed into GlobalVariable.Login_mobileno first, and the receiver is the remote
     * display name passed in. Bandwidth is sent as the fixed pair 100 and KBPS. The request runs
     * asynchronously on the app's Volley queue, so this returns before any reply arrives.
     */
    public void onEndCall(final String number) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            GlobalVariable.Login_mobileno = CommonUtils.getMyMobileNumber(AppController.getInstance());
            params.put("bandWidth", "100");
            params.put("bandWidthType", "KBPS");
            params.put("callerNumber", GlobalVariable.Login_mobileno);
            params.put("receiverNumber", number);

            String url = "https://ws.voip-service.example/customer/endcall";
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, url, new JSONObject(params),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.d("response", "" + response);
                                // A reply without a status field makes getString throw
                                // JSONException, which is caught and printed.
                                response.getString("status").equals("true");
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

                // Overrides the headers so the body is declared as UTF-8 JSON.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    return headers;
                }

            };

            AppController.getInstance().addToRequestQueue(req);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Method to create missed call in db
     */
    private void createMissedCall(String number) {
        // Stores a history row of the missed type with duration 00:00, stamped with the current
        // time. The database handler is opened for this single insert and closed right after.
        DatabaseHandler db = new DatabaseHandler(this);
        Callhistory call_history = new Callhistory();
        call_history.setDuration("00:00");
        call_history.setStarttime(CommonUtils.getCurrentDateTime());
        call_history.setCalltype(Callhistory.MISSED_CALL);

        // The remote display name is reduced to its bare number before it is saved.
        String numberOnly = CommonUtils.getContactNumberOnly(number);

        call_history.setRemotePartyNumber(numberOnly);
        db.AddCallHistory(call_history);
        db.close();
    }


    /**
     * Method to initialize the supported codecs and their priorities
     */
    public static void initialize_Codec_Settings() {
        // Builds a bit mask by OR-ing the swig value of each supported codec among PCMA, Opus,
        // PCMU and iLBC; an unsupported codec leaves its bits out. For example, on a stack
        // supporting only PCMA and PCMU, the mask holds just those two values.
        int mCodecs = 0;
        try {
            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_pcma)) {
                Log.i(TAG, "codec supported PCMA");
                mCodecs |= tdav_codec_id_t.tdav_codec_id_pcma.swigValue();
            }


            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_opus)) {
                Log.i(TAG, "codec supported Opus");
                mCodecs |= tdav_codec_id_t.tdav_codec_id_opus.swigValue();
            }


            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_pcmu)) {

                Log.i(TAG, "codec supported PCMU");
                mCodecs |= tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();
            }


            if (SipStack.isCodecSupported(tdav_codec_id_t.tdav_codec_id_ilbc)) {
                Log.i(TAG, "ILBC codec supported");
                mCodecs |= tdav_codec_id_t.tdav_codec_id_ilbc.swigValue();
            }

            final INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
            // The same mask is saved to the engine configuration, committed, and applied to the
            // stack directly.
            configurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, mCodecs);
            configurationService.commit();
            SipStack.setCodecs_2(mCodecs);

            // Priorities are set to 0, 1, 2 and 3 in the order iLBC, PCMA, Opus, PCMU, whether or
            // not each codec made it into the mask.
            int priority = 0;
            SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_ilbc, priority++);
            SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcma, priority++);
            SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_opus, priority++);
            SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcmu, priority++);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only drops the reference to the current session; no session method is called here.
     */
    public static void clearCalls() {
        try {

            VivaDService.currentAvSession = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the server address, so a changed address is used by the next call. For number 1234
     * and address host, the URI passed for validation is sip:1234@host. If validation yields null
     * this returns false; otherwise currentAvSession is replaced with a new outgoing audio session
     * on the SIP service's stack, and the result of makeCall is returned.
     */
    public boolean makeVoiceCall(String phoneNumber) {
        boolean result = false;

        GlobalVariable.Porta_sip_ip = CommonUtils.getSipServerAddress();


        phoneNumber = NgnUriUtils.makeValidSipUri(String.format("sip:%s@%s", phoneNumber, GlobalVariable.Porta_sip_ip));
        if (phoneNumber != null) {
            Log.i(TAG, "Valid uri to make call is : " + phoneNumber);
            VivaDService.currentAvSession = NgnAVSession.createOutgoingSession(mSipService.getSipStack(), NgnMediaType.Audio);
            result = VivaDService.currentAvSession.makeCall(phoneNumber);
        }

        return result;
    }

    /**
     * Finishes whichever call activities are currently referenced; either reference may be null
     * when that screen is not open.
     */
    private void closeCallScreen() {
        try {
            if (IncomingCall.mIncomingCall != null)
                IncomingCall.mIncomingCall.finish();
            if (OutgoingCall.outGoingCall != null)
                OutgoingCall.outGoingCall.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openIcomingCallScreen() {
        try {
            Intent in = new Intent();
            in.setClass(getApplicationContext(), IncomingCall.class);
            // The new-task flag is needed because the activity is started from the application
            // context, not from an activity.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs register() off the main thread. From Honeycomb on, the thread-pool executor lets it run
     * alongside other AsyncTasks instead of waiting on the serial executor.
     */
    public void registerWithSipServer() {
        RegisterToSip register = new RegisterToSip();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            register.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            register.execute();
        }
    }


    private class RegisterToSip extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... params) {
            // Passes the static instance as the Context, the one last set by the constructor.
            register(m_vivaDService);
            return null;
        }
    }

    /**
     * Does nothing unless the engine is started and the SIP service is not yet registered, so
     * repeated start commands do not re-register. Otherwise it refreshes login id, server address,
     * password and port. It writes an IMPU of the form sip:login@address, enables 3G, ICE, STUN
     * and TURN over UDP with a 60 second registration timeout, sets codecs, commits and registers.
     * Every exception is printed and swallowed.
     */
    private void register(Context context) {
        try {
            if (mEngine.isStarted()) {
                if (!mSipService.isRegistered()) {
                    try {
                        // Its result is not used, and a failure here is caught so registration
                        // still continues.
                        CommonUtils.getMyMobileNumber(m_vivaDService);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    String sipLogin = CommonUtils.getSipLoginId();


                    GlobalVariable.Porta_sip_ip = CommonUtils.getSipServerAddress();
                    GlobalVariable.SIP_SERVER_PASSWORD = CommonUtils.getSipServerPassword();

                    Log.i(TAG, "Registeration in process in demo sip service " + sipLogin);

                    GlobalVariable.SIP_SERVER_PORT = CommonUtils.getSipServerPort();


                    mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPI, sipLogin);
                    mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_IMPU,
                            String.format("sip:%s@%s", sipLogin, GlobalVariable.Porta_sip_ip));
                    mConfigurationService.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, GlobalVariable.SIP_SERVER_PASSWORD);
                    mConfigurationService.putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, GlobalVariable.Porta_sip_ip);
                    mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_PCSCF_PORT, GlobalVariable.SIP_SERVER_PORT);


                    mConfigurationService.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true);

                    mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_ICE, true);

                    mConfigurationService.putString(NgnConfigurationEntry.NETWORK_TRANSPORT, "UDP");
                    mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN_FOR_ICE, true);
                    mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_STUN_FOR_SIP, true);
                    mConfigurationService.putBoolean(NgnConfigurationEntry.NATT_USE_TURN_FOR_ICE, true);

                    mConfigurationService.putString(NgnConfigurationEntry.NETWORK_REALM, GlobalVariable.Porta_sip_ip);

                    mConfigurationService.putInt(NgnConfigurationEntry.NETWORK_REGISTRATION_TIMEOUT, 60);


                    // Codec setup commits its own configuration change and calls the stack before
                    // the remaining settings are committed below.
                    initialize_Codec_Settings();

                    try {
                        // Sets media-session defaults for ICE, STUN and TURN to match the NAT
                        // settings above; a failure here is printed without stopping registration.
                        MediaSessionMgr.defaultsSetIceEnabled(true);
                        MediaSessionMgr.defaultsSetIceStunEnabled(true);
                        MediaSessionMgr.defaultsSetStunEnabled(true);
                        MediaSessionMgr.defaultsSetIceTurnEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Committing before register puts the identity and network values written
                    // above into the configuration the SIP service registers with.
                    mConfigurationService.commit();
                    mSipService.register(context);
                } else
                    Log.i(TAG, "Already registred no need to reregister ");

            } else
                Log.i(TAG, "Engine not started so unable to register ");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Undoes the receiver registration made in onCreate.
        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }


}
