/*
 * Registers this device with the SIP server through Android's SipManager, using a background
 * AsyncTask started on each start command, and closes the profile when the service is destroyed.
 * The profile uses the stored mobile number with a freshly read server address and password on
 * port 5060, with keep-alive and auto-registration on. A pending broadcast intent is attached for
 * incoming calls. The manager, profile and service instance are static, so a new registration
 * closes the previous profile before opening another.
 */
package com.lanvazo.aviv.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;

public class VivaService extends Service {

    private static final String TAG = VivaService.class.getCanonicalName();

    /**
     * Set by both the constructor and onStartCommand; registerMe uses it as the Context for the
     * manager and the pending intent.
     */
    private static VivaService m_vivaService = null;

    public VivaService() {
        m_vivaService = this;
    }


    /**
     * Background-priority handler thread started in onCreate and quit in onDestroy.
     */
    private HandlerThread thread;

    @Override
    public void onCreate() {
        try {
            thread = new HandlerThread("ServiceStartArguments",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            m_vivaService = this;
            registerWithSip();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to restart the service after it is killed, which runs
        // registration again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Both steps share one try, so if quitting the thread throws, the profile is not
            // closed.
            thread.quit();
            unregisterWithSip();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class RegisterWithSip extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            registerMe();
            return null;
        }
    }

    /**
     * Shared across registrations: manager is created once on first use, and me holds the last
     * opened profile so it can be closed before a new one or on destroy.
     */
    public static SipManager manager = null;
    public static SipProfile me = null;

    public static void registerWithSip() {
        try {
            RegisterWithSip register = new RegisterWithSip();
            // Default execute, so registration runs on AsyncTask's serial executor.
            register.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private static void unregisterWithSip() {
        try {
            if (manager != null && me != null) {
                manager.close(me.getUriString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void registerMe() {
        try {
            // register me for incoming call
            if (manager == null) {
                Log.i(TAG, "On sip registration manager is null so initialize");
                manager = SipManager.newInstance(m_vivaService);
            }

            // Closing the previous profile first prevents two profiles from being open when
            // registration runs again.
            if (me != null) {
                manager.close(me.getUriString());
            }

            GlobalVariable.Porta_sip_ip = CommonUtils.getSipServerAddress();
            GlobalVariable.SIP_SERVER_PASSWORD = CommonUtils.getSipServerPassword();


            // The username is whatever GlobalVariable.Login_mobileno already holds; unlike the
            // address and password, it is not re-read here.
            SipProfile.Builder builder = new SipProfile.Builder(GlobalVariable.Login_mobileno, GlobalVariable.Porta_sip_ip);
            builder.setPassword(GlobalVariable.SIP_SERVER_PASSWORD);
            builder.setPort(5060);
            builder.setSendKeepAlive(true);
            builder.setAutoRegistration(true);
            // Broadcast intent with the incoming-call action, handed to open() as the intent used
            // when a call arrives for this profile.
            Intent i = new Intent();
            i.setAction("android.SipDemo.INCOMING_CALL");
            PendingIntent pi = PendingIntent.getBroadcast(m_vivaService, 0, i,
                    Intent.FILL_IN_DATA);
            me = builder.build();
            manager.open(me, pi, null);
            try {


                Log.i(TAG, "On sip registration details : ");
                Log.i(TAG, "On sip registration details Number : " + GlobalVariable.Login_mobileno);
                Log.i(TAG, "On sip registration details Porta sip : " + GlobalVariable.Porta_sip_ip);
                Log.i(TAG, "On sip registration details my profile : " + me.getUriString());

                // The listener only logs registering, success, and failure with its error code and
                // message; nothing here retries after a failure.
                manager.setRegistrationListener(me.getUriString(),
                        new SipRegistrationListener() {

                            public void onRegistering(String localProfileUri) {
                                Log.d(TAG, "Registering with SIP Server");
                            }

                            public void onRegistrationDone(String localProfileUri,
                                                           long expiryTime) {
                                Log.d(TAG, "ready Server");
                            }

                            public void onRegistrationFailed(String localProfileUri,
                                                             int errorCode, String errorMessage) {
                                Log.d(TAG, "faild Server   " + errorMessage + "  " + errorCode);
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception occured in open setRegistrationListener");
            }

            Log.v(TAG, "intent call");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
