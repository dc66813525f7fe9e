package com.privotec.mobile.acs.services;

import com.google.gson.Gson;

/**
 * A consumable in-app product the user has bought: how many times, and the dates (epoch seconds)
 * of the last two purchases. It is kept in UserDataService as a JSON string.
 */
public class ConsumableItem {
	public String itemId;
	public String itemName;
	public long prevPurchaseDate;
	public int quantity;
	public long currentPurchaseDate;

	public ConsumableItem(String itemId, String itemName, long prevPurchaseDate, int quantity, long currentPurchaseDate) {
		this.itemId = itemId;
		this.itemName = itemName;
		this.prevPurchaseDate = prevPurchaseDate;
		this.quantity = quantity;
		this.currentPurchaseDate = currentPurchaseDate;
	}

	/**
	 * Gson maps fields by name, so renaming one breaks items stored earlier.
	 */
	public static ConsumableItem newConsumableItemFromString(String itemString) {
		return new Gson().fromJson(itemString, ConsumableItem.class);
	}

	public String consumableItemToString(ConsumableItem item) {
		return new Gson().toJson(item);
	}

	/**
	 * The time between the last two purchases, in 5 minute ranges as the purchase analytics report
	 * times ("0-5 MIN", "5-10 MIN", ... "40+ MIN").
	 */
	public String getTimeDifferenceBetweenPurchases() {
		// Minutes truncate: 1000 s apart is 16 min, range 15, "15-20 MIN"; 2400 s or more is "40+
		// MIN".
		int minutes = (int) ((currentPurchaseDate - prevPurchaseDate) / 60);
		if (minutes < 40) {
			int range = minutes - (minutes % 5);
			return range + "-" + (range + 5) + " MIN";
		}
		return "40+ MIN";
	}
}
