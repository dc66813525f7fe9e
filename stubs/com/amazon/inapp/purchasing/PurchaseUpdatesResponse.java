// Stand-in for Amazon in-app purchasing (IAP v1): the user's purchase history since an offset, in
// one page.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;
	private final Offset offset;

	PurchaseUpdatesResponse(String requestId, String userId, Set<Receipt> receipts, Set<String> revokedSkus, Offset offset) {
		this.requestId = requestId;
		this.userId = userId;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
		this.offset = offset;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Fixed SUCCESSFUL; the real store can answer FAILED.
	 */
	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}

	public Offset getOffset() {
		return offset;
	}

	/**
	 * Fixed false; the real store can report more pages.
	 */
	public boolean isMore() {
		return false;
	}
}
