// Stand-in for the Millennial Media 5.x SDK's ad (com.millennialmedia.android.MMAd): what its
// RequestListener callbacks receive.
package com.millennialmedia.android;

public interface MMAd {
}
