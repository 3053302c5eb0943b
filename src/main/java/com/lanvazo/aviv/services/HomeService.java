/*
 * Requests the user's balance from the server on behalf of a fragment. It also measures connection
 * bandwidth by passing an image URL to CommonUtils.getBandWidth on a background task, whose result
 * is only logged.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.fragements.BaseFragment;
import com.lanvazo.aviv.utils.CommonUtils;

import java.util.HashMap;

public class HomeService {

	private static final String TAG = HomeService.class.getCanonicalName();
	/**
	 * 
	 * This method is used to get balance from server
	 * */
	public void getBalance(Context context, BaseFragment fragmentBase){
		HashMap<String, String> params = new HashMap<String, String>();
		String mobileNumber = CommonUtils.getMyMobileNumber(context);
		 
		HttpClient httpOperations = new HttpClient();
		String url = "https://ws.backend.example/customer/getupdatebalance/" + mobileNumber;
		// The reply, or the no-network or error result, reaches the fragment through its
		// showResponse.
		httpOperations.sendRequest(context,url, Method.GET, null, params.toString(), fragmentBase);

	}
	
	
	public void getBandWidth(){
		BandwidthAnalyser bn = new BandwidthAnalyser();
		// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
		// the thread pool is used to let this measurement run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			bn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			bn.execute();
		}
	}
	
	
	private class BandwidthAnalyser extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			String url = "https://admin.backend.example/img/login-logo.png";
			float bandWidth =  CommonUtils.getBandWidth(url);
			Log.i(TAG, "My current bandwidth is : "+bandWidth);
			return null;
		}
		
	}
}
