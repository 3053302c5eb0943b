/*
 * Shows fixed help text from string resources and turns on the shared back icon whenever the
 * screen resumes.
 */
package com.lanvazo.aviv.fragements;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.utils.AppController;

/**
 * Unlike the other screens it extends Fragment directly, since it makes no service request and
 * needs no showResponse.
 */
public class Support extends Fragment {

    private static final String TAG = Support.class.getCanonicalName();
    private TextView tvSupport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.joy_support, container, false);
        tvSupport = (TextView) rootView.findViewById(R.id.tv_support_joy);
        String helpContent = AppController.getContext().getString(R.string.help_content);
        tvSupport.setText(helpContent);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Turned on in onResume rather than onCreateView, so the icon is restored when this screen
        // is returned to from the back stack.
        showBackBt();
    }

    private void showBackBt() {
        try {
            com.lanvazo.aviv.utils.HomeScreen.showBackIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
