// Stand-in for the InMobi 4.x SDK's banner animation setting (com.inmobi.commons.AnimationType).
package com.inmobi.commons;

public enum AnimationType {
	ANIMATION_OFF
}
