/*
 * Shows an in-call screen with the peer number from GlobalVariable, a running call duration, and
 * mute, hold and hang-up buttons. Each button acts on the call held by a Dialler created here. A
 * Handler keeps reposting a runnable that redraws the elapsed time until hang-up or onDestroy
 * removes it.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.net.sip.SipException;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.fragements.Dialler;
import com.lanvazo.aviv.utils.GlobalVariable;
import com.lanvazo.aviv.utils.UserDiallerCall;

public class MakeCallPage extends Activity {

    TextView  counterTime_txt,dialer_name;
    Button mute_btn,hold_btn,call_end_btn;
    Dialler dialler;
    private long startTime = 0L;
    private Handler customHandler = new Handler();
    long timeInMilliseconds = 0L;
    long timeSwapBuff = 0L;
    long updatedTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_description);

        mute_btn = (Button) findViewById(R.id.tab1);
        hold_btn = (Button) findViewById(R.id.tab5);
        call_end_btn = (Button) findViewById(R.id.button17);
        counterTime_txt = (TextView) findViewById(R.id.textView26);
        dialer_name = (TextView) findViewById(R.id.textView1);
        // Concatenating with "" turns the stored value into text, which prints "null" if none is
        // set.
        dialer_name.setText(""+ GlobalVariable.callPeerNumber);
        // uptimeMillis does not advance during deep sleep, and every timer redraw measures from
        // this start point.
        startTime = SystemClock.uptimeMillis();
        customHandler.postDelayed(updateTimerThread, 0);

        dialler = new Dialler();

        mute_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialler.call.toggleMute();
            }
        });
        hold_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserDiallerCall.hold(dialler.call);
            }
        });
        call_end_btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // endCall and close run only when a call exists. If endCall throws
                    // SipException, the call is still closed in the catch.
                    if (dialler.call != null) {
                        dialler.call.endCall();
                        dialler.call.close();
                        Log.v("end_call"," endcall");
                    }
                } catch (SipException e) {
                    e.printStackTrace();
                    dialler.call.close();
                }

                timeSwapBuff += timeInMilliseconds;
                // Removing the runnable before finish() stops redraws being queued for the closing
                // screen.
                customHandler.removeCallbacks(updateTimerThread);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Also removed here, so leaving the screen without hang-up stops the reposting too.
        customHandler.removeCallbacks(updateTimerThread);
        super.onDestroy();
    }

    // Updates the call duration text as minutes:seconds:milliseconds
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
            updatedTime = timeSwapBuff + timeInMilliseconds;
            // Example: 75250 ms gives 75 s, which is 1 minute and 15 seconds with 250 ms left
            // over, shown as "1:15:250".
            int secs = (int) (updatedTime / 1000);
            int mins = secs / 60;
            secs = secs % 60;
            int milliseconds = (int) (updatedTime % 1000);
            counterTime_txt.setText(""+ mins + ":" + String.format("%02d", secs) + ":"
                            + String.format("%03d", milliseconds));
            // Zero delay reposts on every main-loop turn until removeCallbacks at call end or destroy.
            customHandler.postDelayed(this, 0);
        }
    };


}
