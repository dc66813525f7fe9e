/*
 * Wraps an optional YouTubeWebViewImpl and forwards loading and destroying to it, doing nothing
 * while none is set; it also downloads video thumbnails to a file by itself. isCreated() reports
 * whether a wrapped view is held, and destroy() drops it so that answer becomes false.
 */
package com.privotec.publishingsdk.youtube;

import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.ConnectorStatus;
import com.privotec.publishingsdk.core.HttpConnector;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

import java.util.Timer;
import java.util.TimerTask;

public class YouTubeWebViewService implements YouTubeWebView {

	// youtube webview
	public YouTubeWebViewImpl mYoutubeWebView;
	
	// delegate
	public YouTubeWebViewDelegate mDelegate;
	
	/**
	 * C'tor
	 * @param delegate
	 */
	public YouTubeWebViewService(YouTubeWebViewDelegate delegate) {
		mDelegate = delegate;
	}
	
	/**
	 * Sets the created view
	 * @param youtubeWebView The created view
	 */
	private void addView(YouTubeWebView youtubeWebView) {
		// Only a YouTubeWebViewImpl is accepted; any other implementation fails the cast.
		mYoutubeWebView = (YouTubeWebViewImpl) youtubeWebView;
	}
	
	@Override
	public void loadUrl(String url, RelativeLayout layout) {
		if (mYoutubeWebView != null) {
			mYoutubeWebView.loadUrl(url, layout);
		}
	}

	@Override
	public void destroy() {
		if (mYoutubeWebView != null) {
			mYoutubeWebView.destroy();
			mYoutubeWebView = null;
		}
	}

	@Override
	public void downloadThumnail(final String videoId, final String thumbUrl, final String savePath) {
		
		// A non-empty thumbUrl wins; otherwise the URL is built from videoId on the public YouTube
		// thumbnail host.
		final String url = ((thumbUrl != null) && !thumbUrl.isEmpty()) ? thumbUrl : String.format("http://img.youtube.com/vi/%s/0.jpg", videoId);

		// The download runs on the Timer's own thread after a 1 ms delay, so the caller is not
		// blocked; the delegate hears the result from that thread, given the original thumbUrl
		// rather than the URL used.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				HttpConnector connector = new HttpConnector(null);
				if (connector.downloadToFile(url, savePath)) {
					mDelegate.onImageDownload(videoId, thumbUrl, true, ConnectorStatus.Ready);
				}
				else {
					mDelegate.onImageDownload(videoId, thumbUrl, false, connector.getStatus());
				}
			}
		}, 1);
	}

	@Override
	public boolean isCreated() {
		return (mYoutubeWebView != null);
	}
}
