package com.privotec.publishingsdk.youtube;

import android.app.Activity;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.YouTubeWebView;
import com.privotec.publishingsdk.services.YouTubeWebViewDelegate;

public class YouTubeWebViewImpl extends AppLifeCycleDelegate implements YouTubeWebView {
	// delegate
	private YouTubeWebViewDelegate mDelegate;

	// activity
	private Activity mActivity;

	// web view
	private WebView mWebView;

	// position and layout
	private int mPosX;
	private int mPosY;
	private int mWidth;
	private int mHeight;
	private RelativeLayout mContainingLayer;

	// indication that the webview is shown
	private boolean mWebViewIsShown = false;
	
	// indication report was sent on web view load
	private boolean onLoadWasReported = false;

	private YouTubeWebViewImpl(Activity activity, int width, int height, int posX, int posY, YouTubeWebViewDelegate delegate) {

		mPosX = posX;
		mPosY = posY;
		mWidth = width;
		mHeight = height;
		mDelegate = delegate;
		mActivity = activity;

		mWebView = new WebView(activity);

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// onPageFinished may fire more than once per load, so onLoad is reported only once until
		// loadUrl resets the flag. After destroy() the delegate is gone and a page still loading
		// reports nothing.
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!onLoadWasReported && mDelegate != null) {
					mDelegate.onLoad();
					onLoadWasReported = true;
					mWebViewIsShown = true;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mDelegate != null) {
					mDelegate.onError();
				}
			}
		});

		ServiceManager.instance().getAppLifeCycleMgr().register(this);
	}

	private void destroyOnUiThread() {
		
		// pause and destroy the webview
		if (mWebView != null) {

			mWebView.onPause();
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.setOnKeyListener(null);
			mWebView.setFocusable(false);

			if (mWebView.getParent() != null) {
				mContainingLayer.removeView(mWebView);
			}

			mWebView.destroy();
			mWebView = null;
			mWebViewIsShown = false;
		}
		
		if (mDelegate != null) {
			mDelegate.onClose();
			// Cleared so a repeated destroy() cannot call onClose again.
			mDelegate = null; // so there won't be another onClose
		}
	}
	
	private void loadHtml(String url) {
		// escape the url so it can't break out of the src attribute
		String safeUrl = url == null ? null : url.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
		String html = String.format(
				"<!DOCTYPE html>" +
				"<html>" +
				"<head><title>youtube</title><style type=\"text/css\">" +
				"html, body, iframe{ width: 100%%; height: 100%%; padding: 0px; margin: 0px; }" +
				" iframe { display: none }" +
				" </style></head>" +
				"<body>" +
				"<iframe class=\"youtube-player\" type=\"text/html\" src=\"%s\" allowfullscreen frameborder=\"0\" id='theiFrame' onLoad='fixiFrame();'></iframe>" +
				"<script type=\"text/javascript\">" +
				" function fixiFrame(){ var height=document.body.offsetHeight, width=document.body.offsetWidth, iframe=document.getElementById('theiFrame');"+
				" iframe.style.height=height+'px'; iframe.style.width=width+'px'; iframe.style.display='inline';" +
				" } </script>" +
				"</body></html>",
				safeUrl);
		mWebView.loadData(html, "text/html", "UTF-8");
	}

	private void loadUrlOnUiThread(String url, RelativeLayout layout) {

		mContainingLayer = layout;
		if (mContainingLayer != null) {

			// if web view not shown
			if (!mWebViewIsShown) {

				// get display width and height
				@SuppressWarnings("deprecation")
				Display display = mActivity.getWindowManager().getDefaultDisplay();
				int displayWidth = display.getWidth();
				int displayHeight = display.getHeight();

				// calculate width and height
				int webViewWidth = (mWidth * displayWidth) / 100;
				int webViewHeight = (mHeight * displayHeight) / 100;

				// calculate result layout params and add to layout
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(webViewWidth, webViewHeight);
				params.leftMargin = (mPosX * displayWidth) / 100 - webViewWidth / 2;
				params.topMargin = (mPosY * displayHeight) / 100 - webViewHeight / 2;
				mContainingLayer.addView(mWebView, params);
				mWebViewIsShown = true;
			}

			// load the html with the url in it
			loadHtml(url);
		}
	}

	@Override
	public void loadUrl(final String url, final RelativeLayout layout) {

		onLoadWasReported = false; // reset report of loading

		// WebView must be touched on the main thread, so calls from other threads are posted
		// there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadUrlOnUiThread(url, layout);
		}
		else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrlOnUiThread(url, layout);
				}
			});
		}
	}

	@Override
	public void destroy() {
		// pause and destroy according to thread, as the webview is touched on the main thread only
		if (Looper.myLooper() == Looper.getMainLooper()) {
			destroyOnUiThread();
		}
		else {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					destroyOnUiThread();
				}
			});
		}
	}

	/**
	 * Always false here; the service reports creation by whether it holds an instance.
	 */
	@Override
	public boolean isCreated() {
		return false;
	}
	
	@Override
	public void downloadThumnail(String videoId, String srcPath, String dstPath) {

	}

	@Override
	public void onPaused() {
		// pause on UI thread
		if (mWebView != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.onPause();
				}
				
			});
		}
	}

	@Override
	public void onResume(AppLifeCycleResumeState resumeState) {
		// resume on UI thread
		if (mWebView != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.onResume();
				}
				
			});
		}	
	}
}
