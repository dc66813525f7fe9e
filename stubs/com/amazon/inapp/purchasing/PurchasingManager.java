// Stand-in for Amazon in-app purchasing (IAP v1): PurchasingManager, the app's way to the Appstore
// on the device. It answers as a store nobody has paid: one signed-in user, an empty catalogue (every
// SKU reported unavailable), no purchase history, and every purchase request FAILED. Only a test's
// own calls change that: putItem fills the catalogue, answerPaid(true) lets purchases of catalogue
// items succeed, grant and revoke add to the user's purchase history. Every answer reaches the
// registered observer asynchronously, on the main looper.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class PurchasingManager {
	private static final String TAG = "PurchasingManager";
	public static final String USER_ID = "amazonUser1";

	private static final Map<String, Item> catalogue = new LinkedHashMap<String, Item>();
	// The user's purchase history: a Receipt is an entitlement granted, a String a SKU revoked.
	private static final List<Object> history = new ArrayList<Object>();
	private static boolean paid;
	private static BasePurchasingObserver observer;
	private static int requests;

	private PurchasingManager() {
	}

	/** A test's call: the store sells this item at this price. */
	public static synchronized void putItem(String sku, Item.ItemType type, String price, String title) {
		catalogue.put(sku, new Item(sku, type, price, title, title));
	}

	/** A test's call: purchases of catalogue items are paid (true) or fail as unpaid (false). */
	public static synchronized void answerPaid(boolean answer) {
		paid = answer;
	}

	/** A test's call: the user bought this entitlement before; purchase updates restore it. */
	public static synchronized void grant(String sku) {
		history.add(new Receipt(sku, Item.ItemType.ENTITLED));
	}

	/** A test's call: the store takes the entitlement back; purchase updates report it revoked. */
	public static synchronized void revoke(String sku) {
		history.add(sku);
	}

	/** Back to the unpaid store with nothing registered. */
	public static synchronized void reset() {
		catalogue.clear();
		history.clear();
		paid = false;
		observer = null;
	}

	public static synchronized void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		// This always reports sandbox mode (true), whatever the device.
		new Handler(Looper.getMainLooper()).post(() -> purchasingObserver.onSdkAvailable(true));
	}

	public static synchronized String initiateGetUserIdRequest() {
		final String requestId = nextRequestId();
		answer(o -> o.onGetUserIdResponse(new GetUserIdResponse(requestId, USER_ID)));
		return requestId;
	}

	public static synchronized String initiateItemDataRequest(Set<String> skus) {
		final String requestId = nextRequestId();
		final Map<String, Item> items = new HashMap<String, Item>();
		final Set<String> unavailable = new HashSet<String>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku)) {
				items.put(sku, catalogue.get(sku));
			} else {
				unavailable.add(sku);
			}
		}
		answer(o -> o.onItemDataResponse(new ItemDataResponse(requestId, items, unavailable)));
		return requestId;
	}

	public static synchronized String initiatePurchaseRequest(String sku) {
		final String requestId = nextRequestId();
		Item item = catalogue.get(sku);
		// An unknown SKU also answers FAILED here, where the real store reports INVALID_SKU.
		final Receipt receipt = paid && item != null ? new Receipt(sku, item.getItemType()) : null;
		Log.i(TAG, "purchase " + sku + ": " + (receipt != null ? "paid, SUCCESSFUL" : "not paid, FAILED"));
		answer(o -> o.onPurchaseResponse(new PurchaseResponse(USER_ID, receipt)));
		return requestId;
	}

	public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
		final String requestId = nextRequestId();
		final Set<Receipt> receipts = new HashSet<Receipt>();
		final Set<String> revoked = new HashSet<String>();
		for (Object entry : history.subList(Math.min(offset.position(), history.size()), history.size())) {
			if (entry instanceof Receipt) {
				receipts.add((Receipt) entry);
			} else {
				revoked.add((String) entry);
			}
		}
		final Offset next = Offset.fromString(String.valueOf(history.size()));
		answer(o -> o.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, USER_ID, receipts, revoked, next)));
		return requestId;
	}

	private static String nextRequestId() {
		return "request-" + (++requests);
	}

	private static void answer(final Consumer<BasePurchasingObserver> callback) {
		new Handler(Looper.getMainLooper()).post(() -> {
			BasePurchasingObserver current;
			synchronized (PurchasingManager.class) {
				current = observer;
			}
			if (current != null) {
				callback.accept(current);
			}
		});
	}
}
