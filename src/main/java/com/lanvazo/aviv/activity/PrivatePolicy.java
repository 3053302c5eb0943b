/*
 * Shows the privacy statement fragment inside this activity's container, with a back icon that
 * finishes the activity.
 */
package com.lanvazo.aviv.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.fragements.PrivacyStatement;

/**
 * The privacy policy screen before login (Welcome, VerifyPhoneScreen): it shows the privacy page
 * fragment under a back icon.
 */
public class PrivatePolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private_policy);
        findViewById(R.id.privacy_back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After recreation the fragment manager restores the fragment it already had, so adding
        // one only on a fresh start keeps a single copy on screen.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.privacy_container, new PrivacyStatement()).commit();
        }
    }
}
