// Stand-in for Amazon in-app purchasing (IAP v1): the answer to a user id request.
package com.amazon.inapp.purchasing;

public final class GetUserIdResponse {
	public enum GetUserIdRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;

	GetUserIdResponse(String requestId, String userId) {
		this.requestId = requestId;
		this.userId = userId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Always SUCCESSFUL here; the real store can answer FAILED.
	 */
	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return GetUserIdRequestStatus.SUCCESSFUL;
	}
}
