/*
 * An abstract fragment base whose subclasses take REST service results through showResponse.
 */
package com.lanvazo.aviv.fragements;

import android.app.Fragment;

import com.lanvazo.aviv.dto.RestSingleResponseDto;

public abstract class BaseFragment extends Fragment {
	/*
	 * To show response on UI.
	 */
	public abstract void showResponse(RestSingleResponseDto response);
}
