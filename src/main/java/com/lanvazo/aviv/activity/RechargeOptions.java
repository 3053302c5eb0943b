/*
 * Runs the recharge purchase screen on Google Play in-app billing through IabHelper. onInit
 * creates the helper; after a successful setup the inventory query starts the product list load
 * through RechargeService.GetAllProducts and hides the wait overlay. proceedRecharge shows the
 * overlay and hands the product to RechargeService.initiateRecharge; showResponse, on a reply with
 * a true status, keeps its purchaseId as the expected payload and launches the billing flow.
 * onActivityResult passes the outcome to the helper, whose purchase listener reports it to the
 * server and, after the payload check, consumes the product. mHelper is static and nulled in
 * onDestroy, and each listener returns early when it finds it null.
 */
package com.lanvazo.aviv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvazo.aviv.R;
import com.lanvazo.aviv.dto.RestSingleResponseDto;
import com.lanvazo.aviv.services.RechargeService;
import com.lanvazo.aviv.utils.AppController;
import com.lanvazo.aviv.utils.IabException;
import com.lanvazo.aviv.utils.IabHelper;
import com.lanvazo.aviv.utils.IabResult;
import com.lanvazo.aviv.utils.Inventory;
import com.lanvazo.aviv.utils.Purchase;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeOptions extends BaseActivity {

	// Debug tag, for logging
	private static final String TAG = RechargeOptions.class.getCanonicalName();

	/**
	 * Set by proceedRecharge and read by showResponse, so a launched flow always uses the product
	 * of the last proceedRecharge call.
	 */
	private String productIdToPurchase;
	// Developer payload sent with the current purchase flow.
	private String expectedPayload;
	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;
	private static final String SKU_RECHARGE_5 = "android.test.purchased";
	/**
	 * Set in onInit to the latest created screen.
	 */
	public static RechargeOptions m_recharge;
	public static ListView lv_recharge;
	private ImageView imv_back;

	/**
	 * In-app billing helper.
	 */
	public static IabHelper mHelper;

	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	private View.OnClickListener backListener = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_options);
		onInit();

	}

	private void onInit() {
		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		lv_recharge = (ListView) findViewById(R.id.lv_recharge);
		imv_back = (ImageView) findViewById(R.id.rc_options_back_icon);

		imv_back.setOnClickListener(backListener);

		// Must exist before startSetup and before any result arrives; onActivityResult uses it
		// directly.
		mHelper = new IabHelper(RechargeOptions.this, base64EncodedPublicKey);
		m_recharge = RechargeOptions.this;

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		AppController.getInstance().setGoogleTracker(TAG);
		Log.d(TAG, "Starting setup.");

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure setup only logs, so the inventory query and the product load never
				// start.
				if (!result.isSuccess()) {
					// There was a problem.
					Log.i(TAG, "Problem setting up in-app billing : " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(true, mGotInventoryListener);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	// Consumes the static test product so that it can be bought again.
	private void consumePurchase(){
		// Builds a purchase record by hand with the fixed token of the static test product and
		// consumes it synchronously, so a new test purchase of it is not refused as already owned;
		// JSON or billing errors are printed and the recharge continues.
		try{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("packageName", "com.lanvazo.aviv");
			jsonObj.put("orderId", "transactionId.android.test.purchased");
			jsonObj.put("productId", "android.test.purchased");
			jsonObj.put("developerPayload", "1cddw123");
			jsonObj.put("purchaseTime", 0);
			jsonObj.put("purchaseState", 0);
			jsonObj.put("purchaseToken", "inapp:com.lanvazo.aviv:android.test.purchased");

			Log.d(TAG, "Consume this product : "+jsonObj.toString());

			Purchase purchase = new Purchase("inapp", jsonObj.toString(), "");
			mHelper.consume(purchase);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IabException e) {
			e.printStackTrace();
		}
	}

	public void proceedRecharge(String productId, Double price, String currencyCode) {
		try {
			// The overlay shown here is hidden again by the purchase or consume listener.
			setWaitScreen(true);

			Log.d(TAG, "Launching purchase flow for recharge.");

			if(mHelper != null)
				mHelper.flagEndAsync();

			if(productId.equals("android.test.purchased")){
				consumePurchase();
			}

			if(mHelper != null)
				mHelper.flagEndAsync();

			productIdToPurchase = productId;
			RechargeService rc = new RechargeService();
			// Passes this activity so the server reply can reach showResponse, which needs
			// productIdToPurchase set just above.
			rc.initiateRecharge(RechargeOptions.this, productId, price, currencyCode, RechargeOptions.this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished. : "+result+" Inventory : "+inventory);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Starts loading products whenever the helper still exists, even after a failed query;
			// only a successful query hides the overlay.
			new RechargeService.GetAllProducts().execute();

			// Is it a failure?
			if (result.isFailure()) {
			} else {
				Log.d(TAG, "Query inventory was successful.");

				setWaitScreen(false);
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null){
				return;
			} else {
				// The server is told about every finished purchase, including failures where
				// purchase may be null, before the result is checked.
				RechargeService rc = new RechargeService();
				rc.postPurchaseRespose(RechargeOptions.this, purchase);
			}

			// Only a successful purchase whose payload matches expectedPayload goes on to be
			// consumed; otherwise the overlay is hidden and the flow stops.
			if (result.isFailure()) {
				setWaitScreen(false);
				return;
			} else if (!verifyDeveloperPayload(purchase)) {
				setWaitScreen(false);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			try{
				if(mHelper != null)
					mHelper.flagEndAsync();
			}catch (Exception e){
				e.printStackTrace();
			}

			Log.d(TAG, "Recharge successfull and consume the product.");
			// Consuming lets the same recharge product be bought again; the consume listener then
			// hides the overlay.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	/** Verifies that the developer payload of a purchase matches the one sent with the purchase flow. */
	boolean verifyDeveloperPayload(Purchase p) {
		// A null purchase fails the check, and so does any purchase before showResponse has stored
		// a payload.
		if (p == null || expectedPayload == null) {
			return false;
		}
		String payload = p.getDeveloperPayload();

		return expectedPayload.equals(payload);
	}

	// Listener that's called when consumption of a purchase finishes
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}
			// Hidden whether consumption succeeded or not.
			setWaitScreen(false);
			Log.d(TAG, "End consumption flow.");
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			Log.d(TAG, "onActivityResult called after purchasing IABUtil.");
			Log.d(TAG, "onActivityResult data : "+data+" Resultcode : "+resultCode+" Request code : "+requestCode);
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	private void setWaitScreen(boolean set) {
		// Requires the screen_wait view in the inflated layout; a missing view would throw here.
		findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			Log.d(TAG, "Destroying helper.");
			if (mHelper != null) {
				// Nulling the static helper makes listeners that fire later return early.
				mHelper.dispose();
				mHelper = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showResponse(RestSingleResponseDto response) {
		try{
			// A null response throws at getCode here and is caught, so no flow starts.
			Log.i(TAG, "Respose for purchase initiated : "+response +" Code : "+response.getCode()+" Status : "
					+response.getStatus()+" Content : "+response.getContent());
			// getStatus yields a boxed Boolean; a null status is skipped instead of being unboxed.
			if(response.getStatus() != null) {
				boolean status = response.getStatus();
				if(status){
					// The content is serialized back to JSON with Gson so org.json can read
					// purchaseId; a missing key throws, is caught, and no flow is launched.
					String content = new Gson().toJson(response.getContent());
					JSONObject jsonObj = new JSONObject(content);
					// The server's purchase id is used as developer payload.
					String payload = jsonObj.getString("purchaseId");
					// Stored before launching so verifyDeveloperPayload can compare it with the
					// payload returned by billing.
					expectedPayload = payload;
					mHelper.launchPurchaseFlow(RechargeOptions.this, productIdToPurchase, RC_REQUEST,
							mPurchaseFinishedListener, payload);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
