/*
 * Fetches the terms and conditions from a server and shows them as HTML in a WebView. onCreate
 * binds the views, starts the request through TermsandConditionService with this activity as the
 * callback, then shows a progress dialog the user cannot cancel. showResponse closes that dialog
 * and either loads the content or shows a server error toast. Both the back icon and the back key
 * open VerifyPhoneScreen and finish this screen.
 */
package com.lanvazo.aviv.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.TermsandConditionService;
import com.lanvazo.aviv.utils.AppController;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import org.json.JSONObject;

public class TermsAndConditions extends BaseActivity {
    private static final String TAG = TermsAndConditions.class.getCanonicalName();

    private WebView webViewload;
    private ImageView screen_condition_back_icon;
    /**
     * Progress dialog created by showProgressBar. It is null until then, which is why
     * dismissProgressBar checks for null.
     */
    private Dialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsandcondition);
        findViews();
        getTermsAndCondition();
        AppController.getInstance().setGoogleTracker(TAG);
        screen_condition_back_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(TermsAndConditions.this, VerifyPhoneScreen.class);
                startActivity(i);
                finish();
            }
        });

    }

    // Analytics tracking
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /*******************************************************************************************
     * Bind the views of the terms and condition screen
     ********************************************************************************************/
    private void findViews() {
        webViewload = (WebView) findViewById(R.id.webViewload);
        screen_condition_back_icon = (ImageView) findViewById(R.id.screen_condition_back_icon);
    }

    private void getTermsAndCondition() {
        TermsandConditionService tcs = new TermsandConditionService();
        tcs.getTermsAndCondition(this, this);
        // Called after the request is started. The dialog cannot be cancelled, so it stays up
        // until showResponse dismisses it.
        showProgressBar();
    }

    @Override
    public void onBackPressed() {
        // Opens VerifyPhoneScreen and finishes, the same as the back icon, instead of returning to
        // the screen below.
        Intent i = new Intent(this, VerifyPhoneScreen.class);
        startActivity(i);
        finish();
    }

    private void showProgressBar() {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background, so only the layout's own content is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissProgressBar() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            // Dismissed first, so the dialog closes alike on success, on any other code and on an
            // exception.
            dismissProgressBar();
            // 2404: terms and condition response code
            if (response.getCode() == 2404) {
                // The content object is turned back into JSON text with Gson so that its "content"
                // field can be read. If that field is missing, getString throws and the catch
                // shows the server error toast.
                String content = new Gson().toJson(response.getContent());
                String termsAndCond = new JSONObject(content).getString("content");
                // With a null base URL, the string is loaded directly as HTML text in UTF-8.
                webViewload.loadDataWithBaseURL(null, termsAndCond, "text/html", "UTF-8", null);
            } else {
                String serverError = getResources().getString(R.string.server_error);
                Toast.makeText(this, serverError, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            String serverError = getResources().getString(R.string.server_error);
            Toast.makeText(this, serverError, Toast.LENGTH_SHORT).show();
        }
    }

}
