/*
 * Reads the SIP session from VivaDService and shows the caller's number, replaced by a saved name
 * when the database has one. It rings until a button or destroy stops it. Answer stores the number
 * in GlobalVariable, opens OutgoingCall marked as incoming, accepts the session and closes;
 * decline hangs up and closes.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.adapter.DatabaseHandler;
import com.lanvazo.aviv.services.VivaDService;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.GlobalVariable;

import org.fenvavia.ngn.sip.NgnAVSession;

/**
 * Ringing screen of the vendor SIP stack (stack 1) for the session in
 * VivaDService.currentAvSession: answer hands the call to OutgoingCall, decline hangs up.
 * VivaDService closes this screen when the call ends.
 */
public class IncomingCall extends Activity {

    /**
     * The showing instance, so VivaDService can close it; cleared on destroy.
     */
    public static IncomingCall mIncomingCall;
    /**
     * Captured once, so the buttons act on this call even if the service's field changes.
     */
    private NgnAVSession session;
    private String number = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_call);
        mIncomingCall = this;
        session = VivaDService.currentAvSession;
        if (session == null) {
            // With no session there is nothing to answer, so the screen closes.
            finish();
            return;
        }
        // Keeps the screen on and shows it over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        findViewById(R.id.reply_msg).setVisibility(View.GONE);
        findViewById(R.id.reminder_me).setVisibility(View.GONE);

        number = session.getRemotePartyDisplayName(); // the caller's number, as VivaDService records it
        TextView caller = (TextView) findViewById(R.id.textView1);
        caller.setText(number);
        try {
            // Same lookup as OutgoingCall: the saved name of the number without its country code.
            DatabaseHandler db = new DatabaseHandler(this);
            // Drops the first two characters. A shorter number throws here, and the raw number
            // stays on screen.
            String name = db.getNameFromJoyDb(number.substring(2));
            db.close();
            // The lookup returns its input when no name is saved, so the text changes only on a
            // match.
            if (!name.equals(number.substring(2)))
                caller.setText(CommonUtils.showStringWithLimits(name, 15));
        } catch (Exception e) {
            e.printStackTrace();
        }

        VivaDService.mEngine.getSoundService().startRingTone();

        findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VivaDService.mEngine.getSoundService().stopRingTone();
                // OutgoingCall reads the number from here.
                GlobalVariable.dialer_phone_number = number;
                Intent inCall = new Intent(IncomingCall.this, OutgoingCall.class);
                inCall.putExtra("isIncoming", true);
                startActivity(inCall);
                session.acceptCall();
                finish();
            }
        });
        findViewById(R.id.end).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VivaDService.mEngine.getSoundService().stopRingTone();
                session.hangUpCall();
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Also stopped here, so the ring ends however the screen closes, including when the
        // service closes it.
        VivaDService.mEngine.getSoundService().stopRingTone();
        // Cleared only if still this instance, so a newer ringing screen stays reachable.
        if (mIncomingCall == this)
            mIncomingCall = null;
        super.onDestroy();
    }
}
