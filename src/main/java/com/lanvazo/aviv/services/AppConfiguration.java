/*
 * Fetches the app configuration for a SIP user name with a GET through HttpClient. The server's
 * answer, or a no-network or error result, reaches the caller only through base.showResponse, not
 * through a return value.
 */
package com.lanvazo.aviv.services;

import android.content.Context;

import com.android.volley.Request.Method;
import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.dto.RestSingleResponseDto;

import java.util.HashMap;

public class AppConfiguration {

	 
	public void getAllAppConfigurations(Context context,String mySipUserName, BaseActivity base){
		RestSingleResponseDto configResponse = new RestSingleResponseDto();
		try {
			
			HashMap<String, String> params = new HashMap<String, String>();
			HttpClient httpOperations = new HttpClient();
			String configUrl = "https://ws.backend.example/appconfiguration/"+mySipUserName;
			// An empty HashMap prints as {}, which HttpClient parses into an empty JSON object
			// body.
			httpOperations.sendRequest(context,configUrl,Method.GET,null,params.toString(), base);
		} catch (Exception e) {
			e.printStackTrace();
			String error = context.getResources().getString(R.string.server_error);
			configResponse.setContent(error);
			configResponse.setCode(600);
		}
		
	}
	
	
}
