/*
 * Wraps an IabResult so billing failures can be thrown and caught; the exception's message is the
 * result's message, code suffix included.
 */
package com.lanvazo.aviv.utils;

/**
 * A failed in-app billing operation, carrying its IabResult.
 */
public class IabException extends Exception {

	private final IabResult mResult;

	/**
	 * Builds the IabResult from a code and text, with no cause.
	 */
	public IabException(int response, String message) {
		this(new IabResult(response, message), null);
	}

	public IabException(IabResult result, Exception cause) {
		super(result.getMessage(), cause);
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
