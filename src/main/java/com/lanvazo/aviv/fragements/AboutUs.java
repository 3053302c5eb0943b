/*
 * Shows an about-us page in a WebView. Creating the view asks TermsandConditionService for the
 * content and covers the screen with a non-cancelable transparent progress dialog. The service's
 * result arrives in showResponse, which closes the dialog and then either renders the returned
 * HTML or shows a server error toast. The show and dismiss helpers share the dialog field. Each
 * resume also asks HomeScreen to show its back icon.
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
import com.lanvazo.aviv.utils.HomeScreen;
import com.google.gson.Gson;

import org.json.JSONObject;

public class AboutUs extends BaseFragment {

    private final static String TAG = "About Us Fragment";
    private WebView webView;
    private Dialog dialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)

    {
        //*************************************** inflating the layout ******************************************************//
        View rootView = inflater.inflate(R.layout.about_us, container, false);
        //******************************** assigning the elements from the  layout *******************************************//
        webView = (WebView) rootView.findViewById(R.id.webViewload);
        // The request starts here, so the WebView must already be bound from the inflated layout
        // before any response can load into it.
        getAboutUsContent();
        return rootView;
    }

    //*********** Showing the  home back  icon on every resume of the fragment ***********************************************//
    @Override
    public void onResume() {
        super.onResume();

        showBackBt();
    }

    //*************** Showing the  home back  icon   ********************************//
    private void showBackBt() {
        try {
            // Any exception from the static HomeScreen call is only printed, so a resume never
            // fails because of the back icon.
            HomeScreen.showBackIcon(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //*************************************** Method to  show the custom progress bar   ******************************************//
    private void showProgressBar() {

        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        // The dialog can't be cancelled, so the back key cannot close it and only
        // dismissProgressBar removes it.
        dialog.setCancelable(false);
        dialog.show();
    }


    //*****************************  Method to dismiss the custom progress bar ********************************************//
    private void dismissProgressBar() {

        // The null and isShowing checks make this a no-op when no dialog was created or it is
        // already gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    //*****************************   From this point commands will be written to get the Data from API   ***************
    //****************************** Calling action for getting the About Us content ********************************************//
    private void getAboutUsContent() {
        TermsandConditionService tcs = new TermsandConditionService();
        tcs.getAboutUs(AppController.getInstance(), this);
        // The dialog is shown after the request call returns, and showResponse is what closes it.
        showProgressBar();
    }

    @Override
    public void showResponse(RestSingleResponseDto response) {
        try {
            // The dialog is dismissed first so it closes on success, on a false status and when a
            // later step throws.
            dismissProgressBar();
            boolean status = response.getStatus();
            if (status) {
                String content;
                String aboutUsHtml = "";
                Gson gson = new Gson();
                // The content object is serialized back to JSON text so that JSONObject can read
                // its content key. For example, content {"content":"<p>Hi</p>"} yields the HTML
                // <p>Hi</p>.
                content =  gson.toJson(response.getContent());
                JSONObject contentJson = new JSONObject(content);
                aboutUsHtml = contentJson.getString("content");
                // A null base URL and a null history URL load the string directly as UTF-8 HTML.
                webView.loadDataWithBaseURL(null, aboutUsHtml, "text/html", "UTF-8", null);
            } else {
                //Service un available
                //***********************************    Showing Toast ************************************************************************//
                String serverError = AppController.getInstance().getResources().getString(R.string.server_error);
                Toast.makeText(AppController.getInstance(), serverError, Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            // A missing content key or any other parsing failure lands here and shows the same
            // toast as a false status.
            e.printStackTrace();
            //***********************************    Showing Toast ************************************************************************//
            String serverError = AppController.getInstance().getResources().getString(R.string.server_error);
            Toast.makeText(AppController.getInstance(), serverError, Toast.LENGTH_SHORT).show();

        }
    }
}
