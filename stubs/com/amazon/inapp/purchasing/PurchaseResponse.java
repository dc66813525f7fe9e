// Stand-in for Amazon in-app purchasing (IAP v1): the answer to a purchase request.
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String userId;
	private final Receipt receipt;

	/** A purchase with a receipt succeeded; without one it failed. */
	PurchaseResponse(String userId, Receipt receipt) {
		this.userId = userId;
		this.receipt = receipt;
	}

	public String getUserId() {
		return userId;
	}

	public Receipt getReceipt() {
		return receipt;
	}

	/**
	 * Never INVALID_SKU or ALREADY_ENTITLED here, unlike the real store.
	 */
	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return receipt != null ? PurchaseRequestStatus.SUCCESSFUL : PurchaseRequestStatus.FAILED;
	}
}
