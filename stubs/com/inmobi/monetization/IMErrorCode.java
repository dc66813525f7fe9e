// Stand-in for the InMobi 4.x SDK's request error (com.inmobi.monetization.IMErrorCode).
package com.inmobi.monetization;

public enum IMErrorCode {
	INVALID_REQUEST
}
