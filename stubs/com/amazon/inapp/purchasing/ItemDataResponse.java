// Stand-in for Amazon in-app purchasing (IAP v1): the answer to an item data request.
package com.amazon.inapp.purchasing;

import java.util.Map;
import java.util.Set;

public final class ItemDataResponse {
	public enum ItemDataRequestStatus {
		SUCCESSFUL, SUCCESSFUL_WITH_UNAVAILABLE_SKUS, FAILED
	}

	private final String requestId;
	private final Map<String, Item> itemData;
	private final Set<String> unavailableSkus;

	ItemDataResponse(String requestId, Map<String, Item> itemData, Set<String> unavailableSkus) {
		this.requestId = requestId;
		this.itemData = itemData;
		this.unavailableSkus = unavailableSkus;
	}

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Never FAILED here: it comes only from unavailable SKUs, unlike the real store, which can
	 * answer FAILED.
	 */
	public ItemDataRequestStatus getItemDataRequestStatus() {
		return unavailableSkus.isEmpty() ? ItemDataRequestStatus.SUCCESSFUL : ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
	}

	public Map<String, Item> getItemData() {
		return itemData;
	}

	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}
}
