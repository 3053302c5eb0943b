/*
 * Connects to the store's billing service and runs purchases, inventory queries and consumption
 * through it. startSetup binds the service and, once connected, checks in-app billing support;
 * only then do the other operations pass checkSetupDone. A purchase starts in launchPurchaseFlow
 * and finishes when the activity passes its onActivityResult to handleActivityResult, while
 * inventory and consume run blocking calls on a new thread and post their listener back to the
 * main thread. Only one async operation may run at a time, tracked by mAsyncInProgress, and
 * dispose unbinds and clears every field.
 */
package com.lanvazo.aviv.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (version 3) through the store's IInAppBillingService. A purchase is accepted only
 * when its signature verifies with the app's public key.
 */
public class IabHelper {

	private static final String TAG = IabHelper.class.getCanonicalName();
	private static final int API_VERSION = 3;

	/**
	 * Store codes are 0 or positive and the helper's own codes run from -1001 to -1008, so the two
	 * sets do not overlap.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	/**
	 * Keys of the Bundles sent to and returned by the billing service, and the item type passed on
	 * every call.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Application context, so the helper does not keep the caller's Activity; dispose sets it to
	 * null.
	 */
	private Context mContext;
	/**
	 * The public key as base64 X.509 data, used by verifyPurchase for every purchase.
	 */
	private final String mSignatureBase64;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * True only after the service connected and reported in-app billing support; checkSetupDone
	 * also needs mService to be non-null.
	 */
	private boolean mSetupDone = false;
	/**
	 * The single async slot: flagStartAsync fills it and flagEndAsync clears it, both under the
	 * object's lock.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Saved by launchPurchaseFlow so handleActivityResult can recognise the result and reach the
	 * listener.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so the async listeners run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the service is cleared, so checkSetupDone fails until a new connection even
				// though mSetupDone stays true.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// A blocking binder call; only BILLING_RESPONSE_RESULT_OK marks setup done,
					// and any other code goes to the listener unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						mSetupDone = true;
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
					} else {
						result = new IabResult(response, "Error checking for billing v3 support.");
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				// The listener runs on the thread that delivers ServiceConnection callbacks, the
				// main thread.
				if (listener != null) {
					listener.onIabSetupFinished(result);
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which bindService requires on current Android, and
		// limits binding to the store app.
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			// Any exception from bindService is treated like a refused bind.
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With no binding, onServiceConnected never runs, so the listener is called here, before
		// startSetup returns.
		if (!bound) {
			mServiceConn = null;
			if (listener != null) {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."));
			}
		}
	}

	public void dispose() {
		// Unbinds only when a binding was made; an error from unbindService is printed and
		// ignored.
		if (mServiceConn != null && mContext != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Everything is cleared, so after dispose every operation fails checkSetupDone.
		mSetupDone = false;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
		mContext = null;
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone || mService == null) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/**
	 * Throws instead of waiting, so an operation started before the previous one ends fails at
	 * once with both names in the message.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	/**
	 * Public because the purchase flow's slot is cleared only by handleActivityResult or a launch
	 * failure; if that result never arrives, the caller must clear it here before the next
	 * operation.
	 */
	public synchronized void flagEndAsync() {
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// The slot is taken only after the setup check, so a failed check leaves it free.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle == null ? null : buyIntentBundle.get(RESPONSE_CODE));
			// A refusal from the store frees the slot at once and reports the store's code with no
			// purchase.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				if (listener != null) {
					listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				}
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Saved before the intent starts, because the answer arrives later through the
			// activity's onActivityResult.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The request code must differ from the activity's other requests, since
			// handleActivityResult uses it alone to claim the result.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			e.printStackTrace();
			// Each failure path frees the slot before calling the listener, so the listener can
			// start another operation.
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			flagEndAsync();
			if (listener != null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
						"Remote exception while starting purchase flow"), null);
			}
		}
	}

	/**
	 * Handles the store's answer to launchPurchaseFlow. Returns false when the request code is not
	 * the purchase flow's. An unverified purchase ends with IABHELPER_VERIFICATION_FAILED and no
	 * purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code leaves the slot and the listener untouched for the
		// caller to handle.
		if (requestCode != mRequestCode) {
			return false;
		}
		// The slot is freed and the listener taken and cleared before any check, so a repeated
		// result with the same code never reaches the listener twice.
		flagEndAsync();
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE extra counts as OK, as getResponseCode reads null as
			// success.
			int responseCode = getResponseCode(data.getExtras() == null ? null : data.getExtras().get(RESPONSE_CODE));
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// Outcomes: RESULT_OK with code 0 goes on to the data checks; RESULT_OK with a nonzero
			// code n reports n; RESULT_CANCELED gives IABHELPER_USER_CANCELLED; any other result
			// code gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				if (purchaseData == null || dataSignature == null) {
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
				} else if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
					Log.w(TAG, "Purchase signature verification FAILED.");
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						// The Purchase constructor parses the JSON; a parse error gives
						// IABHELPER_BAD_RESPONSE and no purchase.
						purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						e.printStackTrace();
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(responseCode, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		// The listener runs on the thread that called handleActivityResult.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * The owned purchases whose signatures verify, and (querySkuDetails) the details of their SKUs.
	 */
	private Inventory queryInventory(boolean querySkuDetails) throws IabException {
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		boolean verificationFailed = false;
		ArrayList<String> ownedSkus = new ArrayList<String>();
		try {
			String continueToken = null;
			// Owned items come page by page; a page may carry a continuation token and the loop
			// asks again with it until none comes, so a token on page one and none on page two
			// means two calls.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned == null ? null : owned.get(RESPONSE_CODE));
				// A non-OK page stops the whole query, and items from earlier pages are dropped
				// with it.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new IabException(response, "Error refreshing inventory (querying owned items).");
				}
				ArrayList<String> purchaseDataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (purchaseDataList == null || signatureList == null) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
				}
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					// A signature list shorter than the data list leaves null here, which
					// verifyPurchase rejects like a bad signature.
					String signature = i < signatureList.size() ? signatureList.get(i) : null;
					if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
						Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
						inv.addPurchase(purchase);
						ownedSkus.add(purchase.getSku());
					} else {
						Log.w(TAG, "Purchase signature verification **FAILED**. Not adding item.");
						// The failed item is skipped and the loop goes on; the failure is raised
						// only after every page has been read.
						verificationFailed = true;
					}
				}
				// getString gives null when the token is absent, and isEmpty treats null and ""
				// alike as the end.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));

			// Details are asked for only when wanted and something is owned; a null or failed
			// details reply leaves the inventory without details instead of failing.
			if (querySkuDetails && !ownedSkus.isEmpty()) {
				Bundle skuDetails = getSkuDetails(ownedSkus);
				if (skuDetails != null && getResponseCode(skuDetails.get(RESPONSE_CODE)) == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> details = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
					if (details != null) {
						for (String json : details) {
							// Each details entry is filed under its productId field, or under ""
							// when that field is missing.
							inv.addSkuDetails(new org.json.JSONObject(json).optString("productId"), json);
						}
					}
				}
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory."), e);
		} catch (JSONException e) {
			throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory."), e);
		}
		if (verificationFailed) {
			// One bad signature makes the whole call fail, so the verified purchases gathered
			// above are not returned.
			throw new IabException(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final QueryInventoryFinishedListener listener) {
		// The check and the slot happen on the caller's thread, so misuse throws there and no
		// thread is started.
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				// Starts as success and is replaced only on an exception, so a normal return
				// reports success with the inventory.
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails);
				} catch (IabException e) {
					result = e.getResult();
				} catch (Exception e) {
					e.printStackTrace();
					result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Inventory refresh failed.");
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() {
					public void run() {
						// The slot is freed on the main thread just before the listener runs, so
						// the listener may start the next operation.
						flagEndAsync();
						if (listener != null) {
							listener.onQueryInventoryFinished(finalResult, finalInv);
						}
					}
				});
			}
		}).start();
	}

	/** The store's details (RESPONSE_CODE, DETAILS_LIST of JSON) of the given SKUs, or null. */
	public Bundle getSkuDetails(ArrayList<String> skus) {
		// No setup check here; any exception, including one from a null service, gives null
		// instead of being thrown.
		try {
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
			return mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void consume(Purchase itemInfo) throws IabException {
		// Blocking and synchronous; consumeAsync runs it on a new thread.
		checkSetupDone("consume");
		String token = itemInfo.getToken();
		String sku = itemInfo.getSku();
		// A null or empty token fails before any service call.
		if (TextUtils.isEmpty(token)) {
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + sku);
		}
		try {
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			// A non-OK code from the store is thrown with that code, so callers read it through
			// getResult.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				throw new IabException(response, "Error consuming sku " + sku);
			}
		} catch (RemoteException e) {
			throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + sku), e);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					consume(purchase);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
				} catch (IabException e) {
					// Only IabException is caught here, and its result goes to the listener as it
					// stands.
					result = e.getResult();
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// Same order as in queryInventoryAsync: the slot is freed, then the
						// listener runs on the main thread.
						flagEndAsync();
						if (listener != null) {
							listener.onConsumeFinished(purchase, finalResult);
						}
					}
				});
			}
		}).start();
	}

	/** A missing code means OK; the store may send it as Integer or Long. */
	private static int getResponseCode(Object o) {
		// A missing code reads as OK; e.g. Integer 0 or Long 0L give 0, and a String gives
		// IABHELPER_BAD_RESPONSE.
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return (Integer) o;
		} else if (o instanceof Long) {
			// A Long is cut to its low 32 bits.
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * True only when signature is the SHA1withRSA signature of signedData by the key whose X.509
	 * form is base64PublicKey.
	 */
	private static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any empty input fails here without touching the key or the signature.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// The key is decoded and built again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the data string, so the string must be
			// passed on as the store sent it.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A bad key, bad base64 or any other error is logged and read as a failed check.
			Log.e(TAG, "Signature verification failed : " + e);
			return false;
		}
	}
}
