/*
 * Stand-in for Play's billing service, which cannot be had here. It knows the products this app
 * sells and answers unpaid: nothing is owned until a test adds a purchase; consuming removes it.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

	/** The store's catalogue: product id, title, price. */
	private static final String[][] CATALOGUE = {
		{"jp.valdefen.appbase.gem100", "100 Gems", "¥120"},
		{"jp.valdefen.appbase.gem500", "500 Gems", "¥480"},
		{"jp.valdefen.appbase.gem1200", "1200 Gems", "¥980"},
	};

	/** Owned, unconsumed purchases: purchase token to purchase data. */
	private static final Map<String, String> owned = new LinkedHashMap<String, String>();

	/** The details of each asked-for product that the store knows. */
	public List<JSONObject> querySkuDetails(List<String> productIds) throws JSONException {
		// Answers at once from the fixed catalogue, skipping unknown ids; Play Billing asks the
		// store and replies through a listener.
		List<JSONObject> details = new ArrayList<JSONObject>();
		for (String id : productIds) {
			for (String[] product : CATALOGUE) {
				if (product[0].equals(id)) {
					details.add(new JSONObject().put("productId", id).put("title", product[1]).put("price", product[2]));
				}
			}
		}
		return details;
	}

	/** The purchase data of every owned, unconsumed purchase. */
	public List<String> queryPurchases() {
		synchronized (owned) {
			return new ArrayList<String>(owned.values());
		}
	}

	public void consume(String purchaseToken) {
		synchronized (owned) {
			owned.remove(purchaseToken);
		}
	}

	/** Only a test calls this: the player buys the product, and the purchase data is returned. */
	public static String addPurchase(String productId) throws JSONException {
		String token = UUID.randomUUID().toString();
		String data = new JSONObject().put("productId", productId).put("orderId", "GPA." + token.substring(0, 8))
				.put("purchaseToken", token).toString();
		synchronized (owned) {
			owned.put(token, data);
		}
		return data;
	}
}
