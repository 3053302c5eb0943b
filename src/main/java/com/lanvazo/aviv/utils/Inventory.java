/*
 * Collects, per SKU, the verified purchases and the SKU-details JSON that IabHelper adds while
 * querying; the add methods are package-private, so only code in this package fills it.
 */
package com.lanvazo.aviv.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned (verified) purchases and the SKU details (JSON) found by IabHelper's inventory query.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	private final Map<String, String> mSkuDetailsMap = new HashMap<String, String>();

	void addPurchase(Purchase p) {
		// Keyed by SKU, so a second purchase of the same SKU replaces the first.
		mPurchaseMap.put(p.getSku(), p);
	}

	void addSkuDetails(String sku, String detailsJson) {
		mSkuDetailsMap.put(sku, detailsJson);
	}

	@Override
	public String toString() {
		return "Inventory(purchases:" + mPurchaseMap.values() + ", details:" + mSkuDetailsMap.values() + ")";
	}
}
