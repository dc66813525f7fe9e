// Stand-in for the Millennial Media 5.x SDK's request targeting (com.millennialmedia.android.MMRequest).
package com.millennialmedia.android;

public class MMRequest {
}
