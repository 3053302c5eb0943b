/*
 * Fetches text content from the server by key: terms and conditions, privacy policy and about-us.
 * Each method issues a Volley GET through HttpClient.sendRequest and hands over either the calling
 * activity or the calling fragment; that is the only difference between the two terms methods.
 * Nothing is cached or shared between calls.
 */
package com.lanvazo.aviv.services;

import android.content.Context;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.fragements.BaseFragment;

import java.util.HashMap;

/**
 * This Service class to get Privacy policy, Terms and condition and about as content
 */
public class TermsandConditionService {
    public void getTermsAndCondition(Context context, BaseActivity activity) {
        // The map is never filled, so the body argument is always its toString(), "{}".
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient httpOperations = new HttpClient();
        httpOperations.sendRequest(context, "https://ws.messaging.example/contentsetting/TERMS_AND_CONDITION", Method.GET, null, params.toString(), activity);
    }

    /**
     * Same URL as getTermsAndCondition, for screens built as fragments.
     */
    public void getTermsAndConditionFragment(Context context, BaseFragment fragment) {
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient httpOperations = new HttpClient();
        httpOperations.sendRequest(context, "https://ws.messaging.example/contentsetting/TERMS_AND_CONDITION", Method.GET, null, params.toString(), fragment);
    }

    public void getPrivacyPolicy(Context context, BaseFragment fragment) {
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient httpOperations = new HttpClient();
        httpOperations.sendRequest(context, "https://ws.messaging.example/contentsetting/PRIVACY_POLICY", Method.GET, null, params.toString(), fragment);
    }

    public void getAboutUs(Context context, BaseFragment fragment) {
        HashMap<String, String> params = new HashMap<String, String>();
        HttpClient httpOperations = new HttpClient();
        httpOperations.sendRequest(context, "https://ws.messaging.example/contentsetting/ABOUT_US", Method.GET, null, params.toString(), fragment);
    }
}
