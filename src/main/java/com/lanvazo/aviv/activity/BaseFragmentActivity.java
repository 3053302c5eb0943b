package com.lanvazo.aviv.activity;

import android.support.v4.app.FragmentActivity;

import com.lanvazo.aviv.dto.RestSingleResponseDto;

/**
 * A support FragmentActivity that receives the replies of the backend requests it sends
 * (services.HttpClient).
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	/*
	 * To show response on UI.
	 */
	public abstract void showResponse(RestSingleResponseDto response);
}
