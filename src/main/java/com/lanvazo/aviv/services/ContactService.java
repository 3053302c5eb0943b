/*
 * Builds the JSON body of a call request and posts it through HttpClient, with the reply going to
 * a fragment or an activity. It also loads a contact's picture through AppController's Volley
 * queue.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.lanvazo.aviv.activity.BaseFragmentActivity;
import com.lanvazo.aviv.dto.OnCallRequestDto;
import com.lanvazo.aviv.enumerator.BandWidthType;
import com.lanvazo.aviv.fragements.BaseFragment;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.google.gson.Gson;

/**
 * Call requests to the backend and the pictures of contacts.
 */
public class ContactService {

	private static final String TAG = ContactService.class.getCanonicalName();
	private static final String ON_CALL_URL = "https://ws.callservice.example/customer/oncall";
	private static final String PROFILE_PIC_URL = "https://ws.service.example/customer/pic/";

	/**
	 * The caller is this device's own number from CommonUtils; Gson serialises the fields set here
	 * into the request body.
	 */
	private String onCallRequest(Context context, String number, Double bandWidth, BandWidthType bandWidthType) {
		OnCallRequestDto onCall = new OnCallRequestDto();
		onCall.setCallerNumber(CommonUtils.getMyMobileNumber(context));
		onCall.setReceiverNumber(number);
		onCall.setBandWidth(bandWidth);
		onCall.setBandWidthType(bandWidthType);
		return new Gson().toJson(onCall);
	}

	/** Asks the backend to place a call to number; the reply goes to base.showResponse. */
	public void makeCall(Context context, String number, Double bandWidth, BandWidthType bandWidthType, BaseFragment base) {
		new HttpClient().sendRequest(context, ON_CALL_URL, Method.POST, null,
				onCallRequest(context, number, bandWidth, bandWidthType), base);
	}

	/**
	 * Sends the same request as the fragment overload; only the type that receives the reply
	 * differs.
	 */
	public void makeCall(Context context, String number, Double bandWidth, BandWidthType bandWidthType, BaseFragmentActivity base) {
		new HttpClient().sendRequest(context, ON_CALL_URL, Method.POST, null,
				onCallRequest(context, number, bandWidth, bandWidthType), base);
	}

	/** Loads the picture that number uploaded into imageView; the view is left as it is when there is none. */
	public void setProfilePic(String number, final ImageView imageView) {
		try {
			// A maximum width and height of 0 let Volley decode the picture at full size, in
			// ARGB_8888.
			ImageRequest req = new ImageRequest(PROFILE_PIC_URL + number, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					// A null bitmap or view leaves the view as it is, so an earlier picture or
					// placeholder stays.
					if (bitmap != null && imageView != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed load, such as a number with no picture, is only logged.
					Log.i(TAG, "No profile picture for " + number + " : " + error);
				}
			});
			// The request is queued through AppController, so the backend setting rewrites this
			// URL too.
			AppController.getInstance().addToRequestQueue(req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
