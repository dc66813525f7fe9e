// Stand-in for Amazon in-app purchasing (IAP v1): the receipt of a purchase.
package com.amazon.inapp.purchasing;

public final class Receipt {
	private final String sku;
	private final Item.ItemType itemType;

	Receipt(String sku, Item.ItemType itemType) {
		this.sku = sku;
		this.itemType = itemType;
	}

	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}

	/** Only subscriptions have a period; none are sold here. */
	public String getSubscriptionPeriod() {
		return null;
	}
}
