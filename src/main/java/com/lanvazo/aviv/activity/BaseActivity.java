package com.lanvazo.aviv.activity;

import android.app.Activity;

import com.lanvazo.aviv.dto.RestSingleResponseDto;

/**
 * An activity that receives the replies of the backend requests it sends (services.HttpClient).
 */
public abstract class BaseActivity extends Activity {

	/*
	 * To show response on UI.
	 */
	public abstract void showResponse(RestSingleResponseDto response);
}
