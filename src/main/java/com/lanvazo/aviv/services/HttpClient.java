/*
 * Sends JSON requests through the Volley queue held by AppController and reports the outcome to
 * the screen object passed in, whether an activity, a fragment activity or a fragment, through its
 * showResponse. The last overload reports to nobody. Each overload checks the context and the
 * network and parses jsonRequest into the request body. It then adds a JSON content type and an
 * optional session cookie, sets a timeout and enqueues the request. The response field is shared
 * between the immediate error paths and the later Volley callbacks of the same instance.
 */
package com.lanvazo.aviv.services;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.activity.BaseFragmentActivity;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.enumerator.ErrorCodes;
import com.lanvazo.aviv.fragements.BaseFragment;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient {
	
	private static final String TAG = HttpClient.class.getCanonicalName();
	/**
	 * Holds the result handed to showResponse. The synchronous error paths fill it in place, the
	 * success callback replaces it with the parsed reply, and the error callback fills whatever
	 * object is there at that moment. One instance should therefore carry one request at a time,
	 * and the services here create a new HttpClient for each call.
	 */
	RestSingleResponseDto response = new RestSingleResponseDto();

	/**
	 * Sends a JSON request for an activity. Results come back through base.showResponse: at once
	 * for a null context, no network or a body that is not valid JSON, and later from Volley's
	 * success or error listener.
	 */
	public void sendRequest(final Context context, String url, int methodType,
			final String sessionId, String jsonRequest,
			final BaseActivity base) {
		try{
			Log.i(TAG, "Request to App Manager for : "+jsonRequest);
			if(context == null){
				Log.i(TAG, "Context is null ");
				// Thrown to reach the catch below, which uses this message as the content because
				// there is no context to load a string from. The caller then receives code 600
				// with "Context cannot be null".
				throw new Exception("Context cannot be null");
			}
			// No network: reported at once and nothing is queued. The code is the enum ordinal,
			// so reordering ErrorCodes changes it.
			if(!CommonUtils.isNetworkAvailable(context)){
				Log.i(TAG, "No network available ");
				String noNetwork = context.getResources().getString(R.string.no_network);
				response.setContent(noNetwork);
				response.setCode(ErrorCodes.noNetwork.ordinal());
				base.showResponse(response);
				return;
			}
			
			
			
			// jsonRequest must be JSON object text, and a GET caller passes an empty map's
			// toString, {}, which becomes an empty body. Anything else throws a JSONException and
			// ends in the catch with code 600.
			JSONObject jsonReq = new JSONObject(jsonRequest);

			JsonObjectRequest req = new JsonObjectRequest(methodType, url,
					jsonReq, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jResponse) {
							
							Log.i(TAG, "Response from App Manager for : "+jResponse.toString());
							// Gson maps the reply onto RestSingleResponseDto. When the reply has
							// no content field, the whole JSON object is stored as content so the
							// caller still gets the raw reply.
							response = new Gson().fromJson(jResponse.toString(), RestSingleResponseDto.class);
							if(response.getContent() == null){
								response.setContent(jResponse);
							}
							base.showResponse(response);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.e("Error: ", error.getMessage());
							Log.i(TAG, "Volley error : "+error.getMessage());
							 
							// All Volley failures, timeouts included, are reported with code 600
							// and the error message, which can be null for errors that carry no
							// message.
							response.setContent(error.getMessage());
							response.setCode(600);
							base.showResponse(response);
						}
					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					// The session cookie is added only when a session id was given; otherwise the
					// request carries only the JSON content type.
					if (sessionId != null) {
						headers.put("Cookie", "JSESSIONID" + "=" + sessionId);
					}
					return headers;
				}
			};
			
			// Timeout in milliseconds, 400000 here against 60000 in the fragment overloads. With
			// Volley's default retry count and backoff multiplier, each retry raises the timeout
			// by the current timeout times the multiplier.
			int socketTimeout = 400000;
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			req.setRetryPolicy(policy);
			
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(req);
		}catch(Exception e){
			Log.i(TAG, "Exeption occured : "+e.getMessage());
			String error = context != null ? context.getResources().getString(R.string.server_error) : e.getMessage();
			response.setContent(error);
			response.setCode(600);
			base.showResponse(response);
			e.printStackTrace();
		}

	}

	/*-=-=-=-=-=-==-=-=-=-=-=-=-==-=-=-==-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/
	
	public void sendRequest(final Context context, String url, int methodType,
			final String sessionId, String jsonRequest,
			final BaseFragmentActivity baseFragmentActivity) {
		
		// Same steps as the activity overload, reporting to a BaseFragmentActivity; only the
		// timeout differs.
		try{
			Log.i(TAG, "Request to App Manager for : "+jsonRequest);
			if(context == null){
				Log.i(TAG, "Context is null ");
				throw new Exception("Context cannot be null");
			}
			if(!CommonUtils.isNetworkAvailable(context)){
				Log.i(TAG, "No network available ");
				String noNetwork = context.getResources().getString(R.string.no_network);
				response.setContent(noNetwork);
				response.setCode(ErrorCodes.noNetwork.ordinal());
				baseFragmentActivity.showResponse(response);
				return;
			}
			
			JSONObject jsonReq = new JSONObject(jsonRequest);

			JsonObjectRequest req = new JsonObjectRequest(methodType, url,
					jsonReq, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jResponse) {
							
							Log.i(TAG, "Response from App Manager for : "+jResponse.toString());
							response = new Gson().fromJson(jResponse.toString(), RestSingleResponseDto.class);
							if(response.getContent() == null){
								response.setContent(jResponse);
							}
							baseFragmentActivity.showResponse(response);

						  
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.e("Error: ", error.getMessage());
							Log.i(TAG, "Volley error : "+error.getMessage());
							 
							response.setContent(error.getMessage());
							response.setCode(600);
							baseFragmentActivity.showResponse(response);
						}
					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					if (sessionId != null) {
						headers.put("Cookie", "JSESSIONID" + "=" + sessionId);
					}
					return headers;
				}
			};
			
			
			// 60000 ms per attempt, before the retry policy's backoff.
			int socketTimeout = 60000;
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			req.setRetryPolicy(policy);
			
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(req);
		}catch(Exception e){
			Log.i(TAG, "Exeption occured : "+e.getMessage());
			String error = context != null ? context.getResources().getString(R.string.server_error) : e.getMessage();
			response.setContent(error);
			response.setCode(600);
			baseFragmentActivity.showResponse(response);
			e.printStackTrace();
		}
	}

	/*-=-=-=-=-=-==-=-=-=-=-=-=-==-=-=-==-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/
	
	
	
	public void sendRequest(final Context context, String url, int methodType,
			final String sessionId, String jsonRequest,
			final BaseFragment base) {

		// Same steps again, reporting to a BaseFragment with the 60000 ms timeout.
		try{
			Log.i(TAG, "Request to App Manager for : "+jsonRequest);
			if(context == null){
				Log.i(TAG, "Context is null ");
				throw new Exception("Context cannot be null");
			}
			if(!CommonUtils.isNetworkAvailable(context)){
				Log.i(TAG, "No network available ");
				String noNetwork = context.getResources().getString(R.string.no_network);
				response.setContent(noNetwork);
				response.setCode(ErrorCodes.noNetwork.ordinal());
				base.showResponse(response);
				return;
			}
			
			
			JSONObject jsonReq = new JSONObject(jsonRequest);

			JsonObjectRequest req = new JsonObjectRequest(methodType, url,
					jsonReq, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject jResponse) {
							
							Log.i(TAG, "Response from App Manager for : "+jResponse.toString());
							response = new Gson().fromJson(jResponse.toString(), RestSingleResponseDto.class);
							if(response.getContent() == null){
								response.setContent(jResponse);
							}
							base.showResponse(response);

						  
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							VolleyLog.e("Error: ", error.getMessage());
							Log.i(TAG, "Volley error : "+error.getMessage());
							 
							response.setContent(error.getMessage());
							response.setCode(600);
							base.showResponse(response);
						}
					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json; charset=utf-8");
					if (sessionId != null) {
						headers.put("Cookie", "JSESSIONID" + "=" + sessionId);
					}
					return headers;
				}
			};
			
			
			int socketTimeout = 60000;
			RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
			req.setRetryPolicy(policy);
			
			// Adding request to request queue
			AppController.getInstance().addToRequestQueue(req);
		}catch(Exception e){
			Log.i(TAG, "Exeption occured : "+e.getMessage());
			String error = context != null ? context.getResources().getString(R.string.server_error) : e.getMessage();
			response.setContent(error);
			response.setCode(600);
			base.showResponse(response);
			e.printStackTrace();
		}

	}

	
	
	
	/*-=-=-=-=-=-==-=-=-=-=-=-=-==-=-=-==-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-*/
	
	
	public void sendRequest(final Context context, String url, int methodType,
			final String sessionId, String jsonRequest) {

		// Fire-and-forget variant: no caller is told anything. Without network the request is
		// dropped after a log line, and replies and errors are only logged. No retry policy is
		// set, so Volley's default policy applies.
		try{
			Log.i(TAG, "Request to App Manager for : "+jsonRequest);
			if(context == null){
				Log.i(TAG, "Context is null ");
				throw new Exception("Context cannot be null");
			}
			if(!CommonUtils.isNetworkAvailable(context)){
				Log.i(TAG, "No network available ");
			}else{
				JSONObject jsonReq = new JSONObject(jsonRequest);

				JsonObjectRequest req = new JsonObjectRequest(methodType, url,
						jsonReq, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject jResponse) {
								
								Log.i(TAG, "Response from App Manager for : "+jResponse.toString());
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								VolleyLog.e("Error: ", error.getMessage());
								Log.i(TAG, "Volley error : "+error.getMessage());
								
							}
						}) {

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Content-Type", "application/json; charset=utf-8");
						if (sessionId != null) {
							headers.put("Cookie", "JSESSIONID" + "=" + sessionId);
						}
						return headers;
					}
				};
				// Adding request to request queue
				AppController.getInstance().addToRequestQueue(req);
			}
		}catch(Exception e){
			// Even a null context only produces a log entry here.
			Log.i(TAG, "Exeption occured : "+e.getMessage());
			e.printStackTrace();
		}

	}

}
