/*
 * Loads a URL into a given layout, reports creation, destroys it, and downloads thumbnails to a
 * path.
 */
package com.privotec.publishingsdk.services;

import android.widget.RelativeLayout;

public interface YouTubeWebView {
	void loadUrl(String url, RelativeLayout layout);
	void destroy();
	boolean isCreated();
	void downloadThumnail(String videoId, String thumbUrl, String savePath);
}
