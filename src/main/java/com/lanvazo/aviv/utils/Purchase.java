/*
 * Parses one purchase record from its JSON text and keeps the raw text, the signature and the item
 * type alongside the fields read from it. The constructor reads every field once, so the getters
 * only hand back stored values and nothing is parsed again or changed later.
 */
package com.lanvazo.aviv.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it (INAPP_PURCHASE_DATA) with its signature.
 */
public class Purchase {

	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;

	/**
	 * Throws JSONException when the text is not a JSON object. Missing keys never throw: the opt
	 * readers fall back to empty strings for text and zero for numbers.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		// The "token" key wins. Without it, "purchaseToken" is used, and with neither key the
		// token is the empty string.
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		// Prints the item type and the JSON exactly as it was given, not the parsed fields.
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
