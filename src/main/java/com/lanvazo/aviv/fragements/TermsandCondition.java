/*
 * Shows the terms and conditions in a web view. onCreateView asks TermsandConditionService for the
 * terms and puts up a non-cancelable progress dialog. The reply reaches showResponse, which closes
 * the dialog and renders the returned HTML, or shows a server-error toast on any other code or
 * parse failure. The shared back icon is turned on each time the screen resumes.
 */
package com.lanvazo.aviv.fragements;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.TermsandConditionService;
import com.lanvazo.aviv.utils.AppController;
import com.google.gson.Gson;

import org.json.JSONObject;

public class TermsandCondition extends BaseFragment {

    private final static String TAG = "TermsandCondition Fragment";
    private WebView webView;
    /**
     * Progress dialog that the user cannot cancel; it is closed only by dismissProgressBar when
     * showResponse runs.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_us, container, false);
        webView = (WebView) rootView.findViewById(R.id.webViewload);
        getTermsAndCondition();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackBt();
    }

    /**
     * The request is sent first and the dialog shown after it, so showResponse is the only place
     * that can close it.
     */
    private void getTermsAndCondition() {

        TermsandConditionService tcs = new TermsandConditionService();
        tcs.getTermsAndConditionFragment(AppController.getInstance(), this);
        showProgressBar();
    }

    private void showBackBt() {
        try {
            com.lanvazo.aviv.utils.HomeScreen.showBackIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressBar() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void dismissProgressBar() {
        // The checks make this a no-op when no dialog was created or it has already been closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            dismissProgressBar();
            // Code 2404 carries the terms HTML in "content", loaded with a null base URL as UTF-8
            // text. Every other code, and any failure in the catch below, produces the same
            // server-error toast.
            if (response.getCode() == 2404) {
                String content = new Gson().toJson(response.getContent());
                JSONObject object = new JSONObject(content);
                String termsAndCond = object.getString("content");
                webView.loadDataWithBaseURL(null, termsAndCond, "text/html", "UTF-8", null);
            } else {
                String serverError = AppController.getInstance().getResources().getString(R.string.server_error);
                Toast.makeText(AppController.getInstance(), serverError, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            String serverError = AppController.getInstance().getResources().getString(R.string.server_error);
            Toast.makeText(AppController.getInstance(), serverError, Toast.LENGTH_SHORT).show();
        }
    }

}
