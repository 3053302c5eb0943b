/*
 * Supplies the in-app recharge catalogue and reports purchases to the server. GetAllProducts works
 * off the UI thread, asking RechargeOptions.mHelper for store details of the IDs from
 * getProductsIds and turning each JSON entry into a GoogleInAppProduct. Back on the UI thread, it
 * binds them to the static RechargeOptions.lv_recharge list through loadRechargeAmount.
 * getRechargeDenominations builds a fixed local catalogue instead. initiateRecharge and
 * postPurchaseRespose each serialize a DTO with Gson and POST it through HttpClient.
 */
package com.lanvazo.aviv.services;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.activity.BaseActivity;
import com.lanvazo.aviv.activity.RechargeOptions;
import com.lanvazo.aviv.adapter.RechargeAdapter;
import com.lanvazo.aviv.dto.GoogleInAppProduct;
import com.lanvazo.aviv.dto.PurchaseNew;
import com.lanvazo.aviv.dto.PurchaseResponse;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.CommonUtils;
import com.lanvazo.aviv.utils.Purchase;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class is for Inapp purchase
 */
public class RechargeService {
	private static final String TAG = RechargeService.class.getCanonicalName();

	/**
	 * Builds the list from five parallel arrays read at the same index; the loop is bounded by
	 * itemName, so every other array must be at least as long or an ArrayIndexOutOfBoundsException
	 * is thrown. Index 2, for example, gives ID "recharge_200", name "200 Rs Talktime", amount
	 * "200" and type "INR".
	 */
	public ArrayList<GoogleInAppProduct> getRechargeDenominations() {
		String itemId[] = new String[]{"rupees_5", "recharge_5_dollar", "recharge_200", "recharge_500", "android.test.purchased"};
		String itemName[] = new String[]{"10 Rs Talktime", "100 Rs Talktime", "200 Rs Talktime", "500 Rs Talktime", "test_purchase"};
		String[] itemDescription = new String[]{"Validity : For testing only", "Validity : Unlimited", "Validity : Unlimited", "Validity : Unlimited", "test"};
		String amount[] = new String[]{"10", "100", "200", "500", "0"};
		String amountType = "INR";
		ArrayList<GoogleInAppProduct> createRechargeList = new ArrayList<GoogleInAppProduct>();
		for (int index = 0; index < itemName.length; index++) {
			GoogleInAppProduct rc = new GoogleInAppProduct();
			rc.setProductId(itemId[index]);
			rc.setAmount(amount[index]);
			rc.setAmountType(amountType);
			rc.setProductName(itemName[index]);
			rc.setProductDescription(itemDescription[index]);
			createRechargeList.add(rc);
		}
		return createRechargeList;
	}

	/**
	 * Collect all product ids
	 */
	private static ArrayList<String> getProductsIds() {
		// Only these four IDs are sent to the store query; "android.test.purchased" from
		// getRechargeDenominations is not among them.
		ArrayList<String> createRechargeList = new ArrayList<String>();
		createRechargeList.add("rupees_5");
		createRechargeList.add("recharge_5_dollar");
		createRechargeList.add("recharge_200");
		createRechargeList.add("recharge_500");

		return createRechargeList;
	}

	/**
	 * Load recharge denominations
	 */
	private static void loadRechargeAmount(ArrayList<GoogleInAppProduct> createRechargeList) {
		try {
			// RechargeOptions.lv_recharge is a static view; if it is null or the adapter throws,
			// the exception is printed and the list keeps whatever it showed before.
			RechargeAdapter rcAdapter = new RechargeAdapter(createRechargeList, AppController.getInstance());
			RechargeOptions.lv_recharge.setAdapter(rcAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void initiateRecharge(Context context, String productId, Double price, String currencyCode, BaseActivity activity) {
		//Get mobile number
		String mobileNumber = CommonUtils.getMyMobileNumber(AppController.getInstance());
		PurchaseNew talktime = new PurchaseNew();
		talktime.setProductId(productId);
		talktime.setPrice(price);
		talktime.setCurrencyCode(currencyCode);
		talktime.setMobileNumber(mobileNumber);
		//Get JSON
		Gson gson = new Gson();
		String purchaseReq = gson.toJson(talktime);
		//Initiate to send the request
		HttpClient httpOperations = new HttpClient();
		// The literal 1 is Volley's Request.Method.POST value, so this is a POST of the purchase
		// JSON.
		httpOperations.sendRequest(context, "https://ws.messaging.example/purchase/new", 1, null, purchaseReq, activity);
	}

	/**
	 * Post the purchase response to server
	 */
	public void postPurchaseRespose(Context context, Purchase purchaseResponse) {
		try {
			PurchaseResponse pr = new PurchaseResponse();
			pr.setOrderId(purchaseResponse.getOrderId());
			pr.setPackageName(purchaseResponse.getPackageName());
			pr.setProductId(purchaseResponse.getSku());
			pr.setPurchaseState(purchaseResponse.getPurchaseState());
			pr.setPurchaseTime(purchaseResponse.getPurchaseTime());
			pr.setPurchaseToken(purchaseResponse.getToken());
			// The purchase's developer payload is sent in the purchaseId field.
			pr.setPurchaseId(purchaseResponse.getDeveloperPayload());
			//Get JSON
			Gson gson = new Gson();
			String purchaseReq = gson.toJson(pr);
			//Initiate to send the request
			HttpClient httpOperations = new HttpClient();
			// This overload receives no activity or fragment, and any exception from building or
			// sending is printed and swallowed, so the caller cannot tell whether the report went
			// out.
			httpOperations.sendRequest(context, "https://ws.messaging.example/purchase/response", 1, null, purchaseReq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * If RechargeOptions.mHelper is null, the resulting exception is caught in doInBackground, and
	 * the empty list then leads to the "Unable to get details" toast.
	 */
	public static final class GetAllProducts extends AsyncTask<Void, Void, Void> {
		ArrayList<GoogleInAppProduct> createRechargeList = new ArrayList<GoogleInAppProduct>();
		private Dialog dialogLoadRecharge;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//Initiate dialog object
			if (RechargeOptions.m_recharge != null) {
				dialogLoadRecharge = new Dialog(RechargeOptions.m_recharge);
				dialogLoadRecharge.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogLoadRecharge.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				dialogLoadRecharge.setContentView(R.layout.dialog);
				dialogLoadRecharge.setCancelable(true);
				dialogLoadRecharge.show();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ArrayList<String> productIds = getProductsIds();
				//Get all product details
				Bundle skuDetails = RechargeOptions.mHelper.getSkuDetails(productIds);
				if (skuDetails != null) {
					int response = skuDetails.getInt("RESPONSE_CODE");
					// A RESPONSE_CODE of 0 is the Play Billing OK result; any other code, or a
					// null bundle, leaves the list empty.
					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
						for (String thisResponse : responseList) {
							GoogleInAppProduct rc = new GoogleInAppProduct();
							JSONObject object = new JSONObject(thisResponse);
							String sku = object.getString("productId");
							String price = object.getString("price");
							String priceInMicro = object.getString("price_amount_micros");
							// price_amount_micros counts millionths of the currency unit, so
							// "100000000" parses to 1.0E8, which is 100 units; the display string
							// from "price" is kept separately as the amount.
							Double priceMicros = Double.parseDouble(priceInMicro);
							String currencyCode = object.getString("price_currency_code");
							String productName = object.getString("title");
							String productDescription = object.getString("description");

							rc.setProductId(sku);
							rc.setProductName(productName);
							rc.setAmount(price);
							rc.setAmountMicros(priceMicros);
							rc.setAmountType(currencyCode);
							rc.setProductDescription(productDescription);
							createRechargeList.add(rc);
						}
					}
				}

			} catch (Exception e) {
				// A malformed entry or missing key ends the loop here, so products parsed before
				// it are still shown and later ones are dropped.
				e.printStackTrace();

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (dialogLoadRecharge != null) {
				dialogLoadRecharge.dismiss();
			}

			// An empty list, whether from a failed query or a non-zero code, yields a toast
			// instead of touching the list view.
			if (createRechargeList.size() > 0) {
				loadRechargeAmount(createRechargeList);
			} else {
				Toast.makeText(AppController.getInstance(), "Unable to get details", Toast.LENGTH_SHORT).show();
			}

		}
	}
}
