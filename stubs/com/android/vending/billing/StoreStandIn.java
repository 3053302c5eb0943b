// Stand-in for the Play store's billing service (behind IInAppBillingService): its own small catalogue; a purchase ends unpaid unless a test calls setPays(true).
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StoreStandIn extends IInAppBillingService.Stub {

    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String EXTRA_SKU = "sku";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** productId -> {price, price_amount_micros, price_currency_code, title, description}. */
    private static final Map<String, String[]> CATALOGUE = new LinkedHashMap<String, String[]>();

    static {
        // Only these four products exist here, whatever the app asks for; the Play store serves
        // the products that the developer has defined for the app.
        CATALOGUE.put("rupees_5", new String[]{"\u20B95.00", "5000000", "INR", "Recharge \u20B95", "Talk time worth 5 rupees"});
        CATALOGUE.put("recharge_5_dollar", new String[]{"$5.00", "5000000", "USD", "Recharge $5", "Talk time worth 5 dollars"});
        CATALOGUE.put("recharge_200", new String[]{"\u20B9200.00", "200000000", "INR", "Recharge \u20B9200", "Talk time worth 200 rupees"});
        CATALOGUE.put("recharge_500", new String[]{"\u20B9500.00", "500000000", "INR", "Recharge \u20B9500", "Talk time worth 500 rupees"});
    }

    private static boolean sPays;
    /** productId -> {purchase data JSON, signature} of items owned (bought and not consumed). */
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();
    private static int sNextRequestCode = 1;

    private final Context mContext;

    public StoreStandIn(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A test's own call: purchases from now on are paid (true) or end as cancelled by the user (false, the default). */
    public static synchronized void setPays(boolean pays) {
        sPays = pays;
    }

    /** Back to the start: unpaid, nothing owned. */
    public static synchronized void reset() {
        sPays = false;
        sOwned.clear();
    }

    /** The result code of the purchase screen of a buy intent: RESULT_OK only when paying, else RESULT_CANCELED. */
    public static synchronized int resultCodeFor(Intent buyIntent) {
        return sPays && isBuyIntent(buyIntent) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    /**
     * The result data of the purchase screen of a buy intent. Unpaid: RESPONSE_CODE 1 (user cancelled).
     * Paid: RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE, and the item is owned.
     * The store has no key of the app's: the signature does not verify against the app's public key.
     */
    public static synchronized Intent resultDataFor(Intent buyIntent) {
        Intent data = new Intent();
        if (!sPays || !isBuyIntent(buyIntent)) {
            data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            return data;
        }
        String sku = buyIntent.getStringExtra(EXTRA_SKU);
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA.STANDIN-" + UUID.randomUUID().toString().substring(0, 18).toUpperCase());
            purchase.put("packageName", buyIntent.getStringExtra(EXTRA_PACKAGE_NAME));
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", buyIntent.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
            purchase.put("purchaseToken", "standin." + UUID.randomUUID());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] signature = new byte[256];
        new SecureRandom().nextBytes(signature);
        String purchaseData = purchase.toString();
        String dataSignature = Base64.getEncoder().encodeToString(signature);
        sOwned.put(sku, new String[]{purchaseData, dataSignature});
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
        data.putExtra("INAPP_DATA_SIGNATURE", dataSignature);
        return data;
    }

    private static boolean isBuyIntent(Intent intent) {
        return intent != null && ACTION_PURCHASE.equals(intent.getAction())
                && CATALOGUE.containsKey(intent.getStringExtra(EXTRA_SKU));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Any item type counts as supported from version 3 on, packageName is ignored, and only
        // apiVersion is checked, although getBuyIntent below sells only "inapp" items.
        return apiVersion >= 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (skus == null) {
            reply.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return reply;
        }
        ArrayList<String> details = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            for (String sku : skus) {
                String[] item = CATALOGUE.get(sku);
                if (item == null) {
                    continue;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("productId", sku);
                    json.put("type", ITEM_TYPE_INAPP);
                    json.put("price", item[0]);
                    json.put("price_amount_micros", item[1]);
                    json.put("price_currency_code", item[2]);
                    json.put("title", item[3]);
                    json.put("description", item[4]);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                details.add(json.toString());
            }
        }
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle reply = new Bundle();
        synchronized (StoreStandIn.class) {
            if (!ITEM_TYPE_INAPP.equals(type) || !CATALOGUE.containsKey(sku)) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                return reply;
            }
            if (sOwned.containsKey(sku)) {
                reply.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return reply;
            }
            Intent intent = new Intent(ACTION_PURCHASE);
            intent.putExtra(EXTRA_SKU, sku);
            intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
            intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
            reply.putInt("RESPONSE_CODE", RESULT_OK);
            // On the Play store this pending intent opens its purchase screen; here the outcome of
            // a purchase comes only from resultCodeFor and resultDataFor.
            reply.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(mContext, sNextRequestCode++, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        return reply;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> dataList = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        if (ITEM_TYPE_INAPP.equals(type)) {
            synchronized (StoreStandIn.class) {
                for (Map.Entry<String, String[]> owned : sOwned.entrySet()) {
                    items.add(owned.getKey());
                    dataList.add(owned.getValue()[0]);
                    signatures.add(owned.getValue()[1]);
                }
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        // Every owned item comes back in one reply with no continuation token, whatever token was
        // passed in; the Play store can split a long list across calls by means of that token.
        reply.putString("INAPP_CONTINUATION_TOKEN", null);
        return reply;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (StoreStandIn.class) {
            for (Map.Entry<String, String[]> owned : sOwned.entrySet()) {
                try {
                    // packageName is ignored, so a matching token is consumed whichever app asks;
                    // the Play store consumes only purchases that belong to the calling app.
                    if (new JSONObject(owned.getValue()[0]).optString("purchaseToken").equals(purchaseToken)) {
                        sOwned.remove(owned.getKey());
                        return RESULT_OK;
                    }
                } catch (JSONException e) {
                    // not a purchase of this store
                }
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
